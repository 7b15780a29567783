/*
 * Drives ActivityStyleEditor under Robolectric the way a user would. Each test starts the editor
 * with the needed permissions granted. Actions go through the options menu, list item clicks,
 * long-click context menus and dialog buttons, and the main looper is drained after each step. The
 * helpers rely on ShadowDialog's latest dialog being the one just opened, so every step must
 * finish before the next dialog is read. The tests assert on the editor's in-memory style, its
 * lists and the style files on disk.
 */
package com.garbelio.band2play;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18-23: the style editor, driven through its menu, lists, context menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleEditorTest {
    private ActivityStyleEditor editor;

    @Before
    public void startEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() creates, starts, resumes and shows the activity, so its menu and lists exist
        // before any test step.
        editor = Robolectric.buildActivity(ActivityStyleEditor.class).setup().get();
        idle();
    }

    // Job 18: new style, save, open and delete.
    @Test
    public void newSaveOpenAndDeleteStyle() throws Exception {
        menu(R.id.menu_file_new_style);
        // The new style dialog is the most recently shown dialog after the menu action has been
        // handled.
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtNewStyleName)).setText("My Style");
        ((EditText) d.findViewById(R.id.edtNewStyleDescription)).setText("A test");
        Spinner genres = (Spinner) d.findViewById(R.id.spinNewStyleGenre);
        genres.setSelection(indexOf(genres, "Rock"));
        ((CheckBox) d.findViewById(R.id.chkNewStyleSwing)).setChecked(true);
        ok(d);
        assertEquals("My Style", editor.getTitle().toString());
        // Keeps the file the new style was written to, so the saved content can be reloaded and
        // the file's deletion checked later.
        File file = editor.style.pathToLocalFile;

        // a change (an instrument with the dialog's defaults), then Save
        menu(R.id.menu_style_add);
        ok(latestDialog());
        menu(R.id.menu_file_save_style);
        // Reloads the style from disk, so these asserts check what Save wrote rather than the
        // editor's objects.
        Style saved = new Style(file);
        assertEquals("My Style", saved.name);
        assertEquals("A test", saved.description);
        assertEquals("Rock", saved.genre);
        assertTrue(saved.swing);
        // The add dialog confirmed with its defaults yields one instrument, named Acoustic Grand
        // Piano.
        assertEquals(1, saved.instrumentNotes.size());
        assertEquals("Acoustic Grand Piano", saved.instrumentNotes.get(0).instrument.name);

        openStyle("Jazz 1");
        assertEquals("Jazz 1", editor.getTitle().toString());
        assertEquals("Bass", rowText(editor.lstInstruments, 0));
        assertEquals(3, editor.lstInstruments.getCount());

        menu(R.id.menu_file_open_style);
        d = latestDialog();
        ListView styles = listIn(d);
        // Selecting the style in the open dialog comes before the neutral button, which deletes
        // the selected style once the question that follows is answered.
        click(styles, position(styles, "My Style"));
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        yes();
        assertFalse(file.exists());
        // The open dialog's list no longer contains the deleted style, so position returns -1.
        assertEquals(-1, position(styles, "My Style"));
    }

    // Job 19: the five pages, their hints and the add entry's title, and back again.
    @Test
    public void browsePagesWithHintsAndBack() {
        openStyle("Jazz 1");
        String[] hints = {"Instruments", "Substyles", "Bar styles", "Conditions", "Notes"};
        String[] adds = {"Add instrument", "Add substyle", "Add bar style", "Add condition", "Add note"};
        ListView[] lists = {editor.lstInstruments, editor.lstSubstyles, editor.lstBarstyles, editor.lstConditions};
        // Row picked on each page to reach the next page: instrument 2 (Piano), substyle 0, bar
        // style 0, and condition 0.
        int[] rows = {2, 0, 0, 0}; // Piano, A, 4/4, its one condition
        assertPage(0, hints, adds);
        // "Don't show again" is pressed while the instruments page is showing.
        editor.layMessage.findViewById(R.id.txwInformationViewDontShowAgain).performClick();
        for (int page = 0; page < 4; page++) {
            click(lists[page], rows[page]);
            assertPage(page + 1, hints, adds);
            // The hint message stays visible on the deeper pages even after "don't show again" was
            // pressed on the first page.
            assertEquals(View.VISIBLE, editor.layMessage.findViewById(R.id.txwInformationViewMessage).getVisibility());
            assertNotNull(editor.viewFlipper.getInAnimation());
        }
        assertEquals(2, editor.lstNotes.getCount());
        assertEquals("4 / 1", ((TextView) editor.lstNotes.getChildAt(0).findViewById(R.id.txwRowStyleEditorNoteStartUnit)).getText().toString());
        // The notes view shows a list equal to the tones of Piano's first substyle, bar style and
        // condition.
        assertEquals(editor.style.instrumentNotes.get(2).substyles.get(0).barStyles.get(0).conditions.get(0).tones, editor.notesView.tones);
        // Drawing the notes view into a bitmap of its own size passes if no exception is raised.
        editor.notesView.draw(new Canvas(Bitmap.createBitmap(editor.notesView.getWidth(), editor.notesView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Each back press returns one page, down to the instruments page.
        for (int page = 3; page >= 0; page--) {
            editor.onBackPressed();
            idle();
            assertPage(page, hints, adds);
        }
        // "don't show again" keeps the instruments hint collapsed to its title
        assertEquals(View.GONE, editor.layMessage.findViewById(R.id.txwInformationViewMessage).getVisibility());
        // Back on the first page leaves the editor.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    private void assertPage(int page, String[] hints, String[] adds) {
        assertEquals(page, editor.viewFlipper.getDisplayedChild());
        assertEquals(hints[page], ((TextView) editor.layMessage.findViewById(R.id.txwInformationViewTitle)).getText().toString());
        assertEquals(adds[page], editor.menu.findItem(R.id.menu_style_add).getTitle().toString());
    }

    // Job 20: a new instrument (drums), then one new element on every lower level through the
    // add menu entry and its dialog.
    @Test
    public void addAtEveryLevelThroughAddMenu() {
        openStyle("Jazz 1");
        menu(R.id.menu_style_add);
        AlertDialog d = latestDialog();
        Spinner sounds = (Spinner) d.findViewById(R.id.spinDialogEditInstrumentName);
        // Position 0 is drums, and positions 1 to 128 are the General MIDI programs, so the last
        // one sits at 128.
        assertEquals(129, sounds.getCount()); // drums and the 128 General MIDI programs
        assertEquals("Gunshot", sounds.getItemAtPosition(128));
        sounds.setSelection(0);
        ((EditText) d.findViewById(R.id.edtDialogEditInstrumentVolume)).setText("90");
        ok(d);
        assertEquals(4, editor.lstInstruments.getCount());
        // Selecting the new fourth instrument opens its substyle page, so the next add creates a
        // substyle under it.
        click(editor.lstInstruments, 3);
        Style.InstrumentNotes drums = editor.style.instrumentNotes.get(3);
        assertTrue(drums.instrument.drums);
        // Choosing the drums entry stores midiID 250 and sets the drums flag.
        assertEquals(250, drums.instrument.midiID);

        menu(R.id.menu_style_add);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.actwDialogEditSubstyleName)).setText("Intro");
        ok(d);
        click(editor.lstSubstyles, 0);

        menu(R.id.menu_style_add);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogEditBarstyleID)).setText("intro 3/4");
        ((EditText) d.findViewById(R.id.edtDialogEditBarstyleProbability)).setText("50");
        Spinner times = (Spinner) d.findViewById(R.id.spinDialogEditBarstyleBartime);
        // The bar time is picked by its label, because the spinner's order is not fixed here.
        times.setSelection(indexOf(times, "3/4"));
        ok(d);
        click(editor.lstBarstyles, 0);

        menu(R.id.menu_style_add);
        d = latestDialog();
        ((RadioButton) d.findViewById(R.id.rdbDialogEditConditionNormalCondition)).setChecked(true);
        ((Spinner) d.findViewById(R.id.spinDialogEditConditionsComparator)).setSelection(1);
        ((EditText) d.findViewById(R.id.actwDialogEditConditionsRightSide)).setText(" Maj7 ");
        ok(d);
        menu(R.id.menu_style_add);
        d = latestDialog();
        ((RadioButton) d.findViewById(R.id.rdbDialogEditConditionElseCondition)).setChecked(true);
        ok(d);
        assertEquals("Else", rowText(editor.lstConditions, 1));
        click(editor.lstConditions, 0);

        menu(R.id.menu_style_add);
        d = latestDialog();
        ((Spinner) d.findViewById(R.id.spinDialogStyleEditorEditToneDrumSound)).setSelection(3);
        ((EditText) d.findViewById(R.id.edtDialogStyleEditorEditToneStartPositionUnits)).setText("3");
        ok(d);

        assertEquals("Drums", drums.instrument.name);
        assertEquals(90, drums.instrument.volume);
        Style.InstrumentNotes.Substyle intro = drums.substyles.get(0);
        assertEquals("Intro", intro.name);
        Style.InstrumentNotes.Substyle.BarStyle bar = intro.barStyles.get(0);
        assertEquals("intro 3/4", bar.ID);
        assertEquals(50, bar.probability);
        assertEquals("3/4", bar.barTime.toString());
        Style.InstrumentNotes.Substyle.BarStyle.Condition condition = bar.conditions.get(0);
        // Comparator spinner position 1 maps to NOT_EQUAL.
        assertEquals(Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.NOT_EQUAL, condition.comparator);
        assertEquals("maj7", condition.rightSideValue);
        Style.InstrumentNotes.Substyle.BarStyle.Tone tone = condition.tones.get(0);
        assertEquals(38, tone.drumSounds[0]);
        assertEquals(3, tone.startPos);
        assertEquals(4, tone.startUnit);
        assertEquals(1, editor.lstNotes.getCount());
        // The notes list and the notes view both show the new condition's single tone.
        assertEquals(condition.tones, editor.notesView.tones);
    }

    // Job 20: edit, move and delete through the context menus.
    @Test
    public void editMoveAndDeleteByContextMenu() {
        openStyle("Jazz 1");
        Style.InstrumentNotes piano = editor.style.instrumentNotes.get(2);
        // The tone list is held directly, so the moves and the delete below can be checked on the
        // style's own list.
        List<Style.InstrumentNotes.Substyle.BarStyle.Tone> tones = piano.substyles.get(0).barStyles.get(0).conditions.get(0).tones;
        Style.InstrumentNotes.Substyle.BarStyle.Tone first = tones.get(0), second = tones.get(1);
        click(editor.lstInstruments, 2);
        click(editor.lstSubstyles, 0);
        click(editor.lstBarstyles, 0);
        click(editor.lstConditions, 0);

        // Moving down and then up reorders the style's tone list in place and brings it back to
        // its first order.
        contextMenu(editor.lstNotes, 0, R.string.moveNoteDown);
        assertEquals(Arrays.asList(second, first), tones);
        contextMenu(editor.lstNotes, 1, R.string.moveNoteUp);
        assertEquals(Arrays.asList(first, second), tones);

        contextMenu(editor.lstNotes, 1, R.string.editTone);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogStyleEditorEditToneVolume)).setText("55");
        ok(d);
        // The volume typed in the edit dialog reaches the tone, and the list row shows it with a
        // percent sign.
        assertEquals(55, (int) second.volume);
        assertEquals("55%", ((TextView) editor.lstNotes.getChildAt(1).findViewById(R.id.txwRowStyleEditorNoteVolume)).getText().toString());

        contextMenu(editor.lstNotes, 0, R.string.deleteNote);
        // Deleting asks a question first; only the confirmation removes the tone.
        yes();
        assertEquals(Arrays.asList(second), tones);

        // Four back presses return from the notes page to the instruments page, where the
        // instrument context menu applies.
        for (int i = 0; i < 4; i++)
            editor.onBackPressed();
        idle();
        contextMenu(editor.lstInstruments, 2, R.string.editInstrument);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogEditInstrumentVolume)).setText("64");
        ok(d);
        assertEquals(64, piano.instrument.volume);
        contextMenu(editor.lstInstruments, 0, R.string.deleteInstrument);
        yes();
        // Deleting row 0 (Bass) leaves two instruments, with Drums now first.
        assertEquals(2, editor.style.instrumentNotes.size());
        assertEquals("Drums", rowText(editor.lstInstruments, 0));
    }

    // Job 21: style settings, with the recommended bar times picked in their own dialog.
    @Test
    public void styleSettings() {
        openStyle("Jazz 1");
        menu(R.id.menu_style_settings);
        AlertDialog d = latestDialog();
        // The settings dialog starts filled from the open style.
        assertEquals("Jazz 1", ((EditText) d.findViewById(R.id.edtDialogStyleSettingsName)).getText().toString());
        ((EditText) d.findViewById(R.id.edtDialogStyleSettingsName)).setText("Jazz 2 ");
        ((EditText) d.findViewById(R.id.edtDialogStyleSettingsDescription)).setText("Trio");
        ((EditText) d.findViewById(R.id.edtDialogStyleSettingsTempoRange)).setText("100-200");
        Spinner genres = (Spinner) d.findViewById(R.id.spinDialogStyleSettingsGenre);
        assertEquals("Jazz", genres.getSelectedItem());
        genres.setSelection(indexOf(genres, "Swing"));
        ((CheckBox) d.findViewById(R.id.chkDialogStyleSettingsSwing)).setChecked(false);
        TextView barTimes = (TextView) d.findViewById(R.id.txwDialogStyleSettingsRecommandedTimeSignatures);
        assertEquals("4/4, 3/4", barTimes.getText().toString());

        d.findViewById(R.id.btnDialogStyleSettingsSelectRecommandedTimeSignatures).performClick();
        idle();
        AlertDialog select = latestDialog();
        ListView offered = listIn(select);
        // The selector offers four bar times taken from the substyles, while the style recommends
        // only two of them.
        assertEquals(4, offered.getCount()); // 4/4, 3/4, 2/4, 1/4 of the substyles
        // Only the visible rows are walked; each click toggles a box, so 3/4 is unticked and 2/4
        // is ticked.
        for (int i = 0; i < offered.getChildCount(); i++) {
            CheckBox row = (CheckBox) offered.getChildAt(i).findViewById(R.id.chkRowBarTimeSelector);
            if (row.getText().toString().equals("3/4") || row.getText().toString().equals("2/4"))
                row.performClick();
        }
        ok(select);
        // Confirming the selector rewrites the text in the settings dialog, but the style changes
        // only when that dialog is confirmed.
        assertEquals("4/4, 2/4", barTimes.getText().toString());
        ok(d);

        Style style = editor.style;
        assertEquals("Jazz 2", style.name);
        assertEquals("Trio", style.description);
        assertEquals("100-200", style.tempoRange);
        assertEquals("Swing", style.genre);
        assertFalse(style.swing);
        assertEquals("[4/4, 2/4]", style.recommendedBarTimes.toString());

        // a style with no recommended time signatures keeps none through the selector and OK
        newStyle("Own Style");
        menu(R.id.menu_style_settings);
        d = latestDialog();
        d.findViewById(R.id.btnDialogStyleSettingsSelectRecommandedTimeSignatures).performClick();
        idle();
        ok(latestDialog());
        // With nothing recommended and nothing ticked, the selector leaves an empty text and the
        // style keeps an empty list.
        assertEquals("", ((TextView) d.findViewById(R.id.txwDialogStyleSettingsRecommandedTimeSignatures)).getText().toString());
        ok(d);
        assertTrue(editor.style.recommendedBarTimes.isEmpty());
    }

    // Job 22: publishing hands the style file to a share chooser; stock styles are refused.
    @Test
    public void publishOwnStyleButNotStockStyle() {
        openStyle("Jazz 1");
        menu(R.id.menu_style_editor_publish);
        // Publishing a stock style only shows a refusal message and starts no activity.
        assertEquals(editor.getString(R.string.noStockStylePublish), shadowOf(latestDialog()).getMessage().toString());
        assertNull(shadowOf(editor).getNextStartedActivity());

        newStyle("Own Style");
        menu(R.id.menu_style_editor_publish);
        // An own style shows a dialog first; only its OK starts the share chooser.
        ok(latestDialog());
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the style's local file as a file Uri.
        assertEquals(Uri.fromFile(editor.style.pathToLocalFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Job 23: back to the project editor after the question.
    @Test
    public void backToProjectEditor() {
        menu(R.id.menu_open_project_editor);
        // Confirming the question opens MainActivity and finishes the editor.
        yes();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    // File actions wait for write permission and go on once it is granted; a refusal is told.
    // A short style name is refused and nothing is created; so are short padded names in the style
    // settings and substyle dialogs.
    @Test
    public void newStyleWaitsForPermissionAndRefusesShortName() {
        // Write permission is withdrawn, so the new style action must ask for it before going on.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(R.id.menu_file_new_style);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(editor).getLastRequestedPermission().requestedPermissions));
        // The permission result is delivered by hand; a denial shows the noWritePermission
        // message.
        editor.onRequestPermissionsResult(editor.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(editor.getString(R.string.noWritePermission), shadowOf(latestDialog()).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant for the same request id resumes the pending action, which opens the new style
        // dialog.
        editor.onRequestPermissionsResult(editor.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtNewStyleName)).setText(" Rock ");
        ok(d);
        assertEquals(editor.getString(R.string.invalidStyleName), shadowOf(latestDialog()).getMessage().toString());
        assertTrue(d.isShowing());
        assertNull(editor.style);
        assertEquals(0, Settings.localStylesDir.list().length);

        ((EditText) d.findViewById(R.id.edtNewStyleName)).setText("Rock 1");
        ok(d);
        menu(R.id.menu_style_settings);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogStyleSettingsName)).setText("  ab ");
        assertRefused(d, R.string.invalidStyleName);
        assertEquals("Rock 1", editor.style.name);
        // An instrument is added and selected first, because substyles are added under the
        // selected instrument.
        menu(R.id.menu_style_add);
        ok(latestDialog());
        click(editor.lstInstruments, 0);
        menu(R.id.menu_style_add);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.actwDialogEditSubstyleName)).setText(" ab ");
        assertRefused(d, R.string.invalidSubstyle);
        // The refused substyle was not added.
        assertEquals(0, editor.style.instrumentNotes.get(0).substyles.size());
    }

    // The edit dialogs refuse out-of-range and unreadable values with their message and change
    // nothing.
    @Test
    public void editDialogsRefuseInvalidValues() {
        openStyle("Jazz 1");
        menu(R.id.menu_style_add);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogEditInstrumentVolume)).setText("128");
        // Both 128 and a number beyond int range are refused with invalidVolume2, and the
        // instrument count stays at 3.
        assertRefused(d, R.string.invalidVolume2);
        ((EditText) d.findViewById(R.id.edtDialogEditInstrumentVolume)).setText("99999999999");
        assertRefused(d, R.string.invalidVolume2);
        assertEquals(3, editor.style.instrumentNotes.size());

        click(editor.lstInstruments, 2);
        click(editor.lstSubstyles, 0);
        contextMenu(editor.lstBarstyles, 0, R.string.editBarstyle);
        d = latestDialog();
        ((EditText) d.findViewById(R.id.edtDialogEditBarstyleProbability)).setText("0");
        // Probability 0 and an overflowing number are both refused, and the stored probability
        // stays at 100.
        assertRefused(d, R.string.invalidProbability);
        ((EditText) d.findViewById(R.id.edtDialogEditBarstyleProbability)).setText("99999999999");
        assertRefused(d, R.string.invalidProbability);
        assertEquals(100, editor.style.instrumentNotes.get(2).substyles.get(0).barStyles.get(0).probability);

        click(editor.lstBarstyles, 1); // 3/4
        click(editor.lstConditions, 0);
        // Held before editing, so the unchanged start position can be checked after the refusals.
        Style.InstrumentNotes.Substyle.BarStyle.Tone tone = editor.style.instrumentNotes.get(2).substyles.get(0).barStyles.get(1).conditions.get(0).tones.get(0);
        click(editor.lstNotes, 0);
        d = latestDialog();
        EditText start = (EditText) d.findViewById(R.id.edtDialogStyleEditorEditToneStartPositionUnits);
        start.setText("4"); // a quarter from beat 4 overruns a 3/4 bar
        ((EditText) d.findViewById(R.id.edtDialogStyleEditorEditToneDurationUnits)).setText("1");
        ((Spinner) d.findViewById(R.id.spinDialogStyleEditorEditToneDurationUnit)).setSelection(2);
        ((Spinner) d.findViewById(R.id.spinDialogStyleEditorEditToneStartPositionUnit)).setSelection(2);
        assertRefused(d, R.string.invalidToneDuration);
        // With a valid start of 3, the next refusal comes from the volume of 101.
        start.setText("3");
        ((EditText) d.findViewById(R.id.edtDialogStyleEditorEditToneVolume)).setText("101");
        assertRefused(d, R.string.invalidVolume);
        // Refused edits leave the tone's start position at 1.
        assertEquals(1, tone.startPos);
    }

    // A style that can't be written is reported; the open style is neither replaced nor lost.
    @Test
    public void failedSavesAreTold() throws Exception {
        File dir = Settings.localStylesDir;
        // Replacing the styles folder with a plain file makes creating the new style fail with
        // errorSavingStyle, while the dialog stays open.
        assertTrue(dir.delete() && dir.createNewFile()); // the styles folder is a file now
        menu(R.id.menu_file_new_style);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtNewStyleName)).setText("My Style");
        assertRefused(d, R.string.errorSavingStyle);
        // Restoring the folder lets the same still-open dialog succeed on OK.
        assertTrue(dir.delete() && dir.mkdir());
        ok(d);
        Style style = editor.style;
        File file = style.pathToLocalFile;
        // A non-empty folder now sits at the style's file path, so writing the style fails.
        assertTrue(file.delete() && new File(file, "x").mkdirs()); // the style file is a folder now

        menu(R.id.menu_file_save_style);
        assertTold(R.string.errorSavingStyle);
        // Starting another style also reports the save error, and the editor keeps the same style
        // object.
        newStyle("Other Style");
        assertTold(R.string.errorSavingStyle);
        assertSame(style, editor.style);
        openStyle("Jazz 1");
        // Opening a stock style after the failed save shows errorOpeningStyle and still keeps the
        // open style.
        assertTold(R.string.errorOpeningStyle);
        assertSame(style, editor.style);
    }

    /**
     * Presses OK, expects a message dialog with the given text, dismisses it, and checks that the
     * refused dialog is still showing underneath.
     */
    private static void assertRefused(AlertDialog d, int message) {
        ok(d);
        assertTold(message);
        assertTrue(d.isShowing());
    }

    private static void assertTold(int message) {
        // The message dialog must be the latest one and showing; dismissing it makes the dialog
        // below the latest one again for the next step.
        assertTrue(latestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().dismiss();
    }

    // helpers

    private void contextMenu(ListView list, int position, int title) {
        // Child views are indexed from the first visible row, so the list position is shifted by
        // getFirstVisiblePosition; the long click must be handled for the assert to pass.
        assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
        idle();
        AlertDialog menu = latestDialog();
        ListView items = menu.getListView();
        // The context menu shows as a dialog list, and entries are matched by their text against
        // the string resource.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(editor.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        // Fails when no entry has the wanted title, rather than going on with no action taken.
        throw new AssertionError("no context menu entry " + editor.getString(title));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        // performIdentifierAction returns false when no item with the id is handled, which fails
        // the assert.
        assertTrue(editor.menu.performIdentifierAction(id, 0));
        idle();
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the latest dialog is an AlertDialog; any other dialog type throws a
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void yes() {
        ok(latestDialog());
    }

    private static void click(ListView list, int position) {
        // Uses the same visible-row offset as contextMenu and passes the adapter's item id along
        // with the click.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    private void newStyle(String name) {
        menu(R.id.menu_file_new_style);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.edtNewStyleName)).setText(name);
        ok(d);
    }

    private void openStyle(String name) {
        menu(R.id.menu_file_open_style);
        AlertDialog d = latestDialog();
        ListView styles = listIn(d);
        // Selects the style in the open dialog's list, then confirms with OK.
        click(styles, position(styles, name));
        ok(d);
    }

    private static int position(ListView styles, String name) {
        for (int i = 0; i < styles.getCount(); i++)
            if (((Style) styles.getItemAtPosition(i)).name.equals(name))
                return i;
        // -1 means no style in the list has this name; some tests assert on it and others pass it
        // straight to click.
        return -1;
    }

    private static ListView listIn(Dialog d) {
        // Uses the ListView that ProjectDialogsTest.find returns for the dialog's decor view.
        return ProjectDialogsTest.find(d.getWindow().getDecorView(), ListView.class);
    }

    private static String rowText(ListView list, int position) {
        // Reads the TextView that ProjectDialogsTest.find returns for the row at this child index.
        return ProjectDialogsTest.find(list.getChildAt(position), TextView.class).getText().toString();
    }

    private static int indexOf(Spinner spinner, String item) {
        // Matches by the item's toString text and returns -1 when nothing matches.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item))
                return i;
        return -1;
    }
}
