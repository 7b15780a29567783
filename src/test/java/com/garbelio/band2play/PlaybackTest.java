package com.garbelio.band2play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Play, pause, resume and stop (job 13), stop on a ringing phone (17), audio export (14), the
 * refusals before rendering and the mixer (issue 6), each driven through the main menu of the
 * started app with the sample project cut to one or two bars (4/4, tempo 120: 2 s a bar).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /** AudioRender's lead-in of silence ahead of the first chunk, in bytes. */
    private static final int LEAD_IN = 44100;
    /** Bytes of one second of 16-bit mono 44.1 kHz PCM. */
    private static final int SECOND = 2 * 44100;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /** The speaker holds the player's write that brings the PCM to holdAt bytes until released. */
    private volatile int holdAt = Integer.MAX_VALUE;
    private final Semaphore release = new Semaphore(0);
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> {
        synchronized (pcm) {
            pcm.write(data, 0, data.length);
        }
        if (pcmSize() >= holdAt) {
            holdAt = Integer.MAX_VALUE;
            release.acquireUninterruptibly();
        }
    };

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(pcmListener);
    }

    @After
    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
        release.release(10);
        if (activity != null)
            activity.stopPlayback(false);
    }

    @Test
    public void playPauseResumeAndStopWithTheHighlighterFollowingTheChords() throws Exception {
        start(2); // precount on, as by default: precount bar + 2 bars = 6 s
        BarView first = activity.projectView.barViews.get(0), second = activity.projectView.barViews.get(1);

        // pause once the head reaches bar 1 (after the lead-in and the precount bar)
        holdAt = LEAD_IN + 2 * SECOND;
        click(R.id.menu_play);
        assertMenu(true);
        waitFor("bar 1 reached", () -> pcmSize() >= LEAD_IN + 2 * SECOND);
        click(R.id.menu_pause);
        release.release();
        assertMenu(false);
        assertTrue(activity.menuMain.findItem(R.id.menu_stop).isEnabled());
        waitFor("bar 1 highlighted", () -> first.highLightChordPosition == 0);
        assertEquals(-1, second.highLightChordPosition);
        Thread.sleep(300);
        int paused = pcmSize();
        Thread.sleep(700);
        assertEquals("written while paused", paused, pcmSize());

        click(R.id.menu_play);
        assertMenu(true);
        waitFor("highlight moved to bar 2", () -> second.highLightChordPosition == 0 && first.highLightChordPosition == -1);
        waitFor("end of playback", this::idleMenu);
        assertEquals("screen kept on", 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int length = pcmSize() - LEAD_IN;
        assertTrue("length " + length, length >= 9 * SECOND && length <= 10 * SECOND); // 6 s + 4 s tail, end cut to whole s
        assertTrue(peak(pcmBytes()) > 1000);

        // play again and stop while the renderer waits on a full queue
        resetPcm();
        holdAt = LEAD_IN + 1;
        click(R.id.menu_play);
        assertMenu(true);
        waitFor("queue full", () -> pcmSize() > LEAD_IN && activity.audioPlayer.audioDataQueue.size() > 20);
        click(R.id.menu_stop);
        assertStoppedEarly();

        // the renderer has let the synthesizer go: playing once more is heard to the end
        resetPcm();
        click(R.id.menu_play);
        waitFor("end of playback", this::idleMenu);
        assertTrue(pcmSize() >= LEAD_IN + 9 * SECOND);
        assertTrue(peak(pcmBytes()) > 1000);
    }

    /** Also after the user left the app and came back. */
    @Test
    public void ringingPhoneStopsPlayback() throws Exception {
        start(2);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        ringWhilePlaying(ringing);

        controller.pause().stop().restart().start().resume();
        waitFor("sound bank", () -> activity.soundBankLoader.loadCompleted);
        ringWhilePlaying(ringing);
    }

    private void ringWhilePlaying(Intent ringing) throws InterruptedException {
        resetPcm();
        holdAt = LEAD_IN + 1;
        click(R.id.menu_play);
        waitFor("playing", () -> pcmSize() > LEAD_IN);
        RuntimeEnvironment.getApplication().sendBroadcast(ringing);
        idle();
        assertStoppedEarly();
    }

    /** Releases the held write; the menu returns to idle and nothing more is written before the end. */
    private void assertStoppedEarly() throws InterruptedException {
        release.release();
        waitFor("stopped", this::idleMenu);
        int stopped = pcmSize();
        Thread.sleep(500);
        assertEquals(stopped, pcmSize());
        assertTrue(stopped < LEAD_IN + 9 * SECOND);
    }

    /** A render that fails once it has opened the synthesizer (here: interrupted) lets it go. */
    @Test
    public void playIsHeardAfterARenderFailed() throws Exception {
        start(1); // precount bar + 1 bar = 4 s
        holdAt = LEAD_IN + 1;
        click(R.id.menu_play);
        waitFor("queue full", () -> pcmSize() > LEAD_IN && activity.audioPlayer.audioDataQueue.size() > 20);
        activity.audioRender.interrupt();
        waitFor("render failed", this::idleMenu);
        activity.stopPlayback(false);
        release.release();
        activity.audioPlayer.join(10000);
        idle(); // its end message

        resetPcm();
        click(R.id.menu_play);
        waitFor("end of playback", this::idleMenu);
        assertTrue("length " + pcmSize(), pcmSize() >= LEAD_IN + 7 * SECOND);
    }

    @Test
    public void exportWritesTheProjectAsWav() throws Exception {
        start(2);
        click(R.id.menu_project_project_precount); // off: 2 bars = 4 s
        byte[] data = export();
        assertEquals("screen kept on", 0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File wav = new File(Environment.getExternalStorageDirectory(), "Band2Play/Audio/Sample.wav");
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat format = in.getFormat();
        in.close();
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
        assertEquals(44100f, format.getSampleRate(), 0f);
        assertEquals(16, format.getSampleSizeInBits());
        assertEquals(1, format.getChannels());
        assertFalse(format.isBigEndian());
        int length = data.length - LEAD_IN;
        assertTrue("length " + length, length >= 7 * SECOND && length <= 8 * SECOND); // 4 s + 4 s tail
        assertEquals(44 + data.length, wav.length());
        assertTrue(peak(data) > 1000);
    }

    @Test
    public void playIsRefusedWithAMessage() throws Exception {
        start(2);
        Project project = activity.project;
        Chord chord = project.bars.get(0).chords.get(0);

        project.bars.get(0).chords.set(0, new Chord("", ""));
        assertRefused(R.string.noChordinFirstBar);
        project.bars.get(0).chords.set(0, chord);

        Project.RepeatSetting repeat = new Project.RepeatSetting();
        repeat.from = 1;
        repeat.to = 3; // past the last bar
        repeat.times = 1;
        project.repeatSettings.add(repeat);
        assertRefused(R.string.repeatSettingsOutOfRange);
        project.repeatSettings.clear();

        // onStop drops the bank; playing then reloads it and asks the user to wait
        controller.pause().stop();
        click(R.id.menu_play);
        assertEquals(activity.getString(R.string.soundBankNotLoaded), ShadowToast.getTextOfLatestToast());
        assertNull(activity.audioPlayer);
        assertMenu(false);
    }

    @Test
    public void everyInstrumentOfTheStockStyleIsHeard() throws Exception {
        start(1);
        click(R.id.menu_project_project_precount);
        int instruments = activity.project.style.instruments.size();
        assertEquals(3, instruments);
        int[] defaults = new int[instruments];
        for (int i = 0; i < instruments; i++)
            defaults[i] = activity.project.mixerValues.get(i);

        mix(new int[instruments]);
        assertEquals("all muted", 0, peak(export()));
        for (int solo = 0; solo < instruments; solo++) {
            int[] volumes = new int[instruments];
            volumes[solo] = defaults[solo];
            mix(volumes);
            assertTrue(activity.project.style.instruments.get(solo).name + " not heard", peak(export()) > 1000);
        }
    }

    /** Starts the app with the sample project cut to the given bars, opened with Open project. */
    private void start(int bars) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Project sample = new Project(new File(Settings.projectsDir, "Sample.b2p"), activity);
        sample.deleteBars(bars, sample.bars.size() - 1);
        sample.save();

        click(R.id.menu_file_open_project);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = ProjectDialogsTest.find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals("Sample.b2p"))
                list.performItemClick(null, i, i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(bars, activity.project.bars.size());
        waitFor("sound bank", () -> activity.soundBankLoader.loadCompleted);
    }

    /** Sets the mixer's sliders and presses OK. */
    private void mix(int[] volumes) {
        click(R.id.menu_project_project_mixer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = ProjectDialogsTest.find(dialog.getWindow().getDecorView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < volumes.length; i++)
            ((SeekBar) adapter.getView(i, null, list).findViewById(R.id.seekBarRowMixer)).setProgress(volumes[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Exports with the menu item, waits for the progress dialog to finish and reads the samples. */
    private byte[] export() throws Exception {
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(activity.menuMain.performIdentifierAction(R.id.menu_project_project_export_audio, 0));
        Dialog dialog = ShadowDialog.getLatestDialog(); // before the bank loading dialog may open
        assertTrue(dialog instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) dialog;
        assertTrue(progress.isShowing());
        waitFor("export", () -> !progress.isShowing());
        activity.audioExporter.join(60000);
        idle();
        assertEquals(100, progress.getProgress());
        // the only message: export completed (no error, not twice)
        List<String> messages = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                messages.add(shadowOf((AlertDialog) d).getMessage().toString());
                d.dismiss();
            }
        assertEquals(Collections.singletonList(activity.getString(R.string.audioExportCompleted)), messages);

        File wav = new File(Environment.getExternalStorageDirectory(), "Band2Play/Audio/Sample.wav");
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        byte[] bytes = new byte[(int) in.getFrameLength() * 2];
        int read = 0;
        while (read < bytes.length)
            read += in.read(bytes, read, bytes.length - read);
        in.close();
        return bytes;
    }

    private void assertRefused(int message) throws Exception {
        click(R.id.menu_play);
        assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNull(activity.audioRender);
        assertMenu(false);
    }

    /** Playing: pause shown instead of play, stop enabled; otherwise play shown. */
    private void assertMenu(boolean playing) {
        assertEquals(!playing, activity.menuMain.findItem(R.id.menu_play).isVisible());
        assertEquals(playing, activity.menuMain.findItem(R.id.menu_pause).isVisible());
        if (playing)
            assertTrue(activity.menuMain.findItem(R.id.menu_stop).isEnabled());
    }

    /** The menu after the player ended: play shown, stop disabled. */
    private boolean idleMenu() {
        return activity.menuMain.findItem(R.id.menu_play).isVisible() && !activity.menuMain.findItem(R.id.menu_stop).isEnabled();
    }

    /** Taps the menu item (the real one, so checkable items keep their state). */
    private void click(int id) {
        assertTrue(activity.menuMain.performIdentifierAction(id, 0));
        idle();
    }

    private byte[] pcmBytes() {
        synchronized (pcm) {
            return pcm.toByteArray();
        }
    }

    private void resetPcm() {
        synchronized (pcm) {
            pcm.reset();
        }
    }

    private int pcmSize() {
        synchronized (pcm) {
            return pcm.size();
        }
    }

    private static int peak(byte[] bytes) {
        int peak = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2)
            peak = Math.max(peak, Math.abs((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8))));
        return peak;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

}
