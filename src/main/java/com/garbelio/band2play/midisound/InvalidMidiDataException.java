package com.garbelio.band2play.midisound;

/**
 * Thrown for MIDI data out of range; the JDK's javax.sound.midi.InvalidMidiDataException.
 */
public class InvalidMidiDataException extends javax.sound.midi.InvalidMidiDataException {
}
