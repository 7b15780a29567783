package com.garbelio.band2play.midisound;

import java.io.File;
import java.io.IOException;

/**
 * A SoundFont 2 file read into memory by the JDK's com.sun.media.sound.SF2Soundbank, which is
 * final and so is held rather than extended.
 */
public class SF2Soundbank {
    final com.sun.media.sound.SF2Soundbank soundbank;

    public SF2Soundbank(File file) throws IOException {
        soundbank = new com.sun.media.sound.SF2Soundbank(file);
    }
}
