/*
 * Holds the sound-font catalogue and renders tones for playback. Construction parses
 * soundfont/instruments.json into InstrumentInformation entries, each with MIDI numbers, a drum
 * flag and sample files, but reads no audio yet. loadStyleInstruments then matches each instrument
 * a style uses to a catalogue entry, loads that entry's samples from assets and stores it under
 * its MIDI id in renderInstruments. getTone picks the sample whose key range covers a note and
 * returns its 16-bit little-endian data, pitch-shifted with SoundTouch when the note differs from
 * the recorded key.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class InstrumentLibrary {

    Context context;

    HashMap<Integer,InstrumentInformation> renderInstruments;
    ArrayList<InstrumentInformation> instrumentInformations;

    /**
     * renderInstruments stays empty until loadStyleInstruments is called.
     */
    public InstrumentLibrary(Context context) throws IOException {
        this.context = context;

        renderInstruments = new HashMap<>();

        loadInstrumentInformations(context);
    }

    /**
     * Rebuilds the map, so instruments from an earlier style are dropped. For each note track, the
     * first catalogue entry whose midiNumbers contains the track's MIDI id and whose drum flag
     * matches wins. The break stops at that entry even when the id is already mapped, so samples
     * are loaded only the first time an id is seen. An id with no match is left out of the map.
     */
    public void loadStyleInstruments(Style style) throws IOException {
        if (renderInstruments != null) {
            renderInstruments.clear();
        }
        renderInstruments = new HashMap<>();

        for (Style.InstrumentNotes instrumentNotes: style.instrumentNotes) {
            for (InstrumentInformation instrumentInformation: instrumentInformations) {
                // Because the drum flag is compared too, a drum instrument and a melodic one with
                // the same MIDI number map to different entries.
                if (instrumentInformation.midiNumbers.contains(instrumentNotes.instrument.midiID) &&
                    instrumentInformation.drums == instrumentNotes.instrument.drums) {

                        if (!renderInstruments.containsKey(instrumentNotes.instrument.midiID)) {
                            instrumentInformation.loadSamples();
                            renderInstruments.put(instrumentNotes.instrument.midiID, instrumentInformation);
                        }
                    break;
                }
            }
        }
    }

    class RenderInstrument {
        Style.Instrument instrument;
        public RenderInstrument(Style.Instrument instrument) {
            this.instrument = instrument;
        }
    }

    class InstrumentInformation {
        String name;
        ArrayList<Integer> midiNumbers;
        ArrayList<InstrumentSourceFile> sourceFiles;
        boolean drums;

        /**
         * The reader must sit at the object's opening brace. A missing midiNumbers or sourceFiles
         * key leaves that list null, and a missing drums key leaves the flag false.
         */
        public InstrumentInformation(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("name")) {
                    name = reader.nextString();
                } else if (key.equals("midiNumbers")) {
                    midiNumbers = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        midiNumbers.add(reader.nextInt());
                    }
                    reader.endArray();
                } else if (key.equals("drums")) {
                    drums = reader.nextBoolean();
                } else if (key.equals("sourceFiles")) {
                    sourceFiles = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        sourceFiles.add(new InstrumentSourceFile(reader));
                    }
                    reader.endArray();
                }
            }
            reader.endObject();
        }

        /**
         * The byte length comes from the asset's file descriptor and sizes the array. A second
         * stream is then read in a loop, because one read call may return fewer bytes than asked
         * for.
         */
        public void loadSamples() throws IOException {
            for (InstrumentSourceFile instrumentSourceFile: sourceFiles) {
                AssetFileDescriptor audioFileDescriptor = context.getAssets().openFd("soundfont/" + instrumentSourceFile.fileName);
                instrumentSourceFile.audioData = new byte[(int) audioFileDescriptor.getLength()];
                audioFileDescriptor.close();

                InputStream inputStream = context.getAssets().open("soundfont/" + instrumentSourceFile.fileName);
                int bytesRead = 0;
                do {
                    bytesRead += inputStream.read(instrumentSourceFile.audioData, bytesRead, instrumentSourceFile.audioData.length - bytesRead);
                } while (bytesRead < instrumentSourceFile.audioData.length);
                inputStream.close();
            }
        }

        /**
         * Ranges are inclusive and checked in file order. With files covering 48–59 and 60–71,
         * note 60 uses the second file. Where ranges overlap, the first match wins, and null is
         * returned when no file covers the note.
         */
        public ShortBuffer getTone(int midiNumber, int duration) {
            for (InstrumentSourceFile instrumentSourceFile: sourceFiles) {
                if (midiNumber >= instrumentSourceFile.midiRangeFrom && midiNumber <= instrumentSourceFile.midiRangeTo) {
                    return instrumentSourceFile.renderTone(midiNumber, duration);
                }
            }
            return null;
        }

        class InstrumentSourceFile {
            String fileName;
            int midiNumber;
            int midiRangeFrom;
            int midiRangeTo;
            boolean usesLoop = false;
            int loopFromSample = -1;
            int loopToSample = -1;
            byte[] audioData;

            /**
             * Unknown keys are skipped. usesLoop is derived after parsing and is true only when
             * loopFrom was given with a value other than -1; loopTo is not consulted.
             */
            public InstrumentSourceFile(JsonReader reader) throws IOException {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if (key.equals("fileName")) {
                        fileName = reader.nextString();
                    } else if (key.equals("tone")) {
                        midiNumber = reader.nextInt();
                    } else if (key.equals("lowKey")) {
                        midiRangeFrom = reader.nextInt();
                    } else if (key.equals("highKey")) {
                        midiRangeTo = reader.nextInt();
                    } else if (key.equals("loopFrom")) {
                        loopFromSample = reader.nextInt();
                    } else if (key.equals("loopTo")) {
                        loopToSample = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                usesLoop = (loopFromSample != -1);
            }

            public ShortBuffer renderTone(int midiNumber, int duration) {
                // Cloning keeps the loaded sample intact, because transpose overwrites the array
                // it is given. Each call therefore returns its own buffer.
                byte[] srcFileData = audioData.clone();
                if (midiNumber != this.midiNumber) {
                    // The shift is the requested key minus the recorded one. A sample at 60 played
                    // at 64 gives 4.
                    transpose(srcFileData, midiNumber - this.midiNumber);
                }

                // The bytes are read as little-endian 16-bit samples, so a 4000-byte sample yields
                // 2000 shorts.
                return ByteBuffer.wrap(srcFileData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            }

            /**
             * Runs the whole copy through a fresh SoundTouch instance and drains its output into a
             * buffer capped at the original length. That output is then written back over the
             * copy, so the tone keeps its byte length whatever the shift.
             */
            private void transpose(byte[] audioData, int semitones) {
                ByteBuffer transposedBytesBuffer = ByteBuffer.allocate(this.audioData.length);

                SoundTouch soundTouch = new SoundTouch(0, 1, AudioPlayer.SAMPLE_RATE, 2, 1.0F, semitones);
                soundTouch.putBytes(audioData);
                soundTouch.finish();

                byte[] byteBuffer = new byte[100];
                // stops as soon as the target buffer is full or no more output is produced
                readLoop:
                while (true) {
                    int len = soundTouch.getBytes(byteBuffer);
                    for (int i=0; i<len; i++) {
                        if (transposedBytesBuffer.hasRemaining()) {
                            transposedBytesBuffer.put(byteBuffer[i]);
                        } else {
                            // A lowered tone produces more bytes than the cap, so this break cuts
                            // it off at the original length.
                            break readLoop;
                        }
                    }
                    if (len <= 0) {
                        break;
                    }
                }
                soundTouch.clearBuffer(0);
                // The transposed bytes replace the passed copy. A raised tone is shorter and ends in
                // silence.
                System.arraycopy(transposedBytesBuffer.array(), 0, audioData, 0, audioData.length);
            }
        }
    }

    /**
     * Only the top-level instruments array is read; other keys are skipped. Entries keep their
     * file order, which is the order the match search in loadStyleInstruments uses. Without an
     * instruments key the list stays null.
     */
    private void loadInstrumentInformations(Context context) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open("soundfont/instruments.json")));

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("instruments")) {
                instrumentInformations = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    instrumentInformations.add(new InstrumentInformation(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
    }

}
