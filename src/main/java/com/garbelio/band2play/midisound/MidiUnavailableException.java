package com.garbelio.band2play.midisound;

/**
 * Thrown when the synthesizer cannot be opened; the JDK's javax.sound.midi.MidiUnavailableException.
 */
public class MidiUnavailableException extends javax.sound.midi.MidiUnavailableException {
}
