/*
 * Robolectric tests drive MainActivity through its options menu and AlertDialogs, then check the
 * window title, the project views and the project files on disk. Each test begins with start(),
 * which grants permissions, builds the activity and polls until the sound bank loader reports
 * completion. After every menu action or button click, idle() advances the main looper by 100 ms
 * so posted work runs and any new dialog appears. The helpers always read the newest dialog
 * through ShadowAlertDialog right after the action that opens it. Saved results are checked by
 * re-reading the file with new Project(file, activity) rather than trusting in-memory state.
 */
package com.garbelio.band2play;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1, 2, 3, 4, 6, 7 and 16 (JOBS.md): start, new project, open/delete, save, change style,
 * transpose and opening the style editor, each driven through MainActivity's menu and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /** Job 1: assets copied out, sound bank loaded, open project restored after recreation. */
    @Test
    public void startCopiesAssetsLoadsBankAndRestoresProject() throws Exception {
        // The controller is kept rather than just the activity, so the test can call recreate on
        // it later.
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Both files must exist right after start, which shows the copying happened during setup
        // and not on first use.
        assertTrue(new File(Settings.remoteStylesDir, "aipsjd.b2pstyle").isFile());
        assertTrue(new File(Settings.projectsDir, "Sample.b2p").isFile());
        assertNotNull(activity.soundBankLoader.getSoundbank());

        openProject(activity, "Sample");
        // recreate destroys the activity and builds a new instance, so the checks below only pass
        // if the title, project file and view survive that cycle.
        controller.recreate();
        idle();
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals("Sample", recreated.getTitle().toString());
        assertEquals(new File(Settings.projectsDir, "Sample.b2p"), recreated.project.projectFile);
        // The project view being the first child of the scroll content shows the restored project
        // is actually on screen, not just loaded.
        assertSame(recreated.projectView.getView(), recreated.layScrollContent.getChildAt(0));
        assertTrue(recreated.menuMain.findItem(R.id.menu_project).isEnabled());
        // Polls the recreated instance's own soundBankLoader and fails if it does not report
        // completion within the wait.
        waitForBank(recreated);
    }

    /** Job 2: the four wizard pages create, save and show the project. */
    @Test
    public void newProjectWizardCreatesProject() throws Exception {
        MainActivity activity = start().get();
        menu(activity, R.id.menu_file_new_project);
        AlertDialog wizard = latestDialog();
        // Leaves the wizard on page 2, the settings page, with Jazz 1 as the style.
        wizardToSettings(wizard, "My Song");
        ((EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsBars)).setText("12");
        ((EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsTempo)).setText("140");
        ((EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsArtist)).setText("Band");
        ((EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsAuthor)).setText("Me");
        // Uses the select helper from ProjectDialogsTest to pick the spinner item labelled 3/4.
        ProjectDialogsTest.select((Spinner) wizard.findViewById(R.id.spinDialogNewProjectPageSettingsTimeSignature), "3/4");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        // Page 3 is the last page, so the next positive press acts as Finish.
        assertEquals(3, flipper(wizard).getDisplayedChild());
        click(wizard, AlertDialog.BUTTON_POSITIVE); // Finish
        assertFalse(wizard.isShowing());

        assertEquals("My Song", activity.getTitle().toString());
        assertEquals(12, activity.projectView.barViews.size());
        assertTrue(activity.menuMain.findItem(R.id.menu_project).isEnabled());
        // Reading the file back proves the wizard wrote these values to disk, not only to the open
        // project.
        Project saved = new Project(new File(Settings.projectsDir, "My Song.b2p"), activity);
        assertEquals(12, saved.bars.size());
        // Index 11 is the last of the 12 bars, so the chosen time signature reaches the end of the
        // project.
        assertEquals("3/4", saved.bars.get(11).barTime.toString());
        assertEquals(140, saved.tempo);
        assertEquals("Band", saved.artist);
        assertEquals("Me", saved.author);
        assertEquals("Jazz 1", saved.style.name);
        // The first bar gets substyle A from the chosen Jazz 1 style.
        assertEquals("A", saved.bars.get(0).substyleName);
    }

    /**
     * Job 2 rules: bad or existing names, no style, 0 bars and tempo outside 20..500 are refused
     * with their messages and the wizard stays on its page; tempo 500 passes.
     */
    @Test
    public void newProjectWizardRefusesBadInput() throws Exception {
        MainActivity activity = start().get();
        menu(activity, R.id.menu_file_new_project);
        AlertDialog wizard = latestDialog();
        EditText name = (EditText) wizard.findViewById(R.id.edtDialogNewProjectPageProjectNameProjectName);

        // A name containing a slash is refused: a message dialog appears and the flipper stays on
        // page 0.
        name.setText("a/b");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.invalidProjectName), message(latestDialog()));
        assertEquals(0, flipper(wizard).getDisplayedChild());

        // Sample already exists, so a question dialog appears instead of advancing.
        name.setText("Sample");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        AlertDialog question = latestDialog();
        assertEquals(activity.getString(R.string.projectExists), message(question));
        // Declining the question keeps the wizard on the name page.
        click(question, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, flipper(wizard).getDisplayedChild());
        // The existing Sample file still has more than one bar, so declining did not overwrite it.
        assertTrue(new Project(new File(Settings.projectsDir, "Sample.b2p"), activity).bars.size() > 1);

        name.setText("Rules");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        // This second positive press is on the style page, where no style has been chosen yet.
        click(wizard, AlertDialog.BUTTON_POSITIVE); // no style chosen yet
        assertEquals(activity.getString(R.string.pleaseSelectStyle2), message(latestDialog()));
        assertEquals(1, flipper(wizard).getDisplayedChild());
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(wizard.findViewById(R.id.btnDialogNewProjectPageStyleSelectStyle).performClick());
        idle();
        // chooseStyle reads the newest dialog, which is the style picker the button just opened.
        chooseStyle(latestDialog(), "Jazz", "Jazz 1");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, flipper(wizard).getDisplayedChild());
        EditText bars = (EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsBars);
        EditText tempo = (EditText) wizard.findViewById(R.id.edtDialogNewProjectPageSettingsTempo);
        // Each row holds bars, tempo and the expected message. An empty bar count gets the same
        // message as 0, and an empty tempo gets the same message as 19 or 501.
        String[][] refused = {{"0", "120", activity.getString(R.string.pleaseEnterAtLeastOneBar)},
                {"", "120", activity.getString(R.string.pleaseEnterAtLeastOneBar)},
                {"8", "", activity.getString(R.string.invalidTempoRange)},
                {"8", "19", activity.getString(R.string.invalidTempoRange)},
                {"8", "501", activity.getString(R.string.invalidTempoRange)}};
        for (String[] input : refused) {
            bars.setText(input[0]);
            tempo.setText(input[1]);
            click(wizard, AlertDialog.BUTTON_POSITIVE);
            // The first argument labels the failing row, for example "0 bars, tempo 120".
            assertEquals(input[0] + " bars, tempo " + input[1], input[2], message(latestDialog()));
            assertEquals(2, flipper(wizard).getDisplayedChild());
        }
        // The project file already exists at this point and still holds tempo 120, so none of the
        // refused values reached it.
        assertEquals(120, new Project(new File(Settings.projectsDir, "Rules.b2p"), activity).tempo);
        // 500 is the top of the allowed range and is accepted, moving the wizard on to page 3.
        tempo.setText("500");
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, flipper(wizard).getDisplayedChild());
    }

    /** Job 2: the wizard reports canceled() once for Cancel on the first page, and not after Finish. */
    @Test
    public void newProjectWizardReportsCancelOnlyWhenCancelled() throws Exception {
        MainActivity activity = start().get();
        // Collects listener events in order across both rounds, so both the count and the order of
        // callbacks are checked.
        final ArrayList<String> calls = new ArrayList<>();
        // Round 0 cancels on the first page; round 1 goes through to Finish.
        for (int finish = 0; finish < 2; finish++) {
            NewProjectDialog dialog = new NewProjectDialog(activity);
            dialog.setOnNewProjectDialogListener(new NewProjectDialog.OnNewProjectDialogListener() {
                public void projectCreated(Project project) { calls.add("created"); }
                public void canceled() { calls.add("canceled"); }
            });
            dialog.show();
            idle();
            AlertDialog wizard = latestDialog();
            if (finish == 0) {
                click(wizard, AlertDialog.BUTTON_NEGATIVE);
            } else {
                wizardToSettings(wizard, "Listened");
                click(wizard, AlertDialog.BUTTON_POSITIVE);
                click(wizard, AlertDialog.BUTTON_POSITIVE); // Finish
            }
            assertFalse(wizard.isShowing());
        }
        // Exactly one canceled from round 0 and one created from round 1 means Finish never
        // reported canceled.
        assertEquals("[canceled, created]", calls.toString());
    }

    /** Job 3: the open dialog lists the sample, opens it onto the screen and deletes a file. */
    @Test
    public void openProjectShowsItAndDeleteRemovesFile() throws Exception {
        MainActivity activity = start().get();
        openProject(activity, "Sample");
        assertEquals("Sample", activity.getTitle().toString());
        // There is one BarView per bar of the opened project.
        assertEquals(activity.project.bars.size(), activity.projectView.barViews.size());
        assertSame(activity.projectView.getView(), activity.layScrollContent.getChildAt(0));
        BarView first = activity.projectView.barViews.get(0);
        assertSame(activity.project.bars.get(0), first.bar);
        // The root and the chord type are checked as separate entries in the bar's draw texts, for
        // example "C" and "maj7".
        assertTrue(first.drawTexts.contains("C"));
        assertTrue(first.drawTexts.contains("maj7"));

        File sample = new File(Settings.projectsDir, "Sample.b2p");
        menu(activity, R.id.menu_file_open_project);
        AlertDialog dialog = latestDialog();
        // pickRow returns the list so the row count can be compared before and after the delete.
        ListView list = pickRow(dialog, "Sample");
        int rows = list.getAdapter().getCount();
        // The neutral button deletes the selected project after a confirmation question.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        AlertDialog question = latestDialog();
        assertEquals(activity.getString(R.string.sureDeleteProject), message(question));
        click(question, AlertDialog.BUTTON_POSITIVE);
        assertFalse(sample.exists());
        // The list loses exactly one row and the open dialog stays showing, so the user can go on
        // choosing.
        assertEquals(rows - 1, list.getAdapter().getCount());
        assertTrue(dialog.isShowing());
    }

    /** Job 4: the save menu item writes the change, and the file reopens with it; a failed save is told. */
    @Test
    public void saveWritesProject() throws Exception {
        MainActivity activity = start().get();
        openProject(activity, "Sample");
        // These edits are made only in memory; the save menu item below must write them out.
        activity.project.tempo = 97;
        // Chord("Eb", "m7") is expected to read back as "Ebm7".
        activity.project.bars.get(1).chords.set(2, new Chord("Eb", "m7"));
        menu(activity, R.id.menu_file_save_project);
        Project reopened = new Project(new File(Settings.projectsDir, "Sample.b2p"), activity);
        assertEquals(97, reopened.tempo);
        assertEquals("Ebm7", reopened.bars.get(1).chords.get(2).toString());

        // Points the file into a subdirectory this test never creates, so the write fails and the
        // failure message must appear.
        activity.project.projectFile = new File(Settings.projectsDir, "missing/Sample.b2p");
        menu(activity, R.id.menu_file_save_project);
        assertEquals(activity.getString(R.string.projectNotSaved), message(latestDialog()));
    }

    /**
     * Job 6: genre then style in StyleSelectDialog switches the style. The new style knows no
     * substyle A and no 4/4, so bars take its first substyle and 3/4 (chords trimmed), and every
     * changed bar's view is redrawn with the new style.
     */
    @Test
    public void changeStyleSwitchesProjectStyle() throws Exception {
        MainActivity activity = start().get();
        // Builds a second style from the copied asset file and gives it its own id, name and
        // genre.
        Style waltz = new Style(new File(Settings.remoteStylesDir, "aipsjd.b2pstyle"));
        waltz.id = "waltz1";
        waltz.name = "Waltz 1";
        waltz.genre = "Waltz";
        for (Style.InstrumentNotes notes : waltz.instrumentNotes) {
            for (Style.InstrumentNotes.Substyle substyle : notes.substyles) {
                // Renaming A to Verse leaves the style without an A substyle while B and any
                // others keep their names.
                substyle.name = substyle.name.equals("A") ? "Verse" : substyle.name;
                // Removing every 4/4 bar style leaves 3/4 as the only time the bars can take.
                substyle.barStyles.removeIf(b -> b.barTime.toString().equals("4/4"));
            }
        }
        waltz.pathToLocalFile = new File(Settings.localStylesDir, "waltz1.b2pstyle");
        // Saving under localStylesDir is what lets the style picker list Waltz 1 under the Waltz
        // genre.
        waltz.save();

        openProject(activity, "Sample");
        menu(activity, R.id.menu_project_project_change_style);
        chooseStyle(latestDialog(), "Waltz", "Waltz 1");
        Project project = activity.project;
        assertEquals("Waltz 1", project.style.name);
        assertEquals("waltz1", project.styleID);
        assertEquals("Verse", project.bars.get(0).substyleName);
        // Bar 4 keeps substyle B because the new style still has B; only bars on A fall back to
        // the first substyle.
        assertEquals("B", project.bars.get(4).substyleName);
        // Trimmed to three beats, for example "[Em7, , A7]" with an empty middle beat.
        assertEquals("[Em7, , A7]", project.bars.get(4).chords.toString());
        for (BarView view : activity.projectView.barViews) {
            assertEquals("3/4", view.bar.barTime.toString());
            assertSame(project.style, view.bar.style);
            // Copies the current texts, then preDraw recomputes them; if they were equal, the view
            // had already been redrawn with the new style.
            ArrayList<String> shown = new ArrayList<>(view.drawTexts);
            view.preDraw();
            assertEquals("bar " + (view.bar.position + 1) + " not redrawn", view.drawTexts, shown);
        }

        menu(activity, R.id.menu_file_save_project);
        Project reopened = new Project(new File(Settings.projectsDir, "Sample.b2p"), activity);
        assertEquals("Waltz 1", reopened.style.name);
        // Bar 7 reading back as 3/4 shows the time change was saved, not only shown.
        assertEquals("3/4", reopened.bars.get(7).barTime.toString());
    }

    /** Job 7: C, F, G7/B in C moved to D, redrawn, kept by save and open; cancel changes nothing. */
    @Test
    public void transposeMovesEveryChord() throws Exception {
        MainActivity activity = start().get();
        openProject(activity, "Sample");
        Project project = activity.project;
        // Known chords are placed first so the expected transposed names can be stated exactly.
        project.bars.get(0).chords.set(0, new Chord("C"));
        project.bars.get(1).chords.set(0, new Chord("F"));
        project.bars.get(1).chords.set(2, new Chord("G7/B"));

        menu(activity, R.id.menu_project_project_transpose);
        AlertDialog dialog = latestDialog();
        Spinner key = (Spinner) dialog.findViewById(R.id.spinDialogTransposeKey);
        // The key spinner starts on C because this project has not been transposed yet.
        assertEquals("C", key.getSelectedItem());
        ProjectDialogsTest.select(key, "D");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("D", project.bars.get(0).chords.get(0).toString());
        assertEquals("G", project.bars.get(1).chords.get(0).toString());
        assertEquals("A7/C#", project.bars.get(1).chords.get(2).toString());
        // C to D is 2 semitones. Both the root and the bass move, so G7/B becomes A7/C# (G to A, B
        // to C#).
        assertEquals(2, project.transpose);
        BarView second = activity.projectView.barViews.get(1);
        assertTrue(second.drawTexts.contains("G"));
        // The bass is drawn as its own text such as "/C#", and the old "/B" must be gone.
        assertTrue(second.drawTexts.contains("/C#"));
        assertFalse(second.drawTexts.contains("/B"));

        menu(activity, R.id.menu_file_save_project);
        // Reopening reads the saved file, so the transpose value and the chords must come from
        // disk.
        openProject(activity, "Sample");
        project = activity.project;
        assertEquals(2, project.transpose);
        assertEquals("D", project.bars.get(0).chords.get(0).toString());
        assertEquals("A7/C#", project.bars.get(1).chords.get(2).toString());

        menu(activity, R.id.menu_project_project_transpose);
        dialog = latestDialog();
        key = (Spinner) dialog.findViewById(R.id.spinDialogTransposeKey);
        // With transpose 2 stored, the spinner now starts on D rather than C.
        assertEquals("D", key.getSelectedItem());
        ProjectDialogsTest.select(key, "Eb");
        // Cancelling after choosing Eb must leave the transpose value and every chord as they
        // were.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, project.transpose);
        assertEquals("G", project.bars.get(1).chords.get(0).toString());
        assertEquals("A7/C#", project.bars.get(1).chords.get(2).toString());
    }

    /** Job 16: Cancel stays; after YES the project is saved, the style editor starts and this screen closes. */
    @Test
    public void openStyleEditorSavesAndSwitches() throws Exception {
        MainActivity activity = start().get();
        openProject(activity, "Sample");
        // An unsaved change, used below to prove that switching to the style editor saves first.
        activity.project.tempo = 133;
        menu(activity, R.id.menu_open_style_editor);
        // Declining the question must neither start another activity nor finish this one.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        menu(activity, R.id.menu_open_style_editor);
        AlertDialog question = latestDialog();
        assertEquals(activity.getString(R.string.openStyleEditorInfo), message(question));
        click(question, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivity takes the intent the activity started once the question was
        // accepted.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityStyleEditor.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Tempo 133 in the file proves the project was saved before this screen closed.
        assertEquals(133, new Project(new File(Settings.projectsDir, "Sample.b2p"), activity).tempo);
    }

    // ---- helpers ----

    /** Starts MainActivity as a user who granted the permissions; waits for the bank loader thread. */
    private static ActivityController<MainActivity> start() throws InterruptedException {
        // Permissions are granted before setup so the activity already has them when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // setup moves the activity through create, start and resume so the menu and views exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForBank(controller.get());
        return controller;
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 100 ms of shadow time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitForBank(MainActivity activity) throws InterruptedException {
        // The loader works off the main thread, so each round sleeps 100 ms of real time and idles
        // the looper for its posted work, giving up after 600 rounds, about a minute.
        for (int i = 0; i < 600 && !activity.soundBankLoader.loadCompleted; i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        // Fails with a clear message if the wait ran out.
        assertTrue("sound bank not loaded", activity.soundBankLoader.loadCompleted);
    }

    /** Runs a menu item through the inflated options menu, as a tap does. */
    private static void menu(MainActivity activity, int id) {
        // A disabled item fails the test here instead of being run.
        assertTrue(activity.menuMain.findItem(id).isEnabled());
        // performIdentifierAction returns true when an item with this id was found and handled.
        assertTrue(activity.menuMain.performIdentifierAction(id, 0));
        idle();
    }

    private static AlertDialog latestDialog() {
        // Robolectric keeps track of the most recent AlertDialog, so this must be called right
        // after the action that opens the wanted dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        // Fails if the button has no click listener; idle lets any dialog opened by the click
        // appear.
        assertTrue(dialog.getButton(which).performClick());
        idle();
    }

    private static String message(AlertDialog dialog) {
        // Reads the message text through the dialog's shadow, for comparison with string
        // resources.
        return shadowOf(dialog).getMessage().toString();
    }

    private static ViewFlipper flipper(AlertDialog wizard) {
        // The name field sits on the wizard's first page, so its nearest ViewFlipper ancestor is
        // the wizard's page flipper, and its displayed child is the current page index.
        View v = wizard.findViewById(R.id.edtDialogNewProjectPageProjectNameProjectName);
        while (!(v instanceof ViewFlipper)) {
            v = (View) v.getParent();
        }
        return (ViewFlipper) v;
    }

    /** Name page, then the style page with Jazz 1 chosen, ending on the settings page. */
    private static void wizardToSettings(AlertDialog wizard, String name) {
        ((EditText) wizard.findViewById(R.id.edtDialogNewProjectPageProjectNameProjectName)).setText(name);
        // Moves from the name page to the style page.
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, flipper(wizard).getDisplayedChild());
        // The select button opens the style picker, which chooseStyle then reads as the latest
        // dialog.
        assertTrue(wizard.findViewById(R.id.btnDialogNewProjectPageStyleSelectStyle).performClick());
        idle();
        chooseStyle(latestDialog(), "Jazz", "Jazz 1");
        // With a style chosen, the positive press moves on to the settings page.
        click(wizard, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, flipper(wizard).getDisplayedChild());
    }

    /** Picks the genre, then the style, in StyleSelectDialog and presses OK. */
    private static void chooseStyle(AlertDialog dialog, String genre, String styleName) {
        // The genre is set first, and the style spinner is searched only after that.
        ProjectDialogsTest.select((Spinner) dialog.findViewById(R.id.spinDialogSelectStyleGenre), genre);
        Spinner styles = (Spinner) dialog.findViewById(R.id.spinDialogSelectStyleStyle);
        // Selects each matching entry; if several share the name, the last one is kept.
        for (int i = 0; i < styles.getCount(); i++) {
            if (((Style) styles.getItemAtPosition(i)).name.equals(styleName)) {
                styles.setSelection(i);
                idle();
            }
        }
        // Fails if no style with that name was listed under the genre.
        assertEquals(styleName, ((Style) styles.getSelectedItem()).name);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Opens the named project with the open dialog. */
    private static void openProject(MainActivity activity, String name) {
        // The open dialog is the newest dialog right after the menu action.
        menu(activity, R.id.menu_file_open_project);
        AlertDialog dialog = latestDialog();
        pickRow(dialog, name);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The activity's project name matching shows the chosen file was opened.
        assertEquals(name, activity.project.name);
    }

    /** Taps the row showing the name in the open dialog's list. */
    private static ListView pickRow(AlertDialog dialog, String name) {
        // The list is found by searching the dialog's whole view tree.
        ListView list = findList(dialog.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view for each position to read the name it shows.
            View row = list.getAdapter().getView(i, null, list);
            String shown = ((android.widget.TextView) row.findViewById(R.id.txwRowProjectName)).getText().toString();
            if (shown.equals(name)) {
                // Passes the position as the item id as well, then returns at the first matching
                // row.
                list.performItemClick(row, i, i);
                return list;
            }
        }
        // Reached only when no row shows the name.
        throw new AssertionError(name + " not listed");
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView in child order, or null when the
        // subtree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Stops at the first child subtree that holds a ListView.
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // A leaf view that is not a ListView ends this branch of the search.
        return null;
    }
}
