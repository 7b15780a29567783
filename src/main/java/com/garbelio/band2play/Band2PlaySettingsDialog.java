/*
 * Builds a settings dialog whose three spinners edit the stored ViewsPerRow, SwingStrength and
 * SoundFont values, each kept as a spinner position. The dialog is built in the constructor and
 * shown by show(). OK stores all three selections, and Cancel stores nothing. Changing bars per
 * row shows an information message, and changing the sound bank shows a restart message.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Band2PlaySettingsDialog {
    AlertDialog alertDialog;
    Context context;

    public Band2PlaySettingsDialog(final Context context) {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.band2playsettings);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(R.layout.dialog_band2play_settings, null);
        builder.setView(dialogView);

        String[] barsPerRow = context.getResources().getStringArray(R.array.barsPerRowSetting);
        final Spinner spinViewsPerRow = (Spinner) dialogView.findViewById(R.id.spinDialogBand2PlaySettingsParsPerRow);
        ArrayAdapter<CharSequence> barsPerRowAdapter = new ArrayAdapter<CharSequence>(context,
                R.layout.support_simple_spinner_dropdown_item, barsPerRow);
        spinViewsPerRow.setAdapter(barsPerRowAdapter);
        // Each stored setting is a spinner index, so it selects the item directly; 0 is used when
        // nothing is stored.
        spinViewsPerRow.setSelection(Settings.getIntSetting(context, "ViewsPerRow", 0));

        // Read once when the dialog is built, so OK can compare against the value as it was before
        // this dialog.
        final int oldViewsPerRow = Settings.getIntSetting(context, "ViewsPerRow", 0);

        String[] swingStrengthValues = context.getResources().getStringArray(R.array.swingStrengthValues);
        final Spinner spinSwingStrength = (Spinner) dialogView.findViewById(R.id.spinDialogBand2PlaySettingsSwingStrength);

        ArrayAdapter<CharSequence> swingStrengthAdapter = new ArrayAdapter<CharSequence>(context,
                R.layout.support_simple_spinner_dropdown_item, swingStrengthValues);
        spinSwingStrength.setAdapter(swingStrengthAdapter);
        spinSwingStrength.setSelection(Settings.getIntSetting(context, "SwingStrength", 0));

        final Spinner spinSoundBank = (Spinner) dialogView.findViewById(R.id.spinDialogBand2PlaySettingsSoundBank);
        // Only the selection is set for this spinner; no adapter is given here, so its items come
        // from the inflated view.
        spinSoundBank.setSelection(Settings.getIntSetting(context, "SoundFont", 0));

        // set button
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saved before the comparison, which uses oldViewsPerRow rather than reading the
                // setting back.
                Settings.putSetting(context, "ViewsPerRow", spinViewsPerRow.getSelectedItemPosition());
                if(oldViewsPerRow != spinViewsPerRow.getSelectedItemPosition()) {
                    // bars per row changed message
                    MessageDialog messageDialogMes = new MessageDialog(context, R.string.band2playsettings, R.string.barsPerRowChange,
                            MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK);
                    messageDialogMes.show();
                }

                Settings.putSetting(context, "SwingStrength", spinSwingStrength.getSelectedItemPosition());

                // The stored value is compared before it is overwritten below; swapping these
                // steps would hide every change.
                if (Settings.getIntSetting(context, "SoundFont", 0) != spinSoundBank.getSelectedItemPosition()) {
                    // please restart message
                    MessageDialog messageDialogRestart = new MessageDialog(context, R.string.band2playsettings, R.string.pleaseRestart,
                            MessageDialog.MessageDialogType.INFORMATION, MessageDialog.MessageDialogButtons.OK);
                    messageDialogRestart.show();
                }
                Settings.putSetting(context, "SoundFont", spinSoundBank.getSelectedItemPosition());
            }

        });

        // set cancel button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });

        // Created once here; show() displays this same dialog with the selections made at
        // construction.
        alertDialog = builder.create();
    }


    public void show() {
        alertDialog.show();
    }

}
