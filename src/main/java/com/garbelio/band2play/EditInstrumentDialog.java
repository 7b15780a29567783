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

import com.garbelio.band2play.midisound.EmergencySoundbank;

import java.util.ArrayList;

/**
 * To edit an instrument.
 */
public class EditInstrumentDialog {

    /**
     * The dialog to be shown
     */
    AlertDialog alertDialog;

    /**
     * The method to call when we are done with editing
     */
    OnEditInstrument onEditInstrument;

    /**
     * The context we use (actually the parent activity)
     */
    Context context;

    /**
     * Constructor for an editInstrumentDialog
     *
     * @param context   The context we use
     * @param instrumentNotes The old instrument information we start to edit
     */
    public EditInstrumentDialog(final Context context, final Style.InstrumentNotes instrumentNotes) {

        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.editInstrument);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_edit_instrument, null);
        builder.setTitle(R.string.editInstrument);
        builder.setView(view);

        final EditText edtVolume = view.findViewById(R.id.edtDialogEditInstrumentVolume);
        final Spinner spinInstrument = view.findViewById(R.id.spinDialogEditInstrumentName);

        // Drums first, then the General MIDI instruments
        ArrayList<String> soundList = new ArrayList<>();
        // Drums sit at position 0, so every General MIDI instrument is one place after its midiID.
        soundList.add(context.getString(R.string.drums));
        String[] soundStringList = EmergencySoundbank.general_midi_instruments;
        for (String instrument : soundStringList) {
            soundList.add(instrument);
        }

        String[] instruments = soundList.toArray(new String[soundList.size()]);

        final ArrayAdapter<String> instrumentsAdapter = new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, instruments);

        spinInstrument.setAdapter(instrumentsAdapter);

        edtVolume.setText(String.valueOf(instrumentNotes.instrument.volume));

        if (!instrumentNotes.instrument.drums) {
            // midiID 0 selects position 1, the first General MIDI instrument.
            spinInstrument.setSelection(instrumentNotes.instrument.midiID + 1);
        } else {
            spinInstrument.setSelection(0);
        }

        builder.setPositiveButton(R.string.Ok, null); // the click handler is set in onShow, so invalid input keeps the dialog open

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here
            }
        });

        alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {

                // The buttons exist only once the dialog is shown. This handler replaces the
                // automatic dismiss, so invalid input keeps the dialog open.
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Volume must be a whole number within 0 to 127 inclusive, the MIDI data
                        // value range. Text without a number counts as -1.
                        int volume = Settings.parseNumber(edtVolume.getText().toString().trim(), -1);
                        if (volume >= 0 && volume <= 127) {

                            // Fields are written into instrumentNotes in place, and only after
                            // validation. Position 0 means drums.
                            instrumentNotes.instrument.drums = spinInstrument.getSelectedItemPosition() == 0;

                            // The name is the shown label, so drums get the drums string resource.
                            instrumentNotes.instrument.name = instrumentsAdapter.getItem(spinInstrument.getSelectedItemPosition());

                            if (!instrumentNotes.instrument.drums) {
                                // Undoes the drums offset: position 5 gives midiID 4.
                                instrumentNotes.instrument.midiID = spinInstrument.getSelectedItemPosition() - 1;
                            } else {
                                // Drums store 250. On load, the drums flag, not midiID, selects
                                // position 0.
                                instrumentNotes.instrument.midiID = 250;
                            }

                            instrumentNotes.instrument.volume = volume;

                            // The callback runs before the dialog is dismissed.
                            onEditInstrument.closed(true);
                            dialogInterface.dismiss();

                        } else {
                            new MessageDialog(context, R.string.editInstrument, R.string.invalidVolume2, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                        }

                    }
                });
            }
        });
    }

    /**
     * Set the method we call, when editing is finished
     *
     * @param onEditInstrument The method to be called
     */
    public void setOnEditInstrument(OnEditInstrument onEditInstrument) {
        // Must be set before OK is pressed, since the handler calls it without a null check.
        this.onEditInstrument = onEditInstrument;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        alertDialog.show();
    }

    /**
     * The call back method for this kind of dialogs
     */
    interface OnEditInstrument {
        void closed(boolean finished);
    }
}
