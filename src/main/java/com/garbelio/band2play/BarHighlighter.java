/*
 * Runs a background thread that moves the chord highlight in the project view in step with audio
 * playback. It polls the audio track's playback head about every 10 ms. Each time the head passes
 * the frame of the next (frame, chord, bar) entry from the style renderer, it posts a UI-thread
 * update that highlights that chord. When cancelled or past the last entry, it waits a second and
 * clears the final highlight.
 */
package com.garbelio.band2play;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BarHighlighter extends Thread {
    MainActivity mainActivity;
    ProjectView projectView;
    StyleRenderer styleRenderer;
    AudioPlayer audioPlayer;
    /**
     * Set from another thread through cancel() and rechecked on each polling pass.
     */
    volatile boolean cancel;
    ArrayList<int[]> barPlaybackPositions; // list of elements with 0: Playback Position 1: Chord Position 2: Bar Position
    int nextPosition;
    int currentPositionIndex;

    public BarHighlighter(MainActivity mainActivity, ProjectView projectView, StyleRenderer styleRenderer, AudioPlayer audioPlayer) {
        this.mainActivity = mainActivity;
        this.projectView = projectView;
        this.styleRenderer = styleRenderer;
        cancel = false;
        this.audioPlayer = audioPlayer;
        // Shares the renderer's list rather than copying it, so the sort below reorders the
        // renderer's list in place.
        barPlaybackPositions = styleRenderer.barPlaybackPositionsFrames;
        Collections.sort(barPlaybackPositions, new Comparator<int[]>() {
            @Override
            public int compare(int[] lhs, int[] rhs) {

                return Integer.valueOf(lhs[0]).compareTo(rhs[0]);
            }
        });

        currentPositionIndex = -1;
        // get(0) requires at least one entry.
        nextPosition = barPlaybackPositions.get(0)[0];
    }

    @Override
    public void run() {
        Log.d("DDD", "BAR HIGHLIGHTER STARTED");
        while (!cancel) {
            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            try {
                int playbackPosition = audioPlayer.audioTrack.getPlaybackHeadPosition();
                // Only one entry is advanced per poll, so if the head has passed several entries
                // they are highlighted one per pass.
                if (playbackPosition < nextPosition)
                    continue;

                ++currentPositionIndex;
                // Stays -1 for the first entry, so no earlier highlight is removed.
                int lastBarPosition = -1;
                if (currentPositionIndex > 0)
                    lastBarPosition = barPlaybackPositions.get(currentPositionIndex - 1)[2];
                // Copied into finals so the Runnable can capture them.
                final int currentBar = barPlaybackPositions.get(currentPositionIndex)[2];
                final int lastBar = lastBarPosition;
                // Taken here, since this thread may move currentPositionIndex on before the UI runs.
                final int currentChord = barPlaybackPositions.get(currentPositionIndex)[1];
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastBar >= 0) {
                            if (currentBar != lastBar) // remove chord only if its a different bar
                                projectView.barViews.get(lastBar).removeHighlightChord();
                        }
                        if (!projectView.barViews.get(currentBar).bar.chords.get(currentChord).isEmpty()) // only set highlight if chord is NOT empty
                            projectView.barViews.get(currentBar).setHighLightChordPosition(currentChord);
                    }
                });

                // Stops at the last entry so nextPosition never reads past the end of the list.
                if (currentPositionIndex == barPlaybackPositions.size() - 1)
                    break;
                nextPosition = barPlaybackPositions.get(currentPositionIndex + 1)[0];
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // at the end: remove the last highlight after 1 second
        try {
            // An interrupt here is only logged; the removal below still runs.
            sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Holds only if at least one entry was reached; otherwise nothing was highlighted.
        if (currentPositionIndex >= 0) {
            final int lastBar = barPlaybackPositions.get(currentPositionIndex)[2];
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    projectView.barViews.get(lastBar).removeHighlightChord();
                }
            });
        }

        Log.d("DDD", "BAR HIGHLIGHTER STOPPED");
    }


    /**
     * Takes effect at the next loop check, up to about 10 ms later, and is then followed by the
     * one-second wait before the highlight is cleared.
     */
    public void cancel() {
        cancel = true;
    }
}
