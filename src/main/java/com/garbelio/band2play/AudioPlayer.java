/*
 * Plays 16-bit mono PCM buffers on its own thread through an AudioTrack in streaming mode. A
 * producer puts byte arrays into audioDataQueue. run waits until two are queued, then polls them
 * in order and writes each one to the track, which starts once it holds data. A zero-length array
 * ends playback. cancel() also ends playback, and pause() and continuePlayback() flip a flag that
 * the loop checks every 100 ms.
 */
package com.garbelio.band2play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class AudioPlayer extends Thread {
    public static int SAMPLE_RATE = 44100;

    Handler handler;
    volatile boolean cancel;
    volatile boolean pause;

    AudioTrack audioTrack;
    int bufferSize;
    volatile LinkedBlockingQueue<byte []> audioDataQueue;

    public AudioPlayer(Handler handler) throws IOException {
        this.handler = handler;
        cancel = false;
        pause = false;
        // The track buffer is four times the minimum the platform reports for 44100 Hz mono 16-bit
        // output.
        bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioDataQueue = new LinkedBlockingQueue<>();
    }

    public void pause() {
        pause = true;
    }

    public void continuePlayback() {
        pause = false;
    }

    @Override
    public void run() {
        // Check if enough audio data is in queue to start the playback
        while (audioDataQueue.size() < 2 && !cancel) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(0);
                return;
            }
        }

        Log.d("DDD", "START PLAYBACK");

        do {
            do {
                // Is pausing?
                while(pause && !cancel) {
                    // Pausing keeps the data already in the track; after the flag clears, the
                    // play() call that follows the next write resumes it.
                    if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                        audioTrack.pause();
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Is data available?
                if (audioDataQueue.size() > 0 && !cancel) {
                    byte[] audioData = audioDataQueue.poll();
                    if (audioData.length > 0) {
                        // Is there music to play?
                        audioTrack.write(audioData, 0, audioData.length);
                        // play() comes after write so the track starts with data, and this same
                        // check restarts a track paused above.
                        if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.play();
                        }
                    } else
                        break;
                }

            } while (!cancel);
        } while (false);

        Log.d("DDD", "END PLAYBACK");
        if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
            audioTrack.stop();
        // The track is released here, so playing again needs a new AudioPlayer.
        audioTrack.release();

        pause = false;

        // Message 1 is sent after both an end marker and a cancel; an interrupted startup wait
        // sends 0 instead.
        handler.sendEmptyMessage(1);

    }

    public void cancel() {
        cancel = true;
    }

}
