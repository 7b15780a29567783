/*
 * Shows a dialog to rename a substyle, suggesting the style's existing substyle names as the user
 * types. The name is written to the given substyle only when OK is pressed with a valid name; the
 * listener is then told and the dialog closes. Cancel leaves the name unchanged and does not call
 * the listener. The constructor builds the dialog, and show() displays it.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

public class EditSubstyleDialog {

    interface OnEditSubstyle {
        void closed(boolean finished);
    }

    OnEditSubstyle onEditSubstyle;
    AlertDialog alertDialog;

    public void setOnEditSubstyle(OnEditSubstyle onEditSubstyle) {
        this.onEditSubstyle = onEditSubstyle;
    }

    public EditSubstyleDialog(final Context context, final Style.InstrumentNotes.Substyle substyle, Style style) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editSubstyle);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.dialog_edit_substyle, null);
        builder.setView(view);

        final AutoCompleteTextView actwName = view.findViewById(R.id.actwDialogEditSubstyleName);

        actwName.setText(substyle.name);
        // The substyle list must be loaded before it is read on the next line. The names are then
        // copied into an array for the adapter.
        style.loadSubstyles();
        ArrayList<String> substyles = style.substyles;
        String[] substyleNames = new String[substyles.size()];
        substyles.toArray(substyleNames);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, substyleNames);
        actwName.setAdapter(adapter);
        actwName.setThreshold(0);

        builder.setPositiveButton(R.string.Ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog = builder.create();
        // The OK handler is attached once the dialog is shown, so an invalid name keeps the dialog
        // open instead of closing it.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trimmed name, which is what gets stored, needs at least three
                        // characters.
                        if (actwName.getText().toString().trim().length() < 3) {
                            MessageDialog messageDialog = new MessageDialog(context, R.string.editSubstyle, R.string.invalidSubstyle, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            messageDialog.show();
                            return;
                        }

                        // The listener is called before dismiss, unlike the notes dialog, which
                        // dismisses first.
                        substyle.name = actwName.getText().toString().trim();
                        onEditSubstyle.closed(true);
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public void show() {
        alertDialog.show();
    }
}
