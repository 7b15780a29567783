package com.garbelio.band2play.midisound;

/**
 * Input of the synthesizer. A message sent with a time stamp in microseconds is played at that
 * position of the rendered stream, counted from openStream.
 */
public class Receiver {
    private final javax.sound.midi.Receiver receiver;

    Receiver(javax.sound.midi.Receiver receiver) {
        this.receiver = receiver;
    }

    public void send(ShortMessage message, long timeStamp) {
        receiver.send(message, timeStamp);
    }
}
