/*
 * Lets the user turn the project's ritardando on or off and set its length in bars and its speed
 * value, writing the result straight into the Project. ritBars doubles as the switch: 0 means off
 * and any positive value means on for that many bars. The OK handler is attached in onShow so that
 * a refused value keeps the dialog open, and Cancel closes it without touching the project.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

public class RitardandoDialog {
    AlertDialog alertDialog;
    Context context;
    Project project;

    public RitardandoDialog(Context context, final Project project) {
        this.context = context;
        this.project = project;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        builder.setTitle(R.string.ritardando);
        View dialogContent = layoutInflater.inflate(R.layout.dialog_ritardando, null);
        final CheckBox chkRitarando = dialogContent.findViewById(R.id.chkDialogRitardando);
        final EditText edtBars = dialogContent.findViewById(R.id.edtDialogRitardandoNumberOfBars);
        final EditText edtSpeed = dialogContent.findViewById(R.id.edtRitardandoSpeed);
        final LinearLayout layRitardando = dialogContent.findViewById(R.id.layDialogRitardando);
        // Set before setChecked below, so checking the box from the project's value also shows the
        // fields; if the box stays unchecked, the layout keeps the visibility given in the XML.
        chkRitarando.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    layRitardando.setVisibility(View.VISIBLE);
                } else {
                    layRitardando.setVisibility(View.GONE);
                }
            }
        });
        chkRitarando.setChecked(project.ritBars > 0);
        // When the ritardando is off, the bars field is prefilled with 2 so that turning it on
        // starts from a ready value.
        if( project.ritBars == 0){
            edtBars.setText("2");
        }else{
        edtBars.setText(String.valueOf(project.ritBars)); }
        // The speed is prefilled even when the ritardando is off, because turning it off keeps the
        // last speed.
        edtSpeed.setText(String.valueOf(project.ritSpeed));
        builder.setView(dialogContent);
        builder.setPositiveButton(R.string.Ok, null);
        // The empty listener leaves the default behaviour: the dialog closes and the project keeps
        // its values.
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Turning it off only zeroes ritBars; ritSpeed is left as it was and shows
                        // again next time.
                        if (!chkRitarando.isChecked()) {
                            project.ritBars = 0;
                            dialogInterface.dismiss();
                        } else {
                            if (edtBars.getText().toString().length() == 0) {
                                new MessageDialog(context, R.string.ritardando, R.string.invalidNumberOfBars, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            if (edtSpeed.getText().toString().length() == 0) {
                                new MessageDialog(context, R.string.ritardando, R.string.invalidPercentageValue, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // A field without a number, such as one too large for an int,
                            // counts as 0 and is refused below.
                            int ritBars = Settings.parseNumber(edtBars.getText().toString(), 0);
                            int ritSpeed = Settings.parseNumber(edtSpeed.getText().toString(), 0);
                            if (ritBars < 1) {
                                new MessageDialog(context, R.string.ritardando, R.string.invalidNumberOfBars, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // The speed must be from 1 to 99, so 50 passes while 0 or 100 is
                            // refused.
                            if (ritSpeed < 1 || ritSpeed > 99) {
                                new MessageDialog(context, R.string.ritardando, R.string.invalidPercentageValue, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                                return;
                            }
                            // Both values are written only after every check has passed, so a
                            // refused entry leaves the project unchanged.
                            project.ritBars = ritBars;
                            project.ritSpeed = ritSpeed;
                            dialogInterface.dismiss();
                        }
                    }
                });
            }
        });
    }

    public void show() {
        alertDialog.show();
    }
}
