package com.garbelio.band2play;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the native SoundTouch pitch-shift library, which can't be had here. It shifts the
 * pitch of 16-bit little-endian PCM by resampling with linear interpolation, so the sound also
 * gets shorter when raised and longer when lowered. Only the members InstrumentLibrary calls.
 */
public class SoundTouch {
    private final int channels;
    private final double step;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private byte[] output = new byte[0];
    private int outputPos;

    public SoundTouch(int track, int channels, int sampleRate, int bytesPerSample, float tempo, float pitchSemi) {
        this.channels = channels;
        this.step = Math.pow(2.0, pitchSemi / 12.0);
    }

    public void putBytes(byte[] data) {
        input.write(data, 0, data.length);
    }

    /** Resamples everything put so far; getBytes then hands out the result. */
    public void finish() {
        byte[] in = input.toByteArray();
        int frames = in.length / (2 * channels);
        int outFrames = (int) (frames / step);
        output = new byte[outFrames * 2 * channels];
        for (int f = 0; f < outFrames; f++) {
            double pos = f * step;
            int i = (int) pos;
            double frac = pos - i;
            for (int c = 0; c < channels; c++) {
                int a = sample(in, i, c);
                int b = i + 1 < frames ? sample(in, i + 1, c) : a;
                int v = (int) Math.round(a + (b - a) * frac);
                int o = (f * channels + c) * 2;
                output[o] = (byte) v;
                output[o + 1] = (byte) (v >> 8);
            }
        }
        outputPos = 0;
        input.reset();
    }

    private int sample(byte[] data, int frame, int channel) {
        int o = (frame * channels + channel) * 2;
        return (data[o] & 0xff) | (data[o + 1] << 8);
    }

    /** Copies the next resampled bytes into buffer and returns their count, 0 when none are left. */
    public int getBytes(byte[] buffer) {
        int len = Math.min(buffer.length, output.length - outputPos);
        System.arraycopy(output, outputPos, buffer, 0, len);
        outputPos += len;
        return len;
    }

    public void clearBuffer(int track) {
        input.reset();
        output = new byte[0];
        outputPos = 0;
    }
}
