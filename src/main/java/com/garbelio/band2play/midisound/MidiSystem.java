/*
 * Hands out a new, unopened AudioSynthesizer on every call, never a shared one.
 */
package com.garbelio.band2play.midisound;

/**
 * Creates the synthesizer.
 */
public class MidiSystem {
    public static AudioSynthesizer getSynthesizer() {
        return new AudioSynthesizer();
    }
}
