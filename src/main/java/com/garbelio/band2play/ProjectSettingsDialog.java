/*
 * Edits a project's title, author, artist and tempo in a dialog that also shows the creation and
 * last-edit dates. OK checks the input and copies it into the Project fields only when it is
 * valid; it does not call save. show displays the dialog built in the constructor.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ProjectSettingsDialog {

    AlertDialog alertDialog;
    Project project;
    Context context;
    public ProjectSettingsDialog(final Context context, final Project project) {
        this.context = context;
        this.project = project;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.projectSettings);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_project_settings, null);

        final EditText edtAuthor = (EditText) dialogView.findViewById(R.id.edtDialogProjectSettingsAuthor);
        final EditText edtArtist = (EditText) dialogView.findViewById(R.id.edtDialogProjectSettingsArtist);
        final EditText edtTitle = (EditText) dialogView.findViewById(R.id.edtDialogProjectSettingsTitle);
        final EditText edtTempo = (EditText) dialogView.findViewById(R.id.edtDialogProjectSettingsTempo);
        TextView txwCreationDate = (TextView) dialogView.findViewById(R.id.txwDialogProjectSettingsCreationDate);
        TextView txwModificationDate = (TextView) dialogView.findViewById(R.id.txwDialogProjectSettingsModificationDate);

        edtArtist.setText(project.artist);
        edtAuthor.setText(project.author);
        edtTitle.setText(project.name);
        edtTempo.setText(String.valueOf(project.tempo));

        // Uses the date format of the default locale, without the time of day.
        DateFormat df = SimpleDateFormat.getDateInstance();
        txwCreationDate.setText(df.format(project.creationDate.getTime()));
        txwModificationDate.setText(df.format(project.lastEditDate.getTime()));

        builder.setView(dialogView);
        // The real OK handler is attached in onShow. A builder listener would close the dialog
        // after any click, even when the input is invalid.
        builder.setPositiveButton(R.string.Ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // The button exists only once the dialog is shown, which is why this lookup runs
                // in onShow.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check name
                        if(edtTitle.getText().toString().trim().length() == 0) {
                            MessageDialog dlg = new MessageDialog(context, R.string.projectSettings, R.string.invalidProjectName, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            dlg.show();
                            return;
                        }

                        // Tempo must be from 1 to 1000. Text without a number, such as an empty
                        // field or one too large for an int, counts as 0.
                        int tempo = Settings.parseNumber(edtTempo.getText().toString().trim(), 0);
                        if(tempo < 1 || tempo > 1000) {
                            MessageDialog dlg = new MessageDialog(context, R.string.projectSettings, R.string.invalidTempo, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                            dlg.show();
                            return;
                        }

                        // The fields are assigned only after both checks pass, so a rejected input
                        // leaves the project unchanged.
                        project.author = edtAuthor.getText().toString().trim();
                        project.name = edtTitle.getText().toString().trim();
                        project.artist = edtArtist.getText().toString().trim();
                        project.tempo = tempo;

                        // Closes the dialog by hand, since this listener replaces the button's
                        // default close.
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
