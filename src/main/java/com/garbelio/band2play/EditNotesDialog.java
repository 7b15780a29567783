/*
 * Shows an editor for a single tone of a bar style and writes the user's changes straight back
 * into the given tone object. The constructor fills the form from the tone, wires spinners that
 * show or hide the dependent input groups, and builds an AlertDialog that show() later displays.
 * On OK, the inputs are checked in a fixed order, the tone is updated and the listener is
 * notified. A tone with a non-null drumSounds array switches the form into a drum mode that skips
 * the chord-tone fields. The ToneUnitAdapter draws the note-length choices for the start and
 * duration spinners as note images.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class EditNotesDialog {

    /**
     * Called after a successful save. This class only passes false; the Cancel button closes the
     * dialog without calling it.
     */
    interface OnDialogListener {
        void dialogClosed(boolean cancel);
    }

    AlertDialog alertDialog;
    /**
     * Edited in place: the OK handler assigns every edited field directly on this object, so the
     * caller sees the changes through its own reference.
     */
    Style.InstrumentNotes.Substyle.BarStyle.Tone tone;
    Context context;
    OnDialogListener onDialogListener;
    /**
     * Kept as fields because the OK handler turns the selected spinner position back into a unit
     * value with getItem.
     */
    ToneUnitAdapter toneUnitAdapterStart, toneUnitAdapterDuration;

    public void setOnDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    /**
     * Builds and wires the dialog but does not display it; call show() afterwards. barTime is used
     * only in the OK handler, to reject a tone that runs past the end of the bar.
     */
    public EditNotesDialog(Context context, Style.InstrumentNotes.Substyle.BarStyle.Tone tone, Bar.BarTime barTime) {
        this.context = context;
        this.tone = tone;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editTone);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_style_editor_edit_tone, null);
        builder.setView(view);

        // The null listener is replaced in onShow so that OK can stay open on invalid input; a
        // listener passed here would always dismiss the dialog after the click.
        builder.setPositiveButton(R.string.Ok, null);
        // Cancel only dismisses the dialog. The tone keeps its values and the listener is not
        // called.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final EditText edtStartPositionUnits = view.findViewById(R.id.edtDialogStyleEditorEditToneStartPositionUnits);
        final Spinner spinStartPositionUnit = view.findViewById(R.id.spinDialogStyleEditorEditToneStartPositionUnit);
        final EditText edtDurationUnits = view.findViewById(R.id.edtDialogStyleEditorEditToneDurationUnits);
        final Spinner spinDurationUnit = view.findViewById(R.id.spinDialogStyleEditorEditToneDurationUnit);

        final Spinner spinChordToneSource = view.findViewById(R.id.spinDialogStyleEditorEditToneChordToneSource);

        final Spinner spinTonesToPlay = view.findViewById(R.id.spinDialogStyleEditorEditToneTonesToPlay);

        final LinearLayout layTonesX = view.findViewById(R.id.layDialogStyleEditorToneToneX);
        final LinearLayout layTonesY = view.findViewById(R.id.layDialogStyleEditorToneToneY);

        final EditText edtToneX = view.findViewById(R.id.edtDialogStyleEditorEditToneToneX);
        final EditText edtToneY = view.findViewById(R.id.edtDialogStyleEditorEditToneToney);

        final Spinner spinTonePitch = view.findViewById(R.id.spinDialogStyleEditorEditToneTonePitch);

        final LinearLayout layRangeFrom = view.findViewById(R.id.layDialogStyleEditorEditToneRangeFrom);
        final LinearLayout layRangeTo = view.findViewById(R.id.layDialogStyleEditorEditToneRangeTo);

        final LinearLayout laySourceAndTones = view.findViewById(R.id.layDialogStyleEditorEditToneSourceAndTones);

        final LinearLayout layDrums = view.findViewById(R.id.layDialogStyleEditorEditToneDrums);

        final Spinner spinDrumSounds = view.findViewById(R.id.spinDialogStyleEditorEditToneDrumSound);

        final EditText edtRangeFrom = view.findViewById(R.id.edtDialogStyleEditorEditToneRangeFrom);
        final EditText edtRangeTo = view.findViewById(R.id.edtDialogStyleEditorEditToneRangeTo);

        final EditText edtVolume = view.findViewById(R.id.edtDialogStyleEditorEditToneVolume);

        final LinearLayout layTonePitch = view.findViewById(R.id.layDialogStyleEditorToneTonePitch);

        edtStartPositionUnits.setText(String.valueOf(tone.startPos));
        edtDurationUnits.setText(String.valueOf(tone.durationPos));
        // The cast drops any fraction, and saving stores the parsed integer, so an edited volume
        // is always a whole number from 0 to 100.
        edtVolume.setText(String.valueOf((int) tone.volume));

        // The array order is the display order. The selection is found by value, so a stored unit
        // shows up in the spinner only if it is one of these nine values.
        toneUnitAdapterStart = new ToneUnitAdapter(context, new Integer[] { 1, 2, 4, 8, 16, 32, 6, 12, 24 });
        toneUnitAdapterDuration = new ToneUnitAdapter(context, new Integer[] { 1, 2, 4, 8, 16, 32, 6, 12, 24 });
        spinStartPositionUnit.setAdapter(toneUnitAdapterStart);
        spinDurationUnit.setAdapter(toneUnitAdapterDuration);

        // Set start and duration unit
        spinStartPositionUnit.setSelection(toneUnitAdapterStart.getPosition(tone.startUnit));
        spinDurationUnit.setSelection(toneUnitAdapterDuration.getPosition(tone.durationUnit));

        // The listeners are attached before the selections below are set, so the first selection
        // also sets the visibility. Positions 3, 4 and 5 (TONE, ADD_TONE, ABS_TONE) show X, only
        // ADD_TONE shows Y, and ABS_TONE hides the pitch group.
        spinTonesToPlay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 3 || position == 4 || position == 5)
                    layTonesX.setVisibility(View.VISIBLE);
                else
                    layTonesX.setVisibility(View.GONE);

                if (position == 4)
                    layTonesY.setVisibility(View.VISIBLE);
                else
                    layTonesY.setVisibility(View.GONE);

                if (position == 5)
                    layTonePitch.setVisibility(View.GONE);
                else
                    layTonePitch.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only NEAR_IN_RANGE (0) and WIDE_RANGE (1) use the range fields. The OK handler checks
        // them under the same condition.
        spinTonePitch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0 || position == 1) {
                    layRangeFrom.setVisibility(View.VISIBLE);
                    layRangeTo.setVisibility(View.VISIBLE);
                } else {
                    layRangeFrom.setVisibility(View.GONE);
                    layRangeTo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // These enum-to-position switches must use the same order as the switches in the OK
        // handler; otherwise a tone would change type just by being opened and saved.
        switch (tone.noteSource) {
            case LAST_CHORD:
                spinChordToneSource.setSelection(0);
                break;
            case CURRENT_CHORD:
                spinChordToneSource.setSelection(1);
                break;
            case NEXT_CHORD:
                spinChordToneSource.setSelection(2);
                break;
        }

        switch (tone.noteType) {
            case ALL_TONES:
                spinTonesToPlay.setSelection(0);
                break;
            case ALL_TONES_WO_BASS:
                spinTonesToPlay.setSelection(1);
                break;
            case BASS_TONE:
                spinTonesToPlay.setSelection(2);
                break;
            case TONE:
                spinTonesToPlay.setSelection(3);
                break;
            case ADD_TONE:
                spinTonesToPlay.setSelection(4);
                break;
            case ABS_TONE:
                spinTonesToPlay.setSelection(5);
                break;
        }

        // X and Y are always filled, even while their rows are hidden, so switching the type back
        // shows the stored values.
        edtToneX.setText(String.valueOf(tone.val1));
        edtToneY.setText(String.valueOf(tone.val2));

        switch (tone.playbackRange) {
            case NEAR_IN_RANGE:
                spinTonePitch.setSelection(0);
                break;
            case WIDE_RANGE:
                spinTonePitch.setSelection(1);
                break;
            case HIGHER:
                spinTonePitch.setSelection(2);
                break;
            case LOWER:
                spinTonePitch.setSelection(3);
                break;
            case LAST_TONE:
                spinTonePitch.setSelection(4);
                break;
        }

        edtRangeFrom.setText(String.valueOf(tone.rangeFrom));
        edtRangeTo.setText(String.valueOf(tone.rangeTo));

        // Drum mode hides the chord source, tones and pitch group and shows only the drum sound
        // picker. The OK handler skips the X, Y and range checks in this mode.
        if (tone.drumSounds != null) {
            layDrums.setVisibility(View.VISIBLE);
            laySourceAndTones.setVisibility(View.GONE);

            String[] drumSoundNames = context.getResources().getStringArray(R.array.drumSoundNames);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, drumSoundNames);
            spinDrumSounds.setAdapter(arrayAdapter);
            // Drum sound list starts at MIDI note 35
            if (this.tone.drumSounds.length == 1) {
                // The spinner index is the note minus 35, so a stored note 38 selects entry 3.
                spinDrumSounds.setSelection(this.tone.drumSounds[0] - 35);
            } else {
                // Any other length is replaced at once with a one-entry array, so the save step
                // can always write index 0.
                this.tone.drumSounds = new int[] { 35 };
                spinDrumSounds.setSelection(0);
            }
        } else {
            layDrums.setVisibility(View.GONE);
            laySourceAndTones.setVisibility(View.VISIBLE);
        }

        alertDialog = builder.create();
        // The button only exists after the dialog is shown, which is why its click handler is
        // attached here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Values that do not apply to the chosen type stay 0 and are saved as 0.
                        // For example, choosing ALL_TONES stores val1 = 0 and val2 = 0.
                        int toneX = 0;
                        int toneY = 0;
                        int rangeFrom = 0;
                        int rangeTo = 0;
                        int toneStartPositionUnits = 0;
                        int noteStartUnit = 0;
                        int durationUnits = 0;
                        int noteDurationUnit = 0;
                        int volume = 0;

                        float len;
                        float start;

                        // Check start position and unit combination
                        if (edtStartPositionUnits.getText().toString().trim().length() == 0) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneStart, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        // Check duration and unit combination
                        if (edtDurationUnits.getText().toString().trim().length() == 0) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneDuration, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        toneStartPositionUnits = Integer.parseInt(edtStartPositionUnits.getText().toString().trim());
                        durationUnits = Integer.parseInt(edtDurationUnits.getText().toString().trim());
                        noteStartUnit = toneUnitAdapterStart.getItem(spinStartPositionUnit.getSelectedItemPosition());
                        noteDurationUnit = toneUnitAdapterDuration.getItem(spinDurationUnit.getSelectedItemPosition());

                        // Check "start" time range
                        if (toneStartPositionUnits < 1) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneStart, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        // Check overruns
                        start = (1.0F * (toneStartPositionUnits - 1)) / noteStartUnit;
                        len = (1.0F / noteDurationUnit) * durationUnits;
                        if (start + len > barTime.getDuration()) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneDuration, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        // In drum mode the chord-tone fields are ignored, so toneX, toneY,
                        // rangeFrom and rangeTo stay 0.
                        if (tone.drumSounds == null) {
                            // TONE and ADD_TONE need a non-empty X but accept any integer.
                            if (spinTonesToPlay.getSelectedItemPosition() == 3 || spinTonesToPlay.getSelectedItemPosition() == 4) {
                                // Check value of "X" value
                                if (edtToneX.getText().toString().length() == 0) {
                                    MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneNumberX, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                    messageDialog.show();
                                    return;
                                }
                                toneX = Integer.parseInt(edtToneX.getText().toString());
                            } else if (spinTonesToPlay.getSelectedItemPosition() == 5) {
                                // Check absolute value
                                if (edtToneX.getText().toString().length() == 0 || Integer.parseInt(edtToneX.getText().toString().trim()) < 21 || Integer.parseInt(edtToneX.getText().toString().trim()) > 108) {
                                    MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidAbsoluteValue, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                    messageDialog.show();
                                    return;
                                }
                                toneX = Integer.parseInt(edtToneX.getText().toString());
                            }
                        }

                        // Check value of "Y" value
                        if (tone.drumSounds == null && spinTonesToPlay.getSelectedItemPosition() == 4) {
                            if (edtToneY.getText().toString().trim().length() == 0) {
                                MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneNumberY, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                messageDialog.show();
                                return;
                            }
                            toneY = Integer.parseInt(edtToneY.getText().toString().trim());
                        }

                        // Check range values
                        if (tone.drumSounds == null && spinTonePitch.getSelectedItemPosition() < 2 && spinTonesToPlay.getSelectedItemPosition() != 5) {
                            if (edtRangeFrom.getText().toString().trim().length() == 0) {
                                MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                messageDialog.show();
                                return;
                            }
                            if (edtRangeTo.getText().toString().trim().length() == 0) {
                                MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                messageDialog.show();
                                return;
                            }
                            rangeFrom = Integer.parseInt(edtRangeFrom.getText().toString().trim());
                            rangeTo = Integer.parseInt(edtRangeTo.getText().toString().trim());

                            // Both ends must lie within 21 to 108 inclusive. Each end is checked
                            // on its own.
                            if (rangeFrom > 108 || rangeFrom < 21 || rangeTo < 21 || rangeTo > 108) {
                                MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidToneRange, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                                messageDialog.show();
                                return;
                            }
                        }

                        if (edtVolume.getText().toString().trim().length() == 0) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidVolume, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }
                        volume = Integer.parseInt(edtVolume.getText().toString().trim());

                        // Volume must be between 0 and 100 inclusive.
                        if (volume < 0 || volume > 100) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editTone, R.string.invalidVolume, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        // Save tone
                        tone.val1 = toneX;
                        tone.val2 = toneY;
                        tone.durationPos = durationUnits;
                        tone.durationUnit = noteDurationUnit;
                        tone.startPos = toneStartPositionUnits;
                        tone.startUnit = noteStartUnit;
                        tone.rangeFrom = rangeFrom;
                        tone.rangeTo = rangeTo;
                        tone.volume = volume;

                        // These switches reverse the constructor's switches, turning spinner
                        // positions back into enum values.
                        switch (spinChordToneSource.getSelectedItemPosition()) {
                            case 0:
                                tone.noteSource = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.LAST_CHORD;
                                break;
                            case 1:
                                tone.noteSource = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.CURRENT_CHORD;
                                break;
                            case 2:
                                tone.noteSource = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteSource.NEXT_CHORD;
                                break;
                        }

                        switch (spinTonesToPlay.getSelectedItemPosition()) {
                            case 0:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ALL_TONES;
                                break;
                            case 1:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ALL_TONES_WO_BASS;
                                break;
                            case 2:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.BASS_TONE;
                                break;
                            case 3:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.TONE;
                                break;
                            case 4:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ADD_TONE;
                                break;
                            case 5:
                                tone.noteType = Style.InstrumentNotes.Substyle.BarStyle.Tone.NoteType.ABS_TONE;
                                break;
                        }

                        switch (spinTonePitch.getSelectedItemPosition()) {
                            case 0:
                                tone.playbackRange = Style.InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.NEAR_IN_RANGE;
                                break;
                            case 1:
                                tone.playbackRange = Style.InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.WIDE_RANGE;
                                break;
                            case 2:
                                tone.playbackRange = Style.InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.HIGHER;
                                break;
                            case 3:
                                tone.playbackRange = Style.InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.LOWER;
                                break;
                            case 4:
                                tone.playbackRange = Style.InstrumentNotes.Substyle.BarStyle.Tone.PlaybackRange.LAST_TONE;
                                break;
                        }

                        if (tone.drumSounds != null) {
                            // This reverses the mapping used in the constructor: entry 3 becomes
                            // note 38.
                            tone.drumSounds[0] = spinDrumSounds.getSelectedItemPosition() + 35;
                        }

                        // The dialog is dismissed before the listener runs, so the listener sees
                        // the updated tone with the dialog already closed.
                        dialog.dismiss();
                        onDialogListener.dialogClosed(false);
                    }
                });
            }
        });
    }

    /**
     * Displays the dialog built by the constructor. The OK handler is attached when the dialog is
     * shown.
     */
    public void show() {
        alertDialog.show();
    }

    /**
     * Shows each note-length value as an image instead of a number. The same drawing is used for
     * the closed spinner and for its drop-down list.
     */
    class ToneUnitAdapter extends ArrayAdapter<Integer> {
        Context context;
        Integer[] values;

        public ToneUnitAdapter(Context context, Integer[] values) {
            super(context, R.layout.row_note_split, values);
            this.context = context;
            this.values = values;
        }

        /**
         * Delegating here makes the closed spinner show the same image row as the open list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getDropDownView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and the image is chosen by the value at this
            // position. A value with no matching branch keeps the layout's default image.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View row = layoutInflater.inflate(R.layout.row_note_split, null);
            ImageView imgRowNoteSplit = row.findViewById(R.id.imgRowNoteSplit);
            int i = values[position];
            if (i == 1) {
                imgRowNoteSplit.setImageResource(R.drawable.note_1);
            } else if (i == 2) {
                imgRowNoteSplit.setImageResource(R.drawable.note_2);
            } else if (i == 4) {
                imgRowNoteSplit.setImageResource(R.drawable.note_4);
            } else if (i == 16) {
                imgRowNoteSplit.setImageResource(R.drawable.note_16);
            } else if (i == 32) {
                imgRowNoteSplit.setImageResource(R.drawable.note_32);
            } else if (i == 8) {
                imgRowNoteSplit.setImageResource(R.drawable.note_8);
            } else if (i == 12) {
                imgRowNoteSplit.setImageResource(R.drawable.note_12);
            } else if (i == 6) {
                imgRowNoteSplit.setImageResource(R.drawable.note_6);
            } else if (i == 24) {
                imgRowNoteSplit.setImageResource(R.drawable.note_24);
            }
            return row;
        }
    }
}
