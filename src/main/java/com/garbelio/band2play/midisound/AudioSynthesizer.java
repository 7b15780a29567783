package com.garbelio.band2play.midisound;

import com.garbelio.band2play.SoundBankLoader;
import com.sun.media.sound.SoftSynthesizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Software synthesizer that renders MIDI into a PCM stream instead of an audio device. It wraps
 * the JDK's com.sun.media.sound.SoftSynthesizer (Gervill), which needs
 * --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED at run time on Java 9 and later.
 * Each openStream must be followed by close before the next one.
 */
public class AudioSynthesizer {
    private final SoftSynthesizer synthesizer = new SoftSynthesizer();

    /**
     * Opens the synthesizer with the instruments of the loader's sound bank only. The info keys
     * "resamplerType" and "maxPolyphony" are handed on to the JDK synthesizer under its names
     * "interpolation" and "max polyphony". The returned stream does not end; its time starts at 0
     * for the receiver's time stamps.
     */
    public AudioInputStream openStream(AudioFormat format, Map<String, Object> info, SoundBankLoader soundBankLoader)
            throws javax.sound.midi.MidiUnavailableException {
        Map<String, Object> map = new HashMap<>();
        if (info.containsKey("resamplerType")) {
            map.put("interpolation", info.get("resamplerType"));
        }
        if (info.containsKey("maxPolyphony")) {
            map.put("max polyphony", info.get("maxPolyphony"));
        }
        map.put("load default soundbank", false);
        javax.sound.sampled.AudioInputStream stream = synthesizer.openStream(format, map);
        if (!synthesizer.loadAllInstruments(soundBankLoader.getSoundbank().soundbank)) {
            synthesizer.close();
            throw new javax.sound.midi.MidiUnavailableException("Sound bank not supported");
        }
        return new AudioInputStream(stream, format, stream.getFrameLength());
    }

    public Receiver getReceiver() throws javax.sound.midi.MidiUnavailableException {
        return new Receiver(synthesizer.getReceiver());
    }

    public void close() {
        synthesizer.close();
    }
}
