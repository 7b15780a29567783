package com.garbelio.band2play.midisound;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The 44-byte canonical RIFF/WAVE header: a RIFF chunk holding a 16-byte "fmt " chunk and the
 * "data" chunk header, all little-endian. The data size sits at byte 40.
 */
public class WaveHeader {
    private final short format;
    private final short channels;
    private final int sampleRate;
    private final short bitsPerSample;
    private final int numBytes;

    /**
     * @param format 1 for PCM
     * @param numBytes size of the sample data that follows the header
     */
    public WaveHeader(short format, short channels, int sampleRate, short bitsPerSample, int numBytes) {
        this.format = format;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.numBytes = numBytes;
    }

    public void write(OutputStream out) throws IOException {
        int blockAlign = channels * bitsPerSample / 8;
        writeString(out, "RIFF");
        writeInt(out, 36 + numBytes);
        writeString(out, "WAVE");
        writeString(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, format);
        writeShort(out, channels);
        writeInt(out, sampleRate);
        writeInt(out, sampleRate * blockAlign);
        writeShort(out, blockAlign);
        writeShort(out, bitsPerSample);
        writeString(out, "data");
        writeInt(out, numBytes);
    }

    private static void writeString(OutputStream out, String id) throws IOException {
        for (int i = 0; i < id.length(); i++)
            out.write(id.charAt(i));
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }
}
