/*
 * Shows a volume mixer for a project's style, with one row and a 0–127 slider for each style
 * instrument. The adapter keeps a working int array copied from the starting values, and the
 * sliders write into it. Only OK copies that array into a new project.mixerValues list; Cancel
 * leaves the project untouched. Reset swaps in a fresh adapter seeded from each instrument's
 * default volume, and the dialog stays open.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class MixerDialog {
    Context context;
    AlertDialog alertDialog;
    ListView lstMixer;
    MixerListAdapter mixerListAdapter;
    Project project;

    /**
     * project.mixerValues must hold one value per style instrument, in the same order, because
     * rows index the working array by position.
     */
    public MixerDialog(Context context, final Project project) {
        this.context = context;
        this.project = project;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout lay = new LinearLayout(context);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(10,10,10,10);
        builder.setView(lay);

        lstMixer = new ListView(context);
        lstMixer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lay.addView(lstMixer);

        // Turning the instruments into an array lets list position n match index n in mixerValues.
        mixerListAdapter = new MixerListAdapter(context, project.style.instruments.toArray(new Style.Instrument[project.style.instruments.size()]), project.mixerValues);
        lstMixer.setAdapter(mixerListAdapter);

        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK reads whichever adapter the field holds at that moment, so after a reset it
                // saves the defaults plus any later slider moves. The old list object is replaced
                // rather than edited.
                project.mixerValues = new ArrayList<>();
                for( int i=0; i<mixerListAdapter.newValues.length; i++) {
                    project.mixerValues.add(mixerListAdapter.newValues[i]);
                }
            }
        });

        // The empty handler simply closes the dialog, and the slider edits are dropped along with
        // the adapter.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            }
        });

        // The null listener only creates the button; its real handler is attached once the dialog
        // is showing.
        builder.setNeutralButton(R.string.reset, null);

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // set here so that pressing reset does not close the dialog
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset puts the style's default volumes into a new adapter's working
                        // array; project.mixerValues changes only on OK.
                        ArrayList<Integer> defaultValues = new ArrayList<>();
                        for (int i=0; i<project.style.instruments.size(); i++) {
                            defaultValues.add(project.style.instruments.get(i).volume);
                        }

                        // The old adapter and its unsaved edits are discarded and the list is
                        // rebound to the defaults.
                        mixerListAdapter = new MixerListAdapter(MixerDialog.this.context, project.style.instruments.toArray(new Style.Instrument[project.style.instruments.size()]), defaultValues);
                        lstMixer.setAdapter(mixerListAdapter);
                    }
                });
            }
        });
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * Rows are built in getView. The adapter does not write to mixerValues, the starting list;
     * newValues is the working copy that the OK button reads.
     */
    class MixerListAdapter extends ArrayAdapter<Style.Instrument> {
        Style.Instrument[] instruments;
        Context context;
        ArrayList<Integer> mixerValues;
        int[] newValues;

        public MixerListAdapter(Context context, Style.Instrument[] instruments, ArrayList<Integer> mixerValues) {
            super(context, R.layout.row_mixer, instruments);
            this.instruments = instruments;
            this.context = context;
            this.mixerValues = mixerValues;

            newValues = new int[mixerValues.size()];
            for (int i=0; i<newValues.length; i++) {
                newValues[i] = mixerValues.get(i);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Style.Instrument instrument = instruments[position];

            // Each call inflates a new row, so every row gets its own listener bound to its final
            // position.
            View rowView = LayoutInflater.from(context).inflate(R.layout.row_mixer, null);
            TextView txwInstrument = (TextView) rowView.findViewById(R.id.txwRowMixerInstrument);
            final TextView txwVolume = (TextView) rowView.findViewById(R.id.txwRowMixerVolume);
            SeekBar seekBar = (SeekBar) rowView.findViewById(R.id.seekBarRowMixer);

            txwInstrument.setText(instrument.name);
            // The range is set before setProgress, because the bar's default maximum of 100 would
            // clamp stored values above it.
            seekBar.setMax(127);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    txwVolume.setText(String.valueOf(progress));
                    newValues[position] = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // The listener is already attached, so any non-zero stored value also reaches the
            // volume label through onProgressChanged. Writing it back into newValues leaves it
            // unchanged.
            seekBar.setProgress(newValues[position]);

            return rowView;
        }
    }
}
