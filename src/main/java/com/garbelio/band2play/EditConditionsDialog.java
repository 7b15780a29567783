/*
 * Edits a bar style condition in place. Three radio buttons choose between no condition, an else
 * condition, and a normal condition; only the normal one shows the left side, comparator and right
 * side inputs. The constructor picks the radio button from the condition's state, writes default
 * values into the condition, and preselects the inputs. The OK handler is attached in onShow; it
 * writes the chosen values back into the same object and then calls closed(false). The listener
 * must be set through setOnEditConditionsDialog before OK is pressed.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Dialog to edit a condition.
 */
public class EditConditionsDialog {

    /**
     * The dialog to show
     */
    AlertDialog alertDialog;

    /**
     * The context we use (actually the parent activity)
     */
    Context context;

    /**
     * The method we call, when the editing is finished
     */
    OnEditConditionsDialog onEditConditionsDialog;

    /**
     * Constructor for an EditConditionsDialog
     *
     * @param context  The context we use
     * @param condition The old condition to be edited
     */
    public EditConditionsDialog(final Context context, final Style.InstrumentNotes.Substyle.BarStyle.Condition condition) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editCondition);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_edit_condition, null);
        builder.setView(view);

        final RadioButton rdbEmpty = view.findViewById(R.id.rdbDialogEditConditionNoCondition);
        final RadioButton rdbNormal = view.findViewById(R.id.rdbDialogEditConditionNormalCondition);
        final RadioButton rdbElse = view.findViewById(R.id.rdbDialogEditConditionElseCondition);

        final TextView txwInfo = view.findViewById(R.id.txwDialogEditConditionInfo);
        final LinearLayout laySettings = view.findViewById(R.id.layDialogEditConditions);

        final Spinner spinLeft = view.findViewById(R.id.spinDialogEditConditionsLeftSide);
        final AutoCompleteTextView actwRight = view.findViewById(R.id.actwDialogEditConditionsRightSide);
        final Spinner spinComparator = view.findViewById(R.id.spinDialogEditConditionsComparator);

        // The order of this string array must match the position mapping used in both switches
        // below: 0 last chord type, 1 current chord type, 2 next chord type, 3 current bar number.
        String[] leftSideStrings = context.getResources().getStringArray(R.array.leftSideValues);
        ArrayAdapter<String> leftSideAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, leftSideStrings);

        spinLeft.setAdapter(leftSideAdapter);

        // Position 0 is paired with EQUAL and position 1 with NOT_EQUAL, both when loading and
        // when saving.
        String[] comparators = new String[]{"=", "\u2260"};
        ArrayAdapter<String> comparatorAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, comparators);

        spinComparator.setAdapter(comparatorAdapter);

        // RightValue stuff
        String[] additionals = context.getResources().getStringArray(R.array.additionals);

        ArrayAdapter<String> additionalAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, additionals);
        // The additions are only suggestions, and any free text can be typed. The OK handler
        // stores the text trimmed and lowercased.
        actwRight.setAdapter(additionalAdapter);
        // Show the info text and settings matching the selected condition type
        rdbEmpty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onCheckedChanged fires on both check and uncheck, so each handler acts only when
                // its own button becomes checked. The unchecked button's call is ignored.
                if (isChecked) {
                    txwInfo.setText(R.string.noCondition2Des);
                    laySettings.setVisibility(View.GONE);
                }
            }
        });
        // All three listeners are registered before the initial setChecked below, so the first
        // selection already sets the info text and the visibility of the settings panel.
        rdbElse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    txwInfo.setText(R.string.elseConditionDes);
                    laySettings.setVisibility(View.GONE);
                }
            }
        });
        rdbNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    laySettings.setVisibility(View.VISIBLE);
                    txwInfo.setText(R.string.normalCondition2Des);
                } else {
                    laySettings.setVisibility(View.GONE);
                }
            }
        });

        // Set the rightRadio Button
        if (condition.comparator == null) {

            // This is no condition
            rdbEmpty.setChecked(true);
        } else if (condition.conditionType == Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL) {

            // This is a general condition
            rdbNormal.setChecked(true);
        } else {

            // This is an else condition
            rdbElse.setChecked(true);
        }

        // Defaults are written into condition right away, so they remain even if the dialog is
        // cancelled.
        if (condition.leftSideValue == null) {
            condition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
        }

        // The mapping is the reverse of the one used on save. For example, CURRENT_BAR_NO selects
        // position 3. A value not listed here leaves the spinner at its default position.
        switch (condition.leftSideValue) {
            case CURRENT_CHORD_TYPE:
                spinLeft.setSelection(1);
                break;
            case LAST_CHORD_TYPE:
                spinLeft.setSelection(0);
                break;
            case NEXT_CHORD_TYPE:
                spinLeft.setSelection(2);
                break;
            case CURRENT_BAR_NO:
                spinLeft.setSelection(3);
                break;
            default:
                break;
        }

        // After this, rightSideValue is never null, and the text field starts empty for a new
        // condition.
        if (condition.rightSideValue == null) {
            condition.rightSideValue = "";
        }

        actwRight.setText(condition.rightSideValue);

        // A null comparator marks "no condition", so "=" is preselected. Switching to a normal
        // condition then starts from EQUAL.
        if (condition.comparator != null) {
            if (condition.comparator == Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.EQUAL) {
                spinComparator.setSelection(0);
            } else {
                spinComparator.setSelection(1);
            }
        } else {
            spinComparator.setSelection(0);
        }

        // The OK handler is attached in onShow instead of here, so clicking does not close the
        // dialog on its own. The handler dismisses the dialog explicitly after writing the
        // condition.
        builder.setPositiveButton(R.string.Ok, null);

        // Cancel never calls the listener, and the radio and spinner choices are not written back,
        // because write-back happens only in the OK handler.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here
            }
        });

        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Empty only clears the comparator, which is what marks no condition on
                        // load; conditionType and both sides are kept. Else sets conditionType and
                        // keeps both sides; a missing comparator becomes EQUAL, so the condition
                        // is not read as no condition.
                        if (rdbEmpty.isChecked()) {

                            // It's an empty condition
                            condition.comparator = null;
                        } else if (rdbElse.isChecked()) {

                            // It's an else condition
                            condition.conditionType = Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.ELSE;
                            if (condition.comparator == null)
                                condition.comparator = Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.EQUAL;
                        } else {

                            // It's a complex condition
                            condition.conditionType = Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL;

                            // The spinner position maps to the same order as the load switch. An
                            // unexpected position leaves the previous leftSideValue in place.
                            switch (spinLeft.getSelectedItemPosition()) {

                                case 0:
                                    condition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.LAST_CHORD_TYPE;
                                    break;
                                case 1:
                                    condition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
                                    break;
                                case 2:
                                    condition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.NEXT_CHORD_TYPE;
                                    break;
                                case 3:
                                    condition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_BAR_NO;
                                    break;
                                default:
                                    break;
                            }

                            // Position 0 gives EQUAL and position 1 gives NOT_EQUAL. Any other
                            // position keeps the current comparator.
                            switch (spinComparator.getSelectedItemPosition()) {

                                case 0:
                                    condition.comparator = Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.EQUAL;
                                    break;
                                case 1:
                                    condition.comparator = Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.NOT_EQUAL;
                                    break;
                                default:
                                    break;
                            }

                            // Typed text is normalized, so " Maj7 " is stored as "maj7".
                            condition.rightSideValue = actwRight.getText().toString().trim().toLowerCase();
                        }

                        // OK always reports false as the canceled flag; the listener is reached
                        // only through this path.
                        onEditConditionsDialog.closed(false);
                        dialogInterface.dismiss();

                    }
                });
            }
        });
    }

    /**
     * Shows the dialog
     */
    public void show() {
        // The OK handler is installed only once this call shows the dialog and triggers onShow.
        alertDialog.show();
    }

    /**
     * Set the method, which gets called, when the editing is finished
     *
     * @param onEditConditionsDialog The method to be called
     */
    public void setOnEditConditionsDialog(OnEditConditionsDialog onEditConditionsDialog) {
        // Must be set before the user presses OK, because the handler calls it without checking
        // for null.
        this.onEditConditionsDialog = onEditConditionsDialog;
    }

    /**
     * The call back method of the editConditionsDialog
     */
    interface OnEditConditionsDialog {
        /**
         * In this dialog it is only ever called with false, from the OK handler.
         */
        void closed(boolean canceled);
    }
}
