/*
 * Shows a chord picker built from three spinners (bass tone, additions, extra bass tone), preset
 * from an existing chord, and reports the result through a ChordSelectionListener. The constructor
 * builds and creates the dialog, and show and cancel act on that instance. Save reports either a
 * bar instruction with empty additions and extra bass, or all three selected strings. Delete
 * reports three empty strings, and Cancel calls canceled(). Every button handler calls the
 * listener directly, so setChordSelectionListener must be called before the user can press a
 * button.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog to select a chord.
 */
public class ChordSelectorDialog {

    /**
     * The dialog to be shown
     */
    Dialog dialog;

    /**
     * The listener, called when a selection is made
     */
    ChordSelectionListener chordSelectionListener;

    /**
     * Constructor of the chordSelectorDialog
     *
     * @param context  The context of the parent
     * @param oldChord The old chord to be edited
     */
    public ChordSelectorDialog(final Context context, Chord oldChord) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_chord_selector, null);

        builder.setView(view);
        builder.setTitle(R.string.selectChord);

        final Spinner spinBassTone = view.findViewById(R.id.spinDialogChordSelectorBassTone);
        final Spinner spinAdditionals = view.findViewById(R.id.spinDialogChordSelectorAdditionals);
        final Spinner spinExtraBassTone = view.findViewById(R.id.spinDialogChordSelectorExtraBassTone);

        final String[] toneArray = context.getResources().getStringArray(R.array.bassTones);
        ArrayAdapter<String> extraBassAdapter = new ArrayAdapter<>(context, R.layout.row_solid_spinner_item,
                toneArray);

        final ArrayList<String> bassTones = new ArrayList<>();
        final ArrayList<String> extraBassTones = new ArrayList<>();

        for (String tone : toneArray) {
            bassTones.add(tone);
            extraBassTones.add(tone);
        }
        // Both inserts go to index 1, so ":" ends up before "." right after the first tone: for
        // tones [a, b, c] the list becomes [a, ":", ".", b, c]. Only the main bass spinner offers
        // these bar instructions; the extra bass spinner keeps the plain array.
        bassTones.add(1, ".");
        bassTones.add(1, ":");

        ArrayAdapter<String> bassAdapter = new ArrayAdapter<>(context, R.layout.row_solid_spinner_item, bassTones.toArray(new String[bassTones.size()]));

        spinBassTone.setAdapter(bassAdapter);
        spinExtraBassTone.setAdapter(extraBassAdapter);

        // The old chord is matched by exact string equality against the list that includes the
        // inserted markers, so its position already accounts for the two extra entries.
        spinBassTone.setSelection(bassTones.indexOf(oldChord.bassTone));

        final String[] additionalsArray = context.getResources().getStringArray(R.array.additionals);

        // Sort the additionalTones
        Arrays.sort(additionalsArray);

        // The list is backed by the sorted array that also feeds the adapter, so indexOf returns
        // the same position the spinner displays.
        final List<String> additionals = Arrays.asList(additionalsArray);

        ArrayAdapter<String> additionalsAdapter = new ArrayAdapter<>(context, R.layout.row_solid_spinner_item, additionalsArray);

        spinAdditionals.setAdapter(additionalsAdapter);
        spinAdditionals.setSelection(additionals.indexOf(oldChord.additions));
        spinExtraBassTone.setSelection(extraBassTones.indexOf(oldChord.extraBassTone));

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String bassTone = spinBassTone.getSelectedItem().toString().trim();
                // The trimmed selection is a bar instruction when it is ":" or ".", or when it
                // trims to empty. In that case the additions and extra bass tone are sent as empty
                // strings, whatever the other spinners show. The chord branch passes the untrimmed
                // strings.
                if (bassTone.equals(".") || bassTone.equals(":") || bassTone.equals("")) {

                    // This is a barInstruction
                    chordSelectionListener.chordSelected(bassTone, "", "");

                } else {

                    // This is a chord
                    chordSelectionListener.chordSelected(spinBassTone.getSelectedItem().toString(), spinAdditionals.getSelectedItem().toString(), spinExtraBassTone.getSelectedItem().toString());
                }
            }
        });

        builder.setNeutralButton(R.string.delete2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Three empty strings mean "remove this chord" to the listener; it is the same
                // shape as an empty bar instruction.
                chordSelectionListener.chordSelected("", "", "");
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                chordSelectionListener.canceled();
            }
        });

        dialog = builder.create();
    }

    public void setChordSelectionListener(ChordSelectionListener chordSelectionListener) {
        this.chordSelectionListener = chordSelectionListener;
    }

    /**
     * Shows the dialog
     */
    public void show() {
        dialog.show();
    }

    /**
     * Cancels the dialog
     */
    public void cancel() {
        dialog.cancel();
    }

    interface ChordSelectionListener {
        void chordSelected(String bassTone, String additions, String extraBassTone);

        void canceled();
    }
}
