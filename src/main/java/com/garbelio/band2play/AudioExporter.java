package com.garbelio.band2play;

import android.os.Handler;
import android.util.Log;

import com.garbelio.band2play.midisound.WaveHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Consumer thread that writes the chunks queued in audioDataQueue into a WAV file. A zero-length
 * chunk ends the stream. The handler gets percent values while writing, 101 when done and 102 on
 * an I/O error or interrupt.
 */
public class AudioExporter extends Thread {
    Handler handler;
    volatile boolean cancel;
    File dstFile;
    /**
     * Expected byte count, used only as the divisor for progress. It must be set before start().
     */
    int totalBytes;

    // audio stream must be fed into this queue in order to start the thread processing
    volatile LinkedBlockingQueue<byte[]> audioDataQueue;

    public AudioExporter(Handler handler, File dstFile) {
        cancel = false;
        this.handler = handler;
        this.dstFile = dstFile;
        audioDataQueue = new LinkedBlockingQueue<>();
    }
    @Override
    public void run() {
        // Both are closed in the finally block as well, so an error or interrupt leaks neither.
        OutputStream outputStream = null;
        RandomAccessFile wavFile = null;
        try {
            outputStream = new FileOutputStream(dstFile);

            // PCM, mono, 44100 Hz, 16 bit
            WaveHeader wh = new WaveHeader((short) 1, (short) 1, AudioPlayer.SAMPLE_RATE, (short) 16, 0);
            wh.write(outputStream);

            // wait for at least 2 items in audio data queue
            while(audioDataQueue.size() < 2 && !cancel)
                sleep(100);

            Log.d("DDD", "START AUDIO EXPORT");
            int writtenBytes = 0;
            int lastPercent = 0;
            while (!cancel) {
                if (audioDataQueue.size() > 0 && !cancel) {
                    byte[] audioData = audioDataQueue.poll();
                    // A zero-length array is the end-of-stream marker that AudioRender queues
                    // after its last chunk.
                    if (audioData.length > 0) {
                        outputStream.write(audioData);
                        writtenBytes += audioData.length;
                        // Example: 441000 of 5733000 bytes written gives 7.
                        int currentPercent = (int) (writtenBytes * 100.0 / totalBytes);
                        if (currentPercent != lastPercent) {
                            handler.sendEmptyMessage(currentPercent);
                            lastPercent = currentPercent;
                        }
                    } else
                        break;
                }
            }

            // The stream is closed before the file is reopened below to patch the header.
            outputStream.close();

            // update the header with the sizes
            wavFile = new RandomAccessFile(dstFile, "rw");
            // The RIFF chunk size at byte 4 counts the 36 header bytes after it plus the data.
            wavFile.seek(4);
            wavFile.writeInt(Integer.reverseBytes(36 + writtenBytes));
            // Assumes the data-chunk size field sits at byte 40, as in a 44-byte canonical WAV
            // header.
            wavFile.seek(40);
            // write(int) keeps only the low 8 bits, so this writes the size little-endian.
            // Example: 88200 = 0x15888 gives 0x88, 0x58, 0x01, 0x00.
            wavFile.write(writtenBytes >> 0);
            wavFile.write(writtenBytes >> 8);
            wavFile.write(writtenBytes >> 16);
            wavFile.write(writtenBytes >> 24);
            wavFile.close();
            Log.d("DDD", "END AUDIO EXPORT");

            // 101 is sent on cancel too. The partial file is deleted afterwards.
            handler.sendEmptyMessage(101);

            // delete dst file if cancelled
            if (cancel)
                dstFile.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(102);
        } catch (InterruptedException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(102);
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(102);
        } finally {
            // Closing a second time does nothing.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (wavFile != null)
                    wavFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancel() {
        cancel = true;
    }

}
