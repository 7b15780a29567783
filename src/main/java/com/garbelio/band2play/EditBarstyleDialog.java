package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

/**
 * To edit a bar style.
 */
public class EditBarstyleDialog {

    /**
     * The Dialog to be shown
     */
    AlertDialog alertDialog;

    /**
     * The method we call when we get the information that the editing process is finished
     */
    OnBarStyleEdited onBarStyleEdited;

    /**
     * The context we use (the activity)
     */
    Context context;

    /**
     * Constructor of editBarstyleDialog
     *
     * @param context  The context
     * @param barStyle The old barStyle to be edited
     */
    public EditBarstyleDialog(final Context context, final Style.InstrumentNotes.Substyle.BarStyle barStyle) {

        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editBarstyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_edit_barstyle, null);
        builder.setView(view);

        final EditText edtID = view.findViewById(R.id.edtDialogEditBarstyleID);
        final EditText edtProbability = view.findViewById(R.id.edtDialogEditBarstyleProbability);
        final Spinner spinBarTime = view.findViewById(R.id.spinDialogEditBarstyleBartime);

        // Setup old information
        edtID.setText(barStyle.ID);
        edtProbability.setText(String.valueOf(barStyle.probability));

        String[] barTimes = context.getResources().getStringArray(R.array.timeSignatures);

        List<String> barTimesList = Arrays.asList(barTimes);
        final ArrayAdapter<String> barTimesAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, barTimes);
        spinBarTime.setAdapter(barTimesAdapter);

        // A time signature that is not in the list falls back to "4/4".
        if (barTimesList.contains(barStyle.barTime.toString())) {
            spinBarTime.setSelection(barTimesList.indexOf(barStyle.barTime.toString()));
        } else {
            spinBarTime.setSelection(barTimesList.indexOf("4/4"));
        }

        builder.setPositiveButton(R.string.Ok, null); // the click handler is set in onShow, so invalid input keeps the dialog open

        // Cancel only closes the dialog. onBarStyleEdited is not called and barStyle stays
        // unchanged.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // The buttons exist only once the dialog is shown. Replacing the click listener
                // here stops the automatic dismiss, so the dialog closes only through the explicit
                // dismiss below.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Probability must be a whole number of at least 1. Otherwise an error
                        // message appears and the dialog stays open with the entered values. Text
                        // without a number counts as 0.
                        int probability = Settings.parseNumber(edtProbability.getText().toString().trim(), 0);
                        if (probability >= 1) {

                            // barStyle is edited in place, and only after validation, so the
                            // caller sees the new values through its own reference.
                            barStyle.ID = edtID.getText().toString().trim();
                            barStyle.probability = probability;
                            // BarTime is rebuilt from the label of the selected entry.
                            barStyle.barTime = new Bar.BarTime(barTimesAdapter.getItem(spinBarTime.getSelectedItemPosition()));

                            // The callback runs before the dialog is dismissed.
                            onBarStyleEdited.closed(true);
                            dialogInterface.dismiss();

                        } else {
                            new MessageDialog(context, R.string.editBarstyle, R.string.invalidProbability, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                        }

                    }
                });
            }
        });
    }

    /**
     * Set the method, which gets called, when the editing is finished
     *
     * @param onBarStyleEdited The method to be called
     */
    public void setOnBarStyleEdited(OnBarStyleEdited onBarStyleEdited) {
        // Must be set before OK is pressed, since the handler calls it without a null check.
        this.onBarStyleEdited = onBarStyleEdited;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        alertDialog.show();
    }

    /**
     * The call back method of the editBarstyleDialog
     */
    interface OnBarStyleEdited {
        void closed(boolean finished);
    }
}
