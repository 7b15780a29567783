/*
 * Builds and runs the edit dialog for one Bar of a Project. The dialog holds a preview BarView of
 * the bar, a spinner that picks how the bar's length is split into chords, and buttons to insert
 * or delete bars. Tapping a chord, the bar time or the substyle in the preview opens a sub-dialog,
 * and each sub-dialog edits the shared Bar object in place and then redraws the preview. Insert
 * and delete change the Project, rebuild the ProjectView's bar views and also close this dialog.
 * The constructor only creates the dialog, so show() must be called to display it.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class BarSettingsDialog {
    Context context;
    Bar bar;
    /**
     * Preview inside the dialog, as opposed to barViewMain, which is the bar's view in the project
     * grid and is redrawn when the dialog is closed with its positive button.
     */
    BarView barView;
    BarView barViewMain;
    Dialog dialog;
    Spinner splitSpinner;
    /**
     * Replaced whenever the bar time changes, because the compatible splittings depend on the bar
     * time.
     */
    BarSplitAdapter barSplitAdapter;
    ImageButton ibtnAddBars;
    ImageButton ibtnRemoveBars;
    Project project;
    ProjectView projectView;

    public BarSettingsDialog(Bar bar, final BarView barViewMain, Context context, final Project project, final ProjectView projectView) {
        this.context = context;
        this.bar = bar;
        this.project = project;
        this.projectView = projectView;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editBar);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_bar_settings, null);

        splitSpinner = (Spinner) content.findViewById(R.id.spinDialogBarSettings);

        // The splittings offered are the ones the style reports as compatible with this bar under
        // its virtual substyle name.
        ArrayList<Float> splittings = project.style.getCompatibleBarSplittings(bar, bar.getVirtualSubstyleName());
        //Find the currently active split
        barSplitAdapter = new BarSplitAdapter(context, splittings.toArray(new Float[splittings.size()]));
        // Length of one chord as a fraction of a whole note: meter divided by chord count. For
        // example, 4/4 with 4 chords gives 1/4 = 0.25, and 6/8 with 3 chords gives 0.75/3 = 0.25.
        float splitting = (float) bar.barTime.numerator/(float) bar.barTime.denominator/(float) bar.chords.size();

        splitSpinner.setAdapter(barSplitAdapter);
        // The lookup needs an exact float match, so a split the style does not offer falls back to
        // the first entry.
        if (splittings.contains(splitting)) {
            splitSpinner.setSelection(splittings.indexOf(splitting));
        } else {
            splitSpinner.setSelection(0);
        }

        // Changing the split resizes the chord list to fit the bar. The listener reads the barView
        // field, which is assigned further down in this constructor, before any selection event
        // can reach it.
        splitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                int oldChordCount = bar.chords.size();
                // The meter divided by the chosen split, truncated to an int. For example, 4/4
                // with split 1/8 gives 1/0.125 = 8 chords, and 3/4 with split 1/4 gives 3.
                int newChordCount = (int) ((float) bar.barTime.numerator / (float) bar.barTime.denominator / barSplitAdapter.getItem(position));
                int difference = Math.abs(newChordCount-oldChordCount);
                // Empty chords are appended at the end and surplus chords are removed from the
                // end, so the chords at the front keep their values.
                if (newChordCount > oldChordCount) {
                    for (int i = 0; i < difference; i++) {
                        bar.chords.add(new Chord("",""));
                    }
                } else if (newChordCount < oldChordCount) {
                    for (int i = 0; i < difference; i++) {
                        bar.chords.remove(bar.chords.size()-1);
                    }
                }
                barView.preDraw();
                barView.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Add and remove open their own input dialogs. On OK, those dialogs also close this one.
        ibtnAddBars = (ImageButton) content.findViewById(R.id.ibtnDialogBarSettingsAdd);
        ibtnRemoveBars = (ImageButton) content.findViewById(R.id.ibtnDialogBarSettingsRemove);
        ibtnAddBars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInsertBarsDialog();
            }
        });
        ibtnRemoveBars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteBarsDialog();
            }
        });

        // The preview draws the same Bar instance that this dialog edits, so each change to bar
        // shows up after preDraw and invalidate.
        barView = (BarView) content.findViewById(R.id.barViewDialogBarSettings);
        barView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        barView.bar = bar;
        barView.forceBarTime = true;
        barView.forceSubstyleName = true;
        barView.showTourchAreas = true;
        this.barViewMain = barViewMain;
        // Chord, bar-time and substyle taps each open a selector. A tap on the whole bar is
        // ignored.
        barView.setOnBarClickListener(new BarView.OnBarClickListener() {
            @Override
            public void onChordClick(BarView barView, Bar bar, int chord) {
                showChordSelectorDialog(chord);
            }

            @Override
            public void onBarTimeClick(BarView barView, Bar bar) {
                showBarTimeSelectorDialog();
            }

            @Override
            public void onSubstyleClick(BarView barView, Bar bar) {
                showSubstyleSelectorDialog();
            }

            @Override
            public void onWholeClick(BarView barView, Bar bar) {

            }
        });

        builder.setView(content);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Points the grid view at this bar again and redraws it, so edits made in the
                // dialog appear in the project grid.
                barViewMain.bar = bar;
                barViewMain.preDraw();
                barViewMain.invalidate();
                dialog.dismiss();
            }
        });

        // Created here but not shown; show() displays it.
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Asks for a 1-based inclusive range of bars and deletes it from the project, or reports why
     * the range is refused.
     */
    private void showDeleteBarsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.deleteBars);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_delete_bars, null);

        final EditText edtFrom = (EditText) content.findViewById(R.id.edtDialogDeleteBarsFrom);
        final EditText edtTo = (EditText) content.findViewById(R.id.edtDialogDeleteBarsTo);

        builder.setView(content);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields take 1-based bar numbers, and the project uses 0-based positions. A
                // field without a number, such as an empty one, counts as bar 0 and is refused.
                int from = Settings.parseNumber(edtFrom.getText().toString(), 0)-1;
                int to = Settings.parseNumber(edtTo.getText().toString(), 0)-1;
                // Both bars must exist and come in order, so with 8 bars 0 to 2, 5 to 9 and 5 to 4
                // are refused. The range is inclusive. 1 to 8 gives to-from+1 = 8 and is refused
                // too, so at least one bar always remains.
                if (from < 0 || to >= project.bars.size() || from > to) {
                    new MessageDialog(context, R.string.deleteBars, R.string.invalidRepeatRange,
                            MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                } else if ((to-from+1) == project.bars.size()) {
                    // An empty action listener is attached, so closing this message does nothing
                    // further.
                    MessageDialog messageDialog = new MessageDialog(context, R.string.deleteBars, R.string.cannotDeleteAllBars,
                            MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                    messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton selectedButton) {

                        }

                        @Override
                        public void dismissed() {

                        }
                    });
                    messageDialog.show();
                } else {
                    // Requires the dialog's context to be a MainActivity, otherwise the cast
                    // throws. Any running barHighlighter is cancelled before the bar list changes.
                    MainActivity mainActivity = (MainActivity)context;
                    if (mainActivity.barHighlighter != null)
                        mainActivity.barHighlighter.cancel();

                    project.deleteBars(from, to);
                }
                // These steps run after each branch, including the refused ones, so the bar views
                // are rebuilt and laid out again with the current number of views per row.
                dialog.dismiss();
                projectView.initBarViews();
                projectView.reLayoutBarViews(projectView.getViewsPerRow());
                // The settings dialog is closed on every branch, since its bar may have moved or
                // been removed.
                BarSettingsDialog.this.dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a count of bars and inserts them before or after this bar.
     */
    private void showInsertBarsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.insertBars);

        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.dialog_insert_bars, null);

        final EditText edtBars = (EditText) content.findViewById(R.id.edtDialogInsertBarsBars);
        final RadioButton rdbBefore = (RadioButton) content.findViewById(R.id.rdbDialogInsertBarsBefore);
        final RadioButton rdbAfter = (RadioButton) content.findViewById(R.id.rdbDialogInsertBarsAfter);

        builder.setView(content);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int bars;
                try {
                    // Any text that is not an integer, not only an empty field, throws here and
                    // ends with the error message.
                    bars = Integer.parseInt(edtBars.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty field inserts nothing and leaves the playing highlighter alone.
                    new MessageDialog(context, R.string.insertBars, R.string.pleaseEnterAtLeastOneBar,
                            MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                    return;
                }
                // As in the delete dialog, the context must be a MainActivity, and the highlighter
                // is cancelled before the project changes.
                MainActivity mainActivity = (MainActivity)context;
                if (mainActivity.barHighlighter != null)
                    mainActivity.barHighlighter.cancel();

                // With this bar at position 3, After passes index 4 and Before passes 3. Before is
                // also used when neither radio button is checked.
                if (rdbAfter.isChecked()) {
                    project.insertBars(bar.position+1, bars);
                } else {
                    project.insertBars(bar.position, bars);
                }
                // Closes the input dialog, rebuilds and lays out the grid, then closes the
                // settings dialog, because its bar's position may have shifted.
                dialog.dismiss();
                projectView.initBarViews();
                projectView.reLayoutBarViews(projectView.getViewsPerRow());

                BarSettingsDialog.this.dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Lets the user pick a new bar time and applies it to this bar and to the run of following
     * bars that had the same time.
     */
    private void showBarTimeSelectorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.selectTime);
        final Spinner spinner = new Spinner(context);

        // the spinner fires once for the initial selection; that call is skipped
        final boolean[] first = new boolean[] {true};

        // The times offered come from the bar's own substyleName, while the split spinner uses the
        // virtual substyle name.
        ArrayList<Bar.BarTime> barTimes = project.style.getSupportedBarTimes(bar.substyleName);
        List<String> list = new ArrayList<>();
        for (Bar.BarTime time : barTimes)
            list.add(time.toString());
        spinner.setAdapter(new ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, list.toArray(new String[list.size()])));
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(spinner);

        // Matched by string, so the current time is preselected only when its toString appears in
        // the list.
        int selectedItemPosition = list.indexOf(bar.barTime.toString());
        spinner.setSelection(selectedItemPosition);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final Dialog mDialog = builder.create();

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // The chosen string is parsed back into a new Bar.BarTime, which relies on
                // toString and the string constructor producing the same form.
                String item = spinner.getSelectedItem().toString();
                if (!first[0]) {
                    Bar.BarTime previousBarTime = bar.barTime;
                    bar.barTime = new Bar.BarTime(item);
                    //change the chord count if nessesary
                    barView.preDraw();
                    barView.invalidate();
                    // Only the first real change is handled, because the time dialog closes
                    // immediately after it.
                    mDialog.dismiss();
                    int oldChordCount = bar.chords.size();
                    // After a time change the bar gets one chord per numerator beat, and the
                    // earlier split is discarded. For example, 3/4 gives 3 chords and 6/8 gives 6.
                    int newChordCount = bar.barTime.numerator;
                    int difference = Math.abs(newChordCount-oldChordCount);
                    if (newChordCount > oldChordCount) {
                        for (int i = 0; i < difference; i++) {
                            bar.chords.add(new Chord("",""));
                        }
                    } else if (newChordCount < oldChordCount) {
                        for (int i = 0; i < difference; i++) {
                            bar.chords.remove(bar.chords.size()-1);
                        }
                    }
                    barView.preDraw();
                    barView.invalidate();
                    // The split spinner in the settings dialog is refilled for the new time, and
                    // the same matching rule as in the constructor selects the entry.
                    ArrayList<Float> splittings = project.style.getCompatibleBarSplittings(bar, bar.getVirtualSubstyleName());
                    barSplitAdapter = new BarSplitAdapter(context, splittings.toArray(new Float[splittings.size()]));
                    float splitting = (float) bar.barTime.numerator/(float) bar.barTime.denominator/(float) bar.chords.size();

                    splitSpinner.setAdapter(barSplitAdapter);
                    if (splittings.contains(splitting)) {
                        splitSpinner.setSelection(splittings.indexOf(splitting));
                    } else {
                        splitSpinner.setSelection(0);
                    }

                    //Change other views, if they have the same time as this
                    if (!bar.barTime.equals(previousBarTime)) {
                        Bar nextBar = bar.nextBar;
                        while (nextBar != null) {
                            if (nextBar.barTime.equals(previousBarTime)) {
                                // The following bar is given the same BarTime object as this bar,
                                // not a copy.
                                nextBar.barTime = bar.barTime;
                                int otherChordCount = nextBar.chords.size();
                                int newOtherChordCount = bar.barTime.numerator;
                                int differenceOther = Math.abs(newOtherChordCount-otherChordCount);
                                if (newOtherChordCount > otherChordCount) {
                                    for (int i = 0; i < differenceOther; i++) {
                                        nextBar.chords.add(new Chord("",""));
                                    }
                                } else if (newOtherChordCount < otherChordCount) {
                                    for (int i = 0; i < differenceOther; i++) {
                                        nextBar.chords.remove(nextBar.chords.size()-1);
                                    }
                                }
                                // The grid view is looked up by the bar's position, so
                                // projectView.barViews must be indexed in the same order as the
                                // bar positions.
                                projectView.barViews.get(nextBar.position).preDraw();
                                projectView.barViews.get(nextBar.position).invalidate();
                                nextBar = nextBar.nextBar;
                            } else {
                                break;
                            }
                        }
                    }



                } else {
                    // Consumes the selection event fired for the initial selection, so that event
                    // changes nothing.
                    first[0] = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mDialog.show();
    }

    /**
     * Lets the user pick a substyle for this bar or clear its own substyle.
     */
    private void showSubstyleSelectorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.selectSubstyle);

        final Spinner spinner = new Spinner(context);
        spinner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout layout = new FrameLayout(context);
        layout.addView(spinner);
        builder.setView(layout);

        ArrayList<String> list = new ArrayList<>();
        // The delete entry is offered only when the bar has its own substyle name and is not the
        // first bar. It is then at index 0, ahead of the style's substyles.
        if (bar.substyleName.length() > 0 && bar.position > 0)
            list.add(context.getString(R.string.delete));

        list.addAll(project.style.substyles);

        final ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item, list.toArray(new String[list.size()]));
        spinner.setAdapter(arrayAdapter);

        // Preselects the virtual substyle name when it is listed. Otherwise the spinner keeps its
        // default first entry.
        if (list.contains(bar.getVirtualSubstyleName()))
            spinner.setSelection(list.indexOf(bar.getVirtualSubstyleName()));

        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //get the style
                if (spinner.getSelectedItemPosition() == 0 && bar.substyleName.length() > 0 && bar.position > 0) {
                    //delete the style
                    bar.substyleName = "";
                } else {
                    bar.substyleName = (String) arrayAdapter.getItem(spinner.getSelectedItemPosition());
                }
                // Both the preview and the grid view are redrawn here. Other bars are not redrawn.
                barView.preDraw();
                barView.invalidate();
                barViewMain.preDraw();
                barViewMain.invalidate();
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.create().show();
    }

    /**
     * Opens the chord selector for the chord at chordPosition and writes the result into that
     * Chord object in place.
     */
    private void showChordSelectorDialog(final int chordPosition) {
        ChordSelectorDialog chordSelectorDialog = new ChordSelectorDialog(context, bar.chords.get(chordPosition));
        chordSelectorDialog.show();

        // The listener is attached right after show, and the selection arrives later, through a
        // user action.
        chordSelectorDialog.setChordSelectionListener(new ChordSelectorDialog.ChordSelectionListener() {
            @Override
            public void chordSelected(String bassTone, String additions, String extraBassTone) {
                bar.chords.get(chordPosition).bassTone = bassTone;
                bar.chords.get(chordPosition).additions = additions;
                bar.chords.get(chordPosition).extraBassTone = extraBassTone;

                // Only the preview is redrawn here. The grid view is updated when the settings
                // dialog is closed with its positive button.
                barView.preDraw();
            }

            @Override
            public void canceled() {
                //do nothing
            }
        });
    }

    /**
     * Shows each split value as a note image instead of text, in both the closed spinner and its
     * drop-down list.
     */
    class BarSplitAdapter extends ArrayAdapter<Float> {
        Context context;
        Float[] values;

        public BarSplitAdapter(Context context, Float[] values) {
            super(context, R.layout.row_note_split, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the same image row as the drop-down list.
            return getDropDownView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call, and convertView is not reused.
            View row = inflater.inflate(R.layout.row_note_split, null);

            ImageView imgNote = (ImageView) row.findViewById(R.id.imgRowNoteSplit);

            // The image is chosen by exact float comparison. These fractions have power-of-two
            // denominators and are exact in float, so 0.375 matches 3/8 and shows note_4p. A value
            // not listed below keeps the layout's default image.
            Float split = values[position];

            if (split == 1.0f)
                imgNote.setImageResource(R.drawable.note_1);
            if (split == 1.0f/2.0f)
                imgNote.setImageResource(R.drawable.note_2);
            if (split == 1.0f/4.0f)
                imgNote.setImageResource(R.drawable.note_4);
            if (split == 1.0f/16.0f)
                imgNote.setImageResource(R.drawable.note_16);
            if (split == 1.0f/32.0f)
                imgNote.setImageResource(R.drawable.note_32);
            if (split == 3.0f/4.0f)
                imgNote.setImageResource(R.drawable.note_2p);
            if (split == 3.0f/8.0f)
                imgNote.setImageResource(R.drawable.note_4p);
            if (split == 1.0f/8.0f)
                imgNote.setImageResource(R.drawable.note_8);


            return row;
        }

    }
}
