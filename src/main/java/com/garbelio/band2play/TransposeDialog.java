/*
 * Re-spells every chord of a project into another key. The constructor fills a spinner with the
 * key names and preselects the current key. OK converts each chord of each bar from that key to
 * the picked one, stores the new key and redraws every bar through the ProjectView; Cancel does
 * nothing.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Moves every chord of the project from its key (project.transpose) to the key the user picks.
 * Keys count fifths from C, as in Chord.transpose: the spinner holds Cb (-7) to C# (7). Nothing is
 * saved here.
 */
public class TransposeDialog {

    /**
     * Ordered by fifths, so key number k sits at index k + KEY_OFFSET: key 0 gives index 7, C, and
     * key -3 gives index 4, Eb.
     */
    static final String[] KEY_NAMES = {"Cb", "Gb", "Db", "Ab", "Eb", "Bb", "F", "C", "G", "D", "A", "E", "B", "F#", "C#"};
    static final int KEY_OFFSET = 7;

    AlertDialog alertDialog;

    public TransposeDialog(Context context, final Project project, final ProjectView projectView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.transpose);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_transpose, null);
        final Spinner spinKey = (Spinner) dialogView.findViewById(R.id.spinDialogTransposeKey);
        spinKey.setAdapter(new ArrayAdapter<>(context, R.layout.support_simple_spinner_dropdown_item, KEY_NAMES));
        // project.transpose must lie in -7..7 for this index to fall inside the 15 entries.
        spinKey.setSelection(project.transpose + KEY_OFFSET);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int keyNew = spinKey.getSelectedItemPosition() - KEY_OFFSET;
                // One flag array is shared by every chord.transpose call across all bars, so
                // whatever one call records carries into the next.
                boolean[] hasFlatsOrSharps = new boolean[1];
                ArrayList<Integer> bars = new ArrayList<>();
                for (int b = 0; b < project.bars.size(); b++) {
                    for (Chord chord : project.bars.get(b).chords) {
                        // Converts from the still-stored old key, which is why project.transpose
                        // is overwritten only after the loop; setting it first would pass the same
                        // key as both old and new.
                        chord.transpose(project.transpose, keyNew, hasFlatsOrSharps);
                    }
                    // Every bar index is queued, chords or not, so the whole grid is redrawn.
                    bars.add(b);
                }
                project.transpose = keyNew;
                projectView.reDrawBars(bars);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        alertDialog = builder.create();
    }

    public void show() {
        alertDialog.show();
    }
}
