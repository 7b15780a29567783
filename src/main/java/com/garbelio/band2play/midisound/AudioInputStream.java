package com.garbelio.band2play.midisound;

import java.io.InputStream;

/**
 * PCM stream of a given format and length in frames (-1 for endless); the JDK's
 * javax.sound.sampled.AudioInputStream. read returns -1 once length frames have been read.
 */
public class AudioInputStream extends javax.sound.sampled.AudioInputStream {
    public AudioInputStream(InputStream stream, AudioFormat format, long length) {
        super(stream, format, length);
    }
}
