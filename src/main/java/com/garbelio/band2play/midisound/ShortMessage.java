package com.garbelio.band2play.midisound;

/**
 * A MIDI channel message such as note on, note off or program change; the JDK's
 * javax.sound.midi.ShortMessage.
 */
public class ShortMessage extends javax.sound.midi.ShortMessage {
}
