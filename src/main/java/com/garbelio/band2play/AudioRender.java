/*
 * Turns a project into PCM audio and feeds it to an AudioPlayer or an AudioExporter through that
 * consumer's own queue. run copies and links the bars, expands repeats and adds an optional
 * precount. It renders and times tones with StyleRenderer, then maps instruments to MIDI channels.
 * It builds note on/off events, repairs overlapping or stray notes, and sends them to the
 * synthesizer's receiver. It then starts the consumer thread and reads synthesized audio in chunks
 * into the queue, holding back when the queue is full, and ends with an empty array as end marker.
 * Failures report 0 to the handler and notify the consumer's handler.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garbelio.band2play.midisound.AudioFormat;
import com.garbelio.band2play.midisound.AudioInputStream;
import com.garbelio.band2play.midisound.MidiSystem;
import com.garbelio.band2play.midisound.Receiver;
import com.garbelio.band2play.midisound.ShortMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioRender extends Thread {
    enum RenderMode {
        AUDIO_OUT,
        AUDIO_FILE
    }

    AudioPlayer audioPlayer;
    AudioExporter audioExporter;
    MainActivity mainActivity;
    Handler handler;
    ArrayList<StyleRenderer.RenderTone> renderTones;
    LinkedBlockingQueue<byte []> queue;
    Context context;
    RenderMode renderMode;

    SoundBankLoader soundBankLoader = null;
    File outputFile = null;

    Project project;

    volatile boolean cancel;

    public AudioRender(Context context, File outputFile, SoundBankLoader soundBankLoader, Handler handler, AudioPlayer audioPlayer, Project project, MainActivity mainActivity) {
        this.audioPlayer = audioPlayer;
        this.context = context;
        // The queue is the player's own object, so what this thread puts is exactly what the
        // player polls.
        this.queue = audioPlayer.audioDataQueue;
        this.soundBankLoader = soundBankLoader;
        this.outputFile = outputFile;
        this.handler = handler;
        cancel = false;
        this.project = project;
        this.mainActivity = mainActivity;

        this.renderMode = RenderMode.AUDIO_OUT;

        // clear queue in case user did a cancel
        queue.clear();
    }

    public AudioRender(Context context, File outputFile, SoundBankLoader soundBankLoader, Handler handler, AudioExporter audioExporter, Project project, MainActivity mainActivity) {
        this.audioExporter = audioExporter;
        this.context = context;
        // Same as the player constructor, except that the exporter's queue is filled and the file
        // mode is selected.
        this.queue = audioExporter.audioDataQueue;
        this.soundBankLoader = soundBankLoader;
        this.outputFile = outputFile;
        this.handler = handler;
        cancel = false;
        this.project = project;
        this.mainActivity = mainActivity;

        this.renderMode = RenderMode.AUDIO_FILE;

        // clear queue in case user did a cancel
        queue.clear();
    }

    public void cancel() {
        cancel = true;
    }

    @Override
    public void run() {
        try {
            // clone all bars so that the project does not change
            ArrayList<Bar> pBars = new ArrayList<>();
            // The clones are linked and edited below, so the project's own bars are left
            // untouched.
            for(Bar b : project.bars)
                pBars.add(b.clone());

            // assign previous and next bars
            for(int i = 0; i<pBars.size(); i++) {
                // previousBar and nextBar are set on the clones only; the first bar has no
                // previous and the last has no next.
                if (i > 0)
                    pBars.get(i).previousBar = pBars.get(i - 1);
                if (i < pBars.size() - 1)
                    pBars.get(i).nextBar = pBars.get(i + 1);
            }

            // fill empty first fields
            for(Bar b : pBars) {
                // An empty first chord slot takes the chord found from the previous bar; the first
                // bar has no previous bar, so it is kept as is.
                if(b.chords.get(0).isEmpty() && b.previousBar != null) {
                    b.chords.remove(0);
                    b.chords.add(0, b.previousBar.findPreviousChord());
                }
            }

            // repeats
            ArrayList<Bar> repeatsBars = new ArrayList<>();
            // Settings are expanded in order, with 1-based bar numbers. Example: from 2, to 3,
            // times 2 adds bars 2, 3, 2, 3. Bars outside every setting are left out unless there
            // are no settings at all.
            for(Project.RepeatSetting r : project.repeatSettings) {
                for(int i=0; i< r.times; i++) {
                    for(int j=r.from; j<=r.to; j++) {
                        repeatsBars.add(pBars.get(j-1));
                    }
                }
            }
            // if set empty, just use all bars
            if(repeatsBars.size() == 0)
                repeatsBars.addAll(pBars);

            // precount
            if(mainActivity.menuMain.findItem(R.id.menu_project_project_precount).isChecked()) {
                // A null entry at the front stands for the precount bar when it is passed to the
                // renderer.
                repeatsBars.add(0, null);
            }


            StyleRenderer styleRenderer = new StyleRenderer();
            renderTones = styleRenderer.renderProjectToTone(repeatsBars, project.style, project);

            // Sorting by start position means channels below are handed out in the order
            // instruments first sound.
            Collections.sort(renderTones, new Comparator<StyleRenderer.RenderTone>() {
                @Override
                public int compare(StyleRenderer.RenderTone lhs, StyleRenderer.RenderTone rhs) {
                    return Double.valueOf(lhs.toneOnPos).compareTo(rhs.toneOnPos);
                }
            });

            // convert render tone pos and duration from beats to time
            styleRenderer.convertRenderTonesSamplePosition(renderTones, project.tempo, context);

            // apply ritardando
            styleRenderer.applyRitardando(renderTones, project);

            // synthesize audio
            AudioFormat format = new AudioFormat(AudioPlayer.SAMPLE_RATE, 16, 1, true, false);

            // The synthesizer is kept on MainActivity and created only once; messages 100 and 101
            // bracket openStream only on that first creation.
            boolean synthesizerLoaded = false;
            if (mainActivity.synthesizer == null) {
                mainActivity.synthesizer = MidiSystem.getSynthesizer();
                synthesizerLoaded = true;
            }

            Map<String, Object> synthesizerInfo = new HashMap<>();
            synthesizerInfo.put("resamplerType", "sinc");
            synthesizerInfo.put("maxPolyphony", "1024");

            if(synthesizerLoaded)
                handler.sendEmptyMessage(100);
            Log.d("DDD", "before openStream");
            AudioInputStream synthStream = mainActivity.synthesizer.openStream(format, synthesizerInfo, soundBankLoader);
            Log.d("DDD", "after openStream");
            if(synthesizerLoaded)
                handler.sendEmptyMessage(101);

            ShortMessage shortMessage = new ShortMessage();
            Receiver recv = mainActivity.synthesizer.getReceiver();

            // assign channels to instruments
            int nextChannel = -1;
            // Drum tones always map to channel 9 and send a program change 0 there each time one
            // is met. Other instruments get the next channel on first sight and skip 9. Example:
            // instruments 33, 25, a drum, then 0 get channels 0, 1, 9 and 2. Instrument numbers
            // must be below 500.
            int [] instrumentChannels = new int[500]; // instruments 0..499 possible
            for(int i=0; i<instrumentChannels.length; i++)
                instrumentChannels[i] = -1;
            for(int i=0; i<renderTones.size(); i++) {
                if(renderTones.get(i).drums || instrumentChannels[renderTones.get(i).instrument] == -1) {
                    if (renderTones.get(i).drums) {
                        instrumentChannels[renderTones.get(i).instrument] = 9;
                        shortMessage.setMessage(ShortMessage.PROGRAM_CHANGE, 9, 0, 0);
                        recv.send(shortMessage, 0);
                    } else {
                        nextChannel++;
                        if (nextChannel == 9)// skip drum channel
                            nextChannel++;
                        instrumentChannels[renderTones.get(i).instrument] = nextChannel;
                        shortMessage.setMessage(ShortMessage.PROGRAM_CHANGE, nextChannel, renderTones.get(i).instrument, 0);
                        recv.send(shortMessage, 0);
                    }
                }
            }

            // generate midi events
            ArrayList<MidiEvent> midiEvents = new ArrayList<>();
            // Each tone gives one NOTE_ON at its start and one NOTE_OFF at start plus duration,
            // both truncated to int; the order added does not matter because the list is sorted
            // next.
            for(StyleRenderer.RenderTone renderTone : renderTones) {
                MidiEvent onEvent = new MidiEvent();
                onEvent.eventType = MidiEvent.EventType.NOTE_ON;
                onEvent.tone = renderTone.toneValue;
                // The instrument number is mapped to the real MIDI channel through
                // instrumentChannels when sending.
                onEvent.instrument = renderTone.instrument;
                onEvent.time = (int)renderTone.toneOnPos;
                onEvent.volume = renderTone.volume;

                MidiEvent offEvent = new MidiEvent();
                offEvent.eventType = MidiEvent.EventType.NOTE_OFF;
                offEvent.tone = renderTone.toneValue;
                offEvent.instrument = renderTone.instrument;
                offEvent.time = (int)(onEvent.time + renderTone.toneDuration);
                offEvent.volume = renderTone.volume;

                midiEvents.add(offEvent);
                midiEvents.add(onEvent);
            }

            // sort events
            Collections.sort(midiEvents, new Comparator<MidiEvent>() {
                @Override
                public int compare(MidiEvent e1, MidiEvent e2) {
                    int ret  = Integer.valueOf(e1.time).compareTo(e2.time);
                    if(ret != 0)
                        return ret;

                    // NOTE_OFF is declared before NOTE_ON in EventType.
                    return e1.eventType.compareTo(e2.eventType);
                }
            });

            // check MIDI Integrity
            boolean[][] toneOn = new boolean[500][]; // instrument, tone
            // Tracks per instrument and tone whether a note is sounding; tones must be 0 to 127. A
            // second NOTE_ON gets a NOTE_OFF inserted before it, and i++ keeps the index on it. A
            // NOTE_OFF with nothing sounding is removed, and i-- keeps the next event from being
            // skipped. Example: on@0, on@100, off@200, off@300 becomes on@0, off@100, on@100,
            // off@200.
            for(int i=0; i<midiEvents.size(); i++) {
                MidiEvent event = midiEvents.get(i);
                if(toneOn[event.instrument] == null)
                    toneOn[event.instrument] = new boolean[128];
                if(event.eventType == MidiEvent.EventType.NOTE_ON) {
                    if(toneOn[event.instrument][event.tone]) {
                        Log.d("DDD", "MIDI Integrity ERROR: Tone already on. Channel: " + event.toString());
                        // insert note off event before
                        MidiEvent insModEvent = new MidiEvent();
                        insModEvent.eventType = MidiEvent.EventType.NOTE_OFF;
                        insModEvent.instrument = event.instrument;
                        insModEvent.tone = event.tone;
                        insModEvent.volume = event.volume;
                        insModEvent.time = event.time;
                        midiEvents.add(i, insModEvent);
                        i++;
                    }
                    toneOn[event.instrument][event.tone] = true;

                } else {
                    if(!toneOn[event.instrument][event.tone]) {
                        Log.d("DDD", "MIDI Integrity ERROR Tone already off. Channel: " + event.toString());
                        midiEvents.remove(i);
                        i--;
                    }
                    toneOn[event.instrument][event.tone] = false;
                }
            }

            // check REPEATS Integrity
            Log.d("DDD", "REPEAT CHECK INTEGRITY");
            // Runs the same check again on the repaired list; here a stray NOTE_OFF is only logged
            // and kept.
            toneOn = new boolean[500][]; // instrument, tone
            for(int i=0; i<midiEvents.size(); i++) {
                MidiEvent event = midiEvents.get(i);
                if(toneOn[event.instrument] == null)
                    toneOn[event.instrument] = new boolean[128];
                if(event.eventType == MidiEvent.EventType.NOTE_ON) {
                    if(toneOn[event.instrument][event.tone]) {
                        Log.d("DDD", "MIDI Integrity ERROR: Tone already on. Channel: " + event.toString());
                        // insert note off event before
                        MidiEvent insModEvent = new MidiEvent();
                        insModEvent.eventType = MidiEvent.EventType.NOTE_OFF;
                        insModEvent.instrument = event.instrument;
                        insModEvent.tone = event.tone;
                        insModEvent.volume = event.volume;
                        insModEvent.time = event.time;
                        midiEvents.add(i, insModEvent);
                        i++;
                    }
                    toneOn[event.instrument][event.tone] = true;

                } else {
                    if(!toneOn[event.instrument][event.tone]) {
                        Log.d("DDD", "MIDI Integrity ERROR Tone already off. Channel: " + event.toString());
                    }
                    toneOn[event.instrument][event.tone] = false;
                }
            }

            // generate MIDI messages
            int position = 0;
            // Each event is sent with its time as the timestamp. Because the list is sorted,
            // position ends as the latest event time.
            for(MidiEvent event : midiEvents) {
                ShortMessage sm = new ShortMessage();
                switch (event.eventType) {
                    case NOTE_OFF: {
                        sm.setMessage(ShortMessage.NOTE_OFF, instrumentChannels[event.instrument], event.tone, event.volume);
                        recv.send(sm, event.time);
                        break;
                    }
                    case NOTE_ON: {
                        sm.setMessage(ShortMessage.NOTE_ON, instrumentChannels[event.instrument], event.tone, event.volume);
                        recv.send(sm, event.time);
                        break;
                    }
                }

                position = event.time;
            }


            // length in frames: end time in seconds plus 4 seconds
            long lengthInFrames = (long) ((position/1000000 + 4) * format.getFrameRate());


            if(renderMode == RenderMode.AUDIO_OUT) {
                // The player starts before any data is produced; it waits for two queued buffers.
                audioPlayer.start();

                // start player line variable timer
                mainActivity.barHighlighter = new BarHighlighter(mainActivity, mainActivity.projectView, styleRenderer, audioPlayer);
                mainActivity.barHighlighter.start();
            } else if(renderMode == RenderMode.AUDIO_FILE) {
                // Set before start() because the exporter divides by it. Example: 2866500 frames
                // give 5733000 bytes, plus the 44100-byte lead-in queued below.
                audioExporter.totalBytes = (int)(lengthInFrames*2) + 44100; // 2 bytes = 16 Bit
                audioExporter.start();
            }

            // Limiting the stream to lengthInFrames makes read return no data at the end, which
            // stops the loop below.
            AudioInputStream audioStream = new AudioInputStream(synthStream, format, lengthInFrames);

            byte[] audioData = new byte[4096*3];
            // use the player's buffer size for playback
            if(renderMode == RenderMode.AUDIO_OUT)
                audioData = new byte[audioPlayer.bufferSize];

            boolean leadInSent = false;
            // 44100 zero bytes are 22050 silent 16-bit samples, half a second at 44100 Hz. They
            // are queued once, before the first chunk.
            byte [] leadIn = new byte[44100];
            do {

                // With more than 20 buffers waiting, the thread sleeps instead of reading, which
                // keeps memory bounded while the consumer catches up.
                if(queue.size() > 20) {
                    Thread.sleep(10);
                } else {
                    int result = audioStream.read(audioData);
                    if (result > 0) {
                        if(!leadInSent) {
                            queue.put(leadIn);
                            leadInSent = true;
                        }
                        // A copy is queued because audioData is reused by the next read, and the
                        // last read may fill only part of it.
                        queue.put(Arrays.copyOf(audioData, result));
                    }

                    if (result <= 0 || cancel)
                        break;
                }
            } while (!cancel);
            audioStream.close();
            mainActivity.synthesizer.close();
            // The empty array is queued on cancel too, so the consumer's loop always ends.
            queue.put(new byte[0]);

            handler.sendEmptyMessage(1);

        } catch(OutOfMemoryError e) {
            // The synthesizer may be open; it is closed so that the next render can open it again.
            if(mainActivity.synthesizer != null)
                mainActivity.synthesizer.close();
            // fall back to sound bank setting 1
            Settings.putSetting(context, "SoundFont", 1);

            // The user is told the sound bank could not be loaded, after the setting has been
            // reset to bank 1.
            MessageDialog messageDialog = new MessageDialog(context, R.string.loadingBank, R.string.errorLoadingSoundBank,
                    MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
            messageDialog.show();

            e.printStackTrace();
            if(handler != null)
                handler.sendEmptyMessage(0);
            // The consumer's handler also gets an error code: 102 for the exporter, 0 for the
            // player.
            if(renderMode == RenderMode.AUDIO_FILE && audioExporter != null && audioExporter.handler != null) {
                audioExporter.handler.sendEmptyMessage(102);
            }
            if(renderMode == RenderMode.AUDIO_OUT && audioPlayer != null && audioPlayer.handler != null) {
                audioPlayer.handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(mainActivity.synthesizer != null)
                mainActivity.synthesizer.close();
            if(handler != null)
                handler.sendEmptyMessage(0);
            if(renderMode == RenderMode.AUDIO_FILE && audioExporter != null && audioExporter.handler != null) {
                audioExporter.handler.sendEmptyMessage(102);
            }
            if(renderMode == RenderMode.AUDIO_OUT && audioPlayer != null && audioPlayer.handler != null) {
                audioPlayer.handler.sendEmptyMessage(0);
            }
        }

        System.gc();

    }


    /**
     * One note on or off. instrument holds the instrument number, not a channel, and toString
     * labels it ch. The order of the EventType constants decides the tie-break in the event sort.
     */
    static class MidiEvent {
        enum EventType {
            NOTE_OFF,
            NOTE_ON
        }
        EventType eventType;
        int tone;
        int instrument;
        int time;
        int volume;

        @Override
        public String toString() {
            return "ch: " + String.valueOf(instrument) + ", tone: " + String.valueOf(tone) +
                    ", time: " + String.valueOf(time);
        }
    }

}
