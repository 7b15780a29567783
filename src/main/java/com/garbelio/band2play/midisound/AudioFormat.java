package com.garbelio.band2play.midisound;

/**
 * Linear PCM format of the synthesizer output; the JDK's javax.sound.sampled.AudioFormat.
 */
public class AudioFormat extends javax.sound.sampled.AudioFormat {
    public AudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        super(sampleRate, sampleSizeInBits, channels, signed, bigEndian);
    }
}
