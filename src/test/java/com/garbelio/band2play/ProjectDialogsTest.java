/*
 * Robolectric tests that start MainActivity and open the stored sample project through the File
 * menu. They then drive the bar editor, the project menu's dialogs and the app settings as a user
 * would, and check Project fields, preferences and views afterwards. Every action goes through
 * menu, click or tap, each of which drains the main looper with idle, so a dialog opened by a
 * click exists before ShadowDialog.getLatestDialog is read. The helpers locate views by id or by
 * type in the dialogs' trees; find is package-visible because PlaybackTest uses it too.
 */
package com.garbelio.band2play;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 8-12 and 15: the bar editor, the project menu's dialogs, the precount checkbox and the
 * app settings, each driven from the main screen with the sample project open.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectDialogsTest {

    /**
     * Job 5: a half-note split (note image) leaves two chords, a chord picked in ChordSelectorDialog
     * lands in the bar, and a new bar time also goes to the following bars of the old time.
     */
    @Test
    public void barSettingsDialogEditsChordAndBarTime() {
        MainActivity activity = openSample();
        Project project = activity.project;
        // Index 2 is the third bar, whose first chord is D m7.
        Dialog barDialog = tapBar(activity, 2);
        BarView preview = barDialog.findViewById(R.id.barViewDialogBarSettings);
        Spinner split = barDialog.findViewById(R.id.spinDialogBarSettings);
        // Picking the 0.5 split already changes the project's bar before any OK is pressed, as the
        // chord count of 2 checked below shows.
        select(split, "0.5");
        ImageView note = split.getSelectedView().findViewById(R.id.imgRowNoteSplit);
        assertEquals(R.drawable.note_2, shadowOf(note.getDrawable()).getCreatedFromResId());
        assertEquals(2, project.bars.get(2).chords.size());

        // Three quarters across the chord area lands in the second half, so the chord dialog edits
        // the second of the two chords and leaves D m7 alone.
        tap(preview, preview.rectChord.left + preview.rectChord.width() * 0.75f, preview.rectChord.centerY());
        Dialog chordDialog = ShadowDialog.getLatestDialog();
        select((Spinner) chordDialog.findViewById(R.id.spinDialogChordSelectorBassTone), "F");
        select((Spinner) chordDialog.findViewById(R.id.spinDialogChordSelectorAdditionals), "m7");
        select((Spinner) chordDialog.findViewById(R.id.spinDialogChordSelectorExtraBassTone), "C");
        click(chordDialog, AlertDialog.BUTTON_POSITIVE);

        // The time dialog's own buttons are never pressed; the bar dialog's OK is the only
        // confirmation that follows the 3/4 selection.
        tap(preview, preview.rectBarTime.centerX(), preview.rectBarTime.centerY());
        Dialog timeDialog = ShadowDialog.getLatestDialog();
        select(find(timeDialog.getWindow().getDecorView(), Spinner.class), "3/4");
        click(barDialog, AlertDialog.BUTTON_POSITIVE);

        Bar bar = project.bars.get(2);
        // The 3/4 bar has three chord slots and the third is empty, so chords() yields "D m7", "F
        // m7 C" and "" joined as "D m7 | F m7 C | ".
        assertEquals("D m7 | F m7 C | ", chords(bar));
        // Bars at index 0 and 1 keep 4/4 with four slots; bar 2 and every bar after it get 3/4
        // with three, since the new time spreads to the following bars of the old time.
        for (int i = 0; i < project.bars.size(); i++) {
            assertEquals("bar " + (i + 1), i < 2 ? "4/4" : "3/4", project.bars.get(i).barTime.toString());
            assertEquals("bar " + (i + 1), i < 2 ? 4 : 3, project.bars.get(i).chords.size());
        }
        BarView main = activity.projectView.barViews.get(2);
        // The main grid's view of the bar, not the dialog preview, must draw the chord name, the
        // extra bass and both digits of the time.
        assertTrue(main.drawTexts.toString(), main.drawTexts.containsAll(Arrays.asList("Fm", "/C", "3", "4")));
    }

    /**
     * Job 5: bars are inserted before or after the tapped bar and a range deleted; deleting every
     * bar or bars that do not exist, and inserting without a count, are refused.
     */
    @Test
    public void barSettingsDialogInsertsAndDeletesBarsButNotAll() {
        MainActivity activity = openSample();
        Project project = activity.project;

        // The sample has 8 bars. Two empty bars go in before index 2, so the old third bar (Dm7)
        // moves to index 4 and the count becomes 10.
        insertBars(tapBar(activity, 2), "2", true);
        assertEquals(10, project.bars.size());
        assertEquals("Am7", name(project.bars.get(1)));
        assertEquals("", name(project.bars.get(2)));
        assertEquals("", name(project.bars.get(3)));
        assertEquals("Dm7", name(project.bars.get(4)));

        // Index 9 is now the last bar (Cmaj7); one bar after it appends an empty bar at index 10.
        insertBars(tapBar(activity, 9), "1", false);
        assertEquals(11, project.bars.size());
        assertEquals("Cmaj7", name(project.bars.get(9)));
        assertEquals("", name(project.bars.get(10)));
        assertEquals(11, visibleBarViews(activity));

        // The range is given as 1-based bar numbers, so 1 to 2 removes indices 0 and 1. What
        // follows becomes the first bar, an empty inserted bar that must carry substyle A.
        deleteBars(tapBar(activity, 0), "1", "2");
        assertEquals(9, project.bars.size());
        assertEquals("", name(project.bars.get(0)));
        assertEquals("A", project.bars.get(0).substyleName);
        assertEquals(9, visibleBarViews(activity));

        // Bars 1 to 9 cover all 9 bars, so the delete is refused and the count stays 9.
        deleteBars(tapBar(activity, 0), "1", "9");
        assertEquals(9, project.bars.size());
        assertEquals(activity.getString(R.string.cannotDeleteAllBars), message());
        // An empty start and an end past the last bar (20 > 9) are both refused with the same
        // range message that the repeat dialog uses.
        for (String[] range : new String[][]{{"", "2"}, {"5", "20"}}) {
            deleteBars(tapBar(activity, 0), range[0], range[1]);
            assertEquals(activity.getString(R.string.invalidRepeatRange), message());
        }
        Dialog barDialog = tapBar(activity, 0);
        barDialog.findViewById(R.id.ibtnDialogBarSettingsAdd).performClick();
        idle();
        Dialog insert = ShadowDialog.getLatestDialog();
        // An empty count is refused before any bar is inserted.
        type(insert, R.id.edtDialogInsertBarsBars, "");
        click(insert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.pleaseEnterAtLeastOneBar), message());
        assertEquals(9, project.bars.size());
    }

    /** Job 5: the substyle picker deletes only a later bar's own substyle; the first bar keeps the one picked. */
    @Test
    public void substyleDialogDeletesOnlyALaterBarsOwnSubstyle() {
        MainActivity activity = openSample();
        Project project = activity.project;
        // On the first bar the picked substyle is stored as is.
        pickSubstyle(tapBar(activity, 0), "A");
        assertEquals("A", project.bars.get(0).substyleName);
        // Choosing the Delete entry clears the later bar's own substyle to an empty name.
        pickSubstyle(tapBar(activity, 4), activity.getString(R.string.delete));
        assertEquals("", project.bars.get(4).substyleName);
        pickSubstyle(tapBar(activity, 2), "B");
        assertEquals("B", project.bars.get(2).substyleName);
        // The main grid's bar view redraws with the new substyle letter.
        assertTrue(activity.projectView.barViews.get(2).drawTexts.contains("B"));
    }

    /** Job 8: repeats added in RepeatSettingsDialog, moved up and deleted by long touch, end up in project.repeatSettings. */
    @Test
    public void repeatSettingsDialogAddsMovesAndDeletesRepeats() {
        MainActivity activity = openSample();
        menu(activity, R.id.menu_project_project_repeats);
        Dialog repeats = ShadowDialog.getLatestDialog();
        // Each repeat is added through the NEUTRAL button's add dialog. The repeats reach
        // project.repeatSettings at once, in the order added, before the repeat dialog's OK.
        addRepeat(repeats, "1", "4", "2");
        addRepeat(repeats, "5", "8", "1");
        addRepeat(repeats, "2", "3", "3");
        assertEquals("1-4x2 5-8x1 2-3x3", repeats(activity.project));

        // Move up swaps positions 2 and 1: "1-4x2 5-8x1 2-3x3" becomes "1-4x2 2-3x3 5-8x1".
        longTouchRepeat(repeats, 2, R.id.btnLongRepeatMoveUp);
        assertEquals("1-4x2 2-3x3 5-8x1", repeats(activity.project));
        // Move down swaps positions 0 and 1, bringing 2-3x3 to the front.
        longTouchRepeat(repeats, 0, R.id.btnLongRepeatMoveDown);
        assertEquals("2-3x3 1-4x2 5-8x1", repeats(activity.project));
        longTouchRepeat(repeats, 1, R.id.btnLongRepeatDelete);
        assertEquals("2-3x3 5-8x1", repeats(activity.project));
        // OK keeps the list as edited; the assertions around it show no change.
        click(repeats, AlertDialog.BUTTON_POSITIVE);
        assertEquals("2-3x3 5-8x1", repeats(activity.project));
    }

    /** Job 9: ProjectSettingsDialog writes title, artist, author and tempo into the project. */
    @Test
    public void projectSettingsDialogStoresTitleArtistAuthorTempo() {
        MainActivity activity = openSample();
        menu(activity, R.id.menu_project_project_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sample", text(dialog, R.id.edtDialogProjectSettingsTitle));
        assertEquals("120", text(dialog, R.id.edtDialogProjectSettingsTempo));
        // The spaces around the title are trimmed on store, giving "Autumn".
        type(dialog, R.id.edtDialogProjectSettingsTitle, " Autumn ");
        type(dialog, R.id.edtDialogProjectSettingsArtist, "Kosma");
        type(dialog, R.id.edtDialogProjectSettingsAuthor, "Me");
        // A tempo of 1000 is accepted, while 1001 is refused in the next test, so 1000 is the
        // highest tempo stored.
        type(dialog, R.id.edtDialogProjectSettingsTempo, "1000");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        Project project = activity.project;
        // Valid input closes the dialog.
        assertFalse(dialog.isShowing());
        assertEquals("Autumn|Kosma|Me|1000", project.name + "|" + project.artist + "|" + project.author + "|" + project.tempo);
    }

    /** Jobs 8, 9, 11: values out of range or without a number are refused with a message; the dialog stays open and the project keeps its values. */
    @Test
    public void projectDialogsRefuseValuesOutOfRange() {
        MainActivity activity = openSample();
        Project project = activity.project;

        menu(activity, R.id.menu_project_project_settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // 0 and 1001 lie just outside the accepted range, 99999999999 does not fit in an int, and
        // "9O" has the letter O in place of a zero.
        for (String tempo : new String[]{"0", "1001", "99999999999", "9O"}) {
            type(settings, R.id.edtDialogProjectSettingsTempo, tempo);
            click(settings, AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.invalidTempo), message());
            assertTrue(settings.isShowing());
            assertEquals(120, project.tempo);
        }
        // A valid tempo of 90 next to an empty title is still refused as a whole, so the project
        // keeps both its name and tempo 120.
        type(settings, R.id.edtDialogProjectSettingsTempo, "90");
        type(settings, R.id.edtDialogProjectSettingsTitle, "");
        click(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalidProjectName), message());
        assertEquals("Sample|120", project.name + "|" + project.tempo);
        settings.dismiss();

        menu(activity, R.id.menu_project_project_ritardando);
        Dialog rit = ShadowDialog.getLatestDialog();
        ((CheckBox) rit.findViewById(R.id.chkDialogRitardando)).setChecked(true);
        type(rit, R.id.edtRitardandoSpeed, "100");
        click(rit, AlertDialog.BUTTON_POSITIVE);
        // A speed of 100 percent is refused; 50 then passes so that only the bar count is checked
        // next.
        assertEquals(activity.getString(R.string.invalidPercentageValue), message());
        type(rit, R.id.edtRitardandoSpeed, "50");
        // A bar count of 0 and one beyond int range are both refused.
        for (String bars : new String[]{"0", "99999999999"}) {
            type(rit, R.id.edtDialogRitardandoNumberOfBars, bars);
            click(rit, AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.invalidNumberOfBars), message());
        }
        assertTrue(rit.isShowing());
        // Nothing refused reaches the project, so ritBars stays 0, meaning no ritardando.
        assertEquals(0, project.ritBars);
        rit.dismiss();

        menu(activity, R.id.menu_project_project_repeats);
        Dialog repeats = ShadowDialog.getLatestDialog();
        click(repeats, AlertDialog.BUTTON_NEUTRAL);
        Dialog add = ShadowDialog.getLatestDialog();
        // The cases are: start 0, end 9 past the 8 bars, start after end, a blank start, and an
        // end beyond int range.
        for (String[] range : new String[][]{{"0", "4"}, {"5", "9"}, {"5", "4"}, {" ", "4"}, {"1", "99999999999"}}) {
            type(add, R.id.edtAddRepeatFromBar, range[0]);
            type(add, R.id.edtAddRepeatToBar, range[1]);
            type(add, R.id.edtAddRepeatRepeats, "2");
            click(add, AlertDialog.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.invalidRepeatRange), message());
        }
        assertTrue(add.isShowing());
        assertEquals(0, project.repeatSettings.size());
    }

    /** Job 10: MixerDialog has one slider per style instrument; OK stores the volumes in project.mixerValues, which the saved file keeps. */
    @Test
    public void mixerDialogStoresOneVolumePerInstrument() throws Exception {
        MainActivity activity = openSample();
        menu(activity, R.id.menu_project_project_mixer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // One row per instrument of the sample's style, which has three.
        assertEquals(3, list.getChildCount());
        int[] volumes = {10, 64, 127};
        for (int i = 0; i < 3; i++) {
            // Each row's first SeekBar is its volume slider.
            find(list.getChildAt(i), SeekBar.class).setProgress(volumes[i]);
        }
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(10, 64, 127), activity.project.mixerValues);

        // Reset then Cancel keeps the stored volumes.
        menu(activity, R.id.menu_project_project_mixer);
        dialog = ShadowDialog.getLatestDialog();
        // The neutral button only resets the sliders; Cancel then discards them, so the stored
        // volumes survive.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(10, 64, 127), activity.project.mixerValues);

        menu(activity, R.id.menu_file_save_project);
        // Reading the saved file into a fresh Project shows that the volumes were written to disk.
        assertEquals(Arrays.asList(10, 64, 127), new Project(activity.project.projectFile, activity).mixerValues);
    }

    /** Job 11: RitardandoDialog writes ritBars and ritSpeed; unticking it turns the ritardando off. */
    @Test
    public void ritardandoDialogStoresBarsAndSpeed() {
        MainActivity activity = openSample();
        menu(activity, R.id.menu_project_project_ritardando);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.chkDialogRitardando)).setChecked(true);
        // Ticking the checkbox shows the layout that holds the bar and speed fields.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layDialogRitardando).getVisibility());
        type(dialog, R.id.edtDialogRitardandoNumberOfBars, "3");
        type(dialog, R.id.edtRitardandoSpeed, "70");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, activity.project.ritBars);
        assertEquals(70, activity.project.ritSpeed);

        menu(activity, R.id.menu_project_project_ritardando);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening the dialog shows the stored bar count.
        assertEquals("3", text(dialog, R.id.edtDialogRitardandoNumberOfBars));
        ((CheckBox) dialog.findViewById(R.id.chkDialogRitardando)).setChecked(false);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Unticking stores 0 bars, the value that turns the ritardando off.
        assertEquals(0, activity.project.ritBars);
    }

    /** Job 12: the precount checkbox toggles, is stored as "precount" and is restored in a new activity. */
    @Test
    public void precountCheckboxIsStoredAndRestored() {
        MainActivity activity = openSample();
        // The starting state may be either value; the test only checks that it flips.
        boolean before = activity.menuMain.findItem(R.id.menu_project_project_precount).isChecked();
        menu(activity, R.id.menu_project_project_precount);
        assertEquals(!before, activity.menuMain.findItem(R.id.menu_project_project_precount).isChecked());
        // The default passed to getBoolean is the old value, so a key that was never written makes
        // this fail.
        assertEquals(!before, prefs(activity).getBoolean("precount", before));

        // A second activity has to rebuild its menu from the stored preference.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(!before, next.menuMain.findItem(R.id.menu_project_project_precount).isChecked());
    }

    /** Job 15: Band2PlaySettingsDialog stores bars per row, swing strength and sound bank; the next opened project shows the chosen bars per row. */
    @Test
    public void appSettingsAreStoredAndBarsPerRowApplied() {
        MainActivity activity = openSample();
        // Polls for up to 60 s until the sound bank has loaded before the settings are opened.
        waitForSoundBank(activity);
        int soundFont = prefs(activity).getInt("SoundFont", 0);
        menu(activity, R.id.menu_band2play_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinDialogBand2PlaySettingsParsPerRow)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.spinDialogBand2PlaySettingsSwingStrength)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinDialogBand2PlaySettingsSoundBank)).setSelection(1 - soundFont);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = prefs(activity);
        assertEquals(3, prefs.getInt("ViewsPerRow", 0));
        assertEquals(2, prefs.getInt("SwingStrength", 0));
        assertEquals(1 - soundFont, prefs.getInt("SoundFont", 0));
        assertTrue(shown(activity.getString(R.string.barsPerRowChange)));
        assertTrue(shown(activity.getString(R.string.pleaseRestart)));

        // Bars per row applies to the next opened project: 8 bars at 3 per row give rows of 3, 3
        // and 2, hence 3 rows and a first row of 3.
        openProject(activity, "Sample.b2p");
        TableLayout table = (TableLayout) activity.projectView.getView();
        assertEquals(3, table.getChildCount());
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(8, visibleBarViews(activity));
    }

    // ---- helpers ----

    private MainActivity openSample() {
        // Permissions are granted before the activity is built and started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        openProject(activity, "Sample.b2p");
        return activity;
    }

    /**
     * Selects the item whose file name matches and presses OK. If no name matches, OK is pressed
     * with nothing picked and the final assertion fails.
     */
    private void openProject(MainActivity activity, String fileName) {
        menu(activity, R.id.menu_file_open_project);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(fileName)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(fileName, activity.project.projectFile.getName());
    }

    /**
     * performIdentifierAction returns false when no item has the id, which fails the assertion.
     */
    private static void menu(MainActivity activity, int id) {
        assertTrue(activity.menuMain.performIdentifierAction(id, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The button's listener runs and the looper is drained, so any dialog it opens can be read
     * next.
     */
    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Taps the bar at position index in the project grid and returns the BarSettingsDialog. */
    private static Dialog tapBar(MainActivity activity, int index) {
        BarView view = activity.projectView.barViews.get(index);
        // The tap goes to the view's centre, which opens the bar dialog; the assertion checks that
        // the dialog holds the bar preview.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.barViewDialogBarSettings) != null);
        return dialog;
    }

    /** A normal tap: the finger rests 150 ms on the view. */
    private static void tap(View view, float x, float y) {
        // Both events share the down time; the up event's time and the real sleep are both 150 ms
        // later, so the pair reads as a short tap.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        try { Thread.sleep(150); } catch (InterruptedException e) { throw new AssertionError(e); }
        view.dispatchTouchEvent(up);
        idle();
    }

    /**
     * Matches entries by their exact toString text and drains the looper so the selection listener
     * runs. An entry not offered ends the test with an AssertionError.
     */
    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /**
     * Opens the substyle picker from the preview's substyle area and presses OK in both the picker
     * and the bar dialog, so the choice reaches the project.
     */
    private static void pickSubstyle(Dialog barDialog, String substyle) {
        BarView preview = barDialog.findViewById(R.id.barViewDialogBarSettings);
        tap(preview, preview.rectSubstyle.centerX(), preview.rectSubstyle.centerY());
        Dialog dialog = ShadowDialog.getLatestDialog();
        select(find(dialog.getWindow().getDecorView(), Spinner.class), substyle);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        click(barDialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void insertBars(Dialog barDialog, String count, boolean before) {
        barDialog.findViewById(R.id.ibtnDialogBarSettingsAdd).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edtDialogInsertBarsBars, count);
        ((RadioButton) dialog.findViewById(before ? R.id.rdbDialogInsertBarsBefore : R.id.rdbDialogInsertBarsAfter)).setChecked(true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // A valid insert closes the bar dialog as well.
        assertFalse(barDialog.isShowing());
    }

    /**
     * Unlike insertBars, no closing is asserted, because the tests also feed this helper ranges
     * that are refused.
     */
    private static void deleteBars(Dialog barDialog, String from, String to) {
        barDialog.findViewById(R.id.ibtnDialogBarSettingsRemove).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edtDialogDeleteBarsFrom, from);
        type(dialog, R.id.edtDialogDeleteBarsTo, to);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    private static void addRepeat(Dialog repeats, String from, String to, String times) {
        click(repeats, AlertDialog.BUTTON_NEUTRAL);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.edtAddRepeatFromBar, from);
        type(add, R.id.edtAddRepeatToBar, to);
        type(add, R.id.edtAddRepeatRepeats, times);
        click(add, AlertDialog.BUTTON_POSITIVE);
        // The add dialog closes only when the range was accepted.
        assertFalse(add.isShowing());
    }

    private static void longTouchRepeat(Dialog repeats, int position, int buttonId) {
        ListView list = find(repeats.getWindow().getDecorView(), ListView.class);
        // Calls the list's long-click listener directly and then presses the wanted button in the
        // dialog that opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        idle();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    private static String repeats(Project project) {
        StringBuilder sb = new StringBuilder();
        for (Project.RepeatSetting r : project.repeatSettings) {
            // Each repeat reads as from-to x times, space separated, for example "1-4x2 5-8x1".
            sb.append(sb.length() > 0 ? " " : "").append(r.from).append('-').append(r.to).append('x').append(r.times);
        }
        return sb.toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog. */
    private static String message() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static boolean shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs without a message are skipped rather than compared.
            if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null
                    && message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    /** The bar's chords, as "root additions bass" separated by " | ". */
    private static String chords(Bar bar) {
        StringBuilder sb = new StringBuilder();
        for (Chord c : bar.chords) {
            // trim removes the spaces left by empty parts, so an empty chord contributes "".
            sb.append(sb.length() > 0 ? " | " : "").append((c.bassTone + " " + c.additions + " " + c.extraBassTone).trim());
        }
        return sb.toString();
    }

    /** The first chord of the bar, e.g. "Am7", or "" when it is empty. */
    private static String name(Bar bar) {
        Chord c = bar.chords.get(0);
        // The parts are joined without spaces: "A", "m7" and "" give "Am7".
        return c.bassTone + c.additions + c.extraBassTone;
    }

    private static int visibleBarViews(MainActivity activity) {
        int count = 0;
        TableLayout table = (TableLayout) activity.projectView.getView();
        // The table must be the one attached under layScrollContent, so a detached grid is never
        // counted.
        assertTrue(table.getParent() == activity.layScrollContent);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Only VISIBLE cells count; grid cells that are hidden are left out.
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) {
                    count++;
                }
            }
        }
        return count;
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static void waitForSoundBank(MainActivity activity) {
        // At most 600 rounds of 100 ms, about 60 s, each draining the looper so the loader's
        // results are delivered.
        for (int i = 0; i < 600 && !activity.soundBankLoader.loadCompleted; i++) {
            idle();
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(activity.soundBankLoader.loadCompleted);
    }

    /** The first view of the type in the tree under root, root included; also used by the other tests. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: root first, then each child's subtree in turn. Returns null
        // when no view of the type exists.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
