/*
 * Shows a project's list of repeat ranges (from bar, to bar, times) in an alert dialog and lets
 * the user add, delete and reorder them. The constructor builds the view by hand: a hint, a header
 * row and a list whose adapter reads the very list object the project holds, so every add, delete
 * or move changes the project at once. After each change a new adapter is set on the list to
 * redraw the rows. The neutral button opens the nested AddRepeatDialog, which checks the numbers
 * against the project's bar count and hands back a filled setting. A long touch on a row opens a
 * small dialog to delete it or move it one place. Pressing Close reports the list through
 * OnRepeatSelected, so a listener must be set before the dialog is shown.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RepeatSettingsDialog {
    /**
     * The same list object as project.repeatSettings, assigned and not copied, so each edit made
     * in this dialog is already in the project before Close is pressed.
     */
    ArrayList<Project.RepeatSetting> repeatSettings;
    Context context;
    AlertDialog alertDialog;
    /**
     * Called from the Close button handler with the edited list; set through setOnRepeatSelected
     * before show().
     */
    OnRepeatSelected onRepeatSelected;
    ListView lstRepeats;
    /**
     * Replaced by a new adapter over the same list after every add, delete or move, and the new
     * one is set on lstRepeats.
     */
    RepeatsListAdapter repeatsListAdapter;

    public void setOnRepeatSelected(OnRepeatSelected onRepeatSelected) {
        this.onRepeatSelected = onRepeatSelected;
    }

    /**
     * repeatSelected receives the same list the project holds, so a listener gets no separate copy
     * to apply.
     */
    interface OnRepeatSelected {
        void repeatSelected(ArrayList<Project.RepeatSetting> repeatSettings);

        void canceled();
    }

    /**
     * Builds the whole dialog but does not show it; show() does that.
     */
    public RepeatSettingsDialog(Context context, final Project project) {
        this.context = context;
        repeatSettings = project.repeatSettings;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.repeatSettings);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(layout);
        TextView txtHint = new TextView(context);
        txtHint.setText(R.string.pleaseLongTouch);
        txtHint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(txtHint);
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root's layout parameters from the XML, which is
        // why they are set again on the next line.
        View headView = layoutInflater.inflate(R.layout.row_repeats_header, null);
        headView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(headView);
        lstRepeats = new ListView(context);
        lstRepeats.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(lstRepeats);
        repeatsListAdapter = new RepeatsListAdapter(context, repeatSettings);
        lstRepeats.setAdapter(repeatsListAdapter);
        // After this handler returns, the dialog's default button handling dismisses it.
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onRepeatSelected.repeatSelected(repeatSettings);
            }
        });
        // The listener is left null here and attached in onShow, because a listener set directly
        // on the Button keeps the dialog open after the click, so the user can add several repeats
        // in a row.
        builder.setNeutralButton(R.string.addRepeat, null);
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown, which is why
                // this runs inside onShow.
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passing null makes AddRepeatDialog create a fresh RepeatSetting instead
                        // of editing an existing one.
                        AddRepeatDialog addRepeatDialog = new AddRepeatDialog(context, null, project);
                        addRepeatDialog.setOnRepeatAdded(new AddRepeatDialog.OnRepeatAdded() {
                            @Override
                            public void repeatSelected(Project.RepeatSetting repeat) {
                                // New repeats are appended at the end of the list; their order is
                                // changed only with the long-touch buttons.
                                repeatSettings.add(repeat);
                                repeatsListAdapter = new RepeatsListAdapter(context, repeatSettings);
                                lstRepeats.setAdapter(repeatsListAdapter);
                            }

                            @Override
                            public void canceled() {

                            }
                        });
                        addRepeatDialog.show();
                    }
                });
            }
        });

        // The position of the touched row is captured once and used by all three button handlers,
        // which is correct because the small dialog closes after any one of them.
        lstRepeats.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                View dialogContent = layoutInflater.inflate(R.layout.dialog_long_click_repeat, null);
                alertDialogBuilder.setView(dialogContent);
                Button btnLongRepeatDelete = dialogContent.findViewById(R.id.btnLongRepeatDelete);
                Button btnLongRepeatMoveUp = dialogContent.findViewById(R.id.btnLongRepeatMoveUp);
                Button btnLongRepeatMoveDown = dialogContent.findViewById(R.id.btnLongRepeatMoveDown);
                // This local dialog hides the field of the same name, so dismiss() in the handlers
                // below closes only the small dialog and the repeat list stays open.
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                btnLongRepeatDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // remove(int) removes by index, so the row at the touched position is
                        // dropped and later rows move up by one.
                        repeatSettings.remove(position);
                        repeatsListAdapter = new RepeatsListAdapter(context, repeatSettings);
                        lstRepeats.setAdapter(repeatsListAdapter);
                        alertDialog.dismiss();
                    }
                });
                btnLongRepeatMoveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing and reinserting one place earlier swaps the row with the one
                        // above; for [A, B, C] and position 2, removing C gives [A, B] and
                        // inserting at 1 gives [A, C, B].
                        Project.RepeatSetting r = repeatSettings.get(position);
                        repeatSettings.remove(position);
                        repeatSettings.add(position - 1, r);
                        repeatsListAdapter = new RepeatsListAdapter(context, repeatSettings);
                        lstRepeats.setAdapter(repeatsListAdapter);
                        alertDialog.dismiss();
                    }
                });
                btnLongRepeatMoveDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The mirror of move up: for [A, B, C] and position 0, removing A gives
                        // [B, C] and inserting at 1 gives [B, A, C].
                        Project.RepeatSetting r = repeatSettings.get(position);
                        repeatSettings.remove(position);
                        repeatSettings.add(position + 1, r);
                        repeatsListAdapter = new RepeatsListAdapter(context, repeatSettings);
                        lstRepeats.setAdapter(repeatsListAdapter);
                        alertDialog.dismiss();
                    }
                });
                // The first row cannot move up and the last cannot move down, since inserting at
                // -1 or past the end would throw IndexOutOfBoundsException; with a single row both
                // buttons are disabled.
                if (position == 0) {
                    btnLongRepeatMoveUp.setEnabled(false);
                }
                if (position == repeatSettings.size() - 1) {
                    btnLongRepeatMoveDown.setEnabled(false);
                }
                return false;
            }
        });
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * Hands the list to ArrayAdapter for the row count and keeps its own reference so getView can
     * read the settings.
     */
    class RepeatsListAdapter extends ArrayAdapter<Project.RepeatSetting> {
        List<Project.RepeatSetting> repeatSettings;
        Context context;

        public RepeatsListAdapter(Context context, List<Project.RepeatSetting> repeatSettings) {
            super(context, R.layout.row_repeats, repeatSettings);
            this.repeatSettings = repeatSettings;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on each call and convertView is not reused, so each call
            // returns a fresh view.
            View rowView = inflater.inflate(R.layout.row_repeats, null);
            TextView txwRowRepeatsFrom = rowView.findViewById(R.id.txwRowRepeatsFrom);
            TextView txwRowRepeatsTo = rowView.findViewById(R.id.txwRowRepeatsTo);
            TextView txwRowRepeatsCount = rowView.findViewById(R.id.txwRowRepeatsCount);
            // The three cells show from, to and times as plain numbers.
            Project.RepeatSetting repeatSetting = repeatSettings.get(position);
            txwRowRepeatsFrom.setText(String.valueOf(repeatSetting.from));
            txwRowRepeatsTo.setText(String.valueOf(repeatSetting.to));
            txwRowRepeatsCount.setText(String.valueOf(repeatSetting.times));
            return rowView;
        }
    }

    /**
     * Asks for from bar, to bar and repeat count, checks them against the project's bars and
     * passes a filled RepeatSetting to OnRepeatAdded; a listener must be set before OK or Cancel
     * is pressed.
     */
    static class AddRepeatDialog {
        AlertDialog alertDialog;
        Context context;
        OnRepeatAdded onRepeatAdded;

        public void setOnRepeatAdded(OnRepeatAdded onRepeatAdded) {
            this.onRepeatAdded = onRepeatAdded;
        }

        interface OnRepeatAdded {
            void repeatSelected(Project.RepeatSetting repeat);

            void canceled();
        }

        /**
         * With a non-null repeat the fields are prefilled and that same object is written on OK;
         * with null a new setting is made.
         */
        public AddRepeatDialog(Context context, Project.RepeatSetting repeat, final Project project) {
            if (repeat == null) {
                repeat = new Project.RepeatSetting();
            }
            this.context = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.repeatSettings);
            View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_add_repeat, null);
            builder.setView(dialogContent);
            final EditText edtFrom = dialogContent.findViewById(R.id.edtAddRepeatFromBar);
            final EditText edtTo = dialogContent.findViewById(R.id.edtAddRepeatToBar);
            final EditText edtRepeats = dialogContent.findViewById(R.id.edtAddRepeatRepeats);
            // Only positive values are shown, so a zero or negative value leaves its field empty.
            if (repeat.from > 0) {
                edtFrom.setText(String.valueOf(repeat.from));
            }
            if (repeat.to > 0) {
                edtTo.setText(String.valueOf(repeat.to));
            }
            if (repeat.times > 0) {
                edtRepeats.setText(String.valueOf(repeat.times));
            }
            // repeat is reassigned above and so cannot be captured by the inner class; this final
            // copy holds the same object.
            final Project.RepeatSetting finalRepeat = repeat;
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onRepeatAdded.canceled();
                }
            });
            // The OK listener is attached in onShow instead, so each failed check below can return
            // and leave the dialog open for correction.
            builder.setPositiveButton(R.string.Ok, null);
            alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each of the three fields must be non-empty before parsing; all three
                            // cases show the same message.
                            if (edtFrom.getText().toString().length() == 0) {
                                new MessageDialog(context, R.string.repeatSettings, R.string.invalidRepeat, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            if (edtRepeats.getText().toString().length() == 0) {
                                new MessageDialog(context, R.string.repeatSettings, R.string.invalidRepeat, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            if (edtTo.getText().toString().length() == 0) {
                                new MessageDialog(context, R.string.repeatSettings, R.string.invalidRepeat, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // A field without a number, such as only spaces or one too large for
                            // an int, counts as 0 and is refused below.
                            int f = Settings.parseNumber(edtFrom.getText().toString().trim(), 0);
                            int t = Settings.parseNumber(edtTo.getText().toString().trim(), 0);
                            int r = Settings.parseNumber(edtRepeats.getText().toString().trim(), 0);
                            // Both bars must lie from 1 to the project's bar count and from must
                            // not exceed to; with 8 bars, 3 to 5 or 4 to 4 passes, while 5 to 3 or
                            // 2 to 9 is refused.
                            if (f < 1 || f > project.bars.size() || t < 1 || t > project.bars.size() || f > t) {
                                new MessageDialog(context, R.string.repeatSettings, R.string.invalidRepeatRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // At least one repetition is required, so 0, a negative count or text
                            // that parsed to 0 is refused.
                            if (r < 1) {
                                new MessageDialog(context, R.string.repeatSettings, R.string.invalidRepeatsCount, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // The checked values are written into the same object that was passed
                            // in or created, and only then is the listener told.
                            finalRepeat.from = f;
                            finalRepeat.to = t;
                            finalRepeat.times = r;
                            onRepeatAdded.repeatSelected(finalRepeat);
                            // dialogInterface is this add dialog, so only it closes and the repeat
                            // list dialog stays on screen.
                            dialogInterface.dismiss();
                        }
                    });
                }
            });
        }

        public void show() {
            alertDialog.show();
        }
    }
}
