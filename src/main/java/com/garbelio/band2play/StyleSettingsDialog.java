/*
 * Edits a Style's name, author, tempo range, description, genre, swing flag and recommended time
 * signatures in a dialog. The edited values are copied into the passed Style only when OK is
 * pressed with a valid name, and nothing here saves the style to disk. Until then, the recommended
 * signatures are kept as comma-joined text in a TextView. The inner TimeSignatureSelectDialog
 * offers the bar times the style's substyles support, and its result replaces that text, which OK
 * then parses back into Bar.BarTime values. This round trip relies on new Bar.BarTime(String)
 * reading what Bar.BarTime.toString writes.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StyleSettingsDialog {
	Context context;
	AlertDialog alertDialog;
	
	public StyleSettingsDialog(final Context context, final Style style) {
		this.context = context;

		AlertDialog.Builder b = new AlertDialog.Builder(context);

		View v = LayoutInflater.from(context).inflate(R.layout.dialog_style_settings, null);

		final EditText 
			edtStyleName = v.findViewById(R.id.edtDialogStyleSettingsName),
			edtAuthor = v.findViewById(R.id.edtDialogStyleSettingsAuthor),
			edtRecommandedTempoRange = v.findViewById(R.id.edtDialogStyleSettingsTempoRange),
			edtDescription = v.findViewById(R.id.edtDialogStyleSettingsDescription);
		final TextView txwRecommandedTimeSignatures = v.findViewById(R.id.txwDialogStyleSettingsRecommandedTimeSignatures);
		Button btnRecommandedTimeSignatures = v.findViewById(R.id.btnDialogStyleSettingsSelectRecommandedTimeSignatures);
		final Spinner spinGenre = v.findViewById(R.id.spinDialogStyleSettingsGenre);
		final CheckBox chkSwing = v.findViewById(R.id.chkDialogStyleSettingsSwing);

		edtStyleName.setText(style.name);
		edtAuthor.setText(style.author);
		edtRecommandedTempoRange.setText(style.tempoRange);
		edtDescription.setText(style.description);
		
		chkSwing.setChecked(style.swing);
		
		List<String> genres = Arrays.asList(context.getResources().getStringArray(R.array.genreList));
		
		// The index in R.array.genreList is used as the spinner position, which matches only while
		// the spinner lists that array in the same order. An unknown genre falls back to the first
		// entry.
		if(genres.contains(style.genre)) {
			spinGenre.setSelection(genres.indexOf(style.genre));
		} else {
			spinGenre.setSelection(0);
		}
		
		// The empty list is set on the style itself, so the join below and the later parsing never
		// meet null.
		if(style.recommendedBarTimes == null) {
			style.recommendedBarTimes = new ArrayList<Bar.BarTime>();
		}
		
		String recommandedTimeSignatures = "";

		for (int i = 0; i < style.recommendedBarTimes.size(); i++) {
			recommandedTimeSignatures += style.recommendedBarTimes.get(i)
					.toString();
			if (i < style.recommendedBarTimes.size() - 1) {
				recommandedTimeSignatures += ", ";
			}
		}

		txwRecommandedTimeSignatures.setText(recommandedTimeSignatures);

		btnRecommandedTimeSignatures
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new TimeSignatureSelectDialog(
								style,
								txwRecommandedTimeSignatures.getText()
										.toString())
								.setOnTimeSignaturesSelected(new OnTimeSignaturesSelected() {
									@Override
									public void selectionFinished(
											String selection) {
										txwRecommandedTimeSignatures
												.setText(selection);
									}
								});
					}
				});

		b.setView(v);
		b.setTitle(R.string.styleSettings);
		// No listener is set here. The real one is attached in onShow so that a refused name can
		// keep the dialog open, since the default button handling would dismiss it.
		b.setPositiveButton(R.string.Ok, null);
		// Cancel only closes the dialog: the style keeps its old values and no callback runs.
		b.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog = b.create();
		alertDialog
				.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
					@Override
					public void onShow(final DialogInterface dialog) {
						Button b = alertDialog
								.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The trimmed name, which is what gets saved, needs at least 3
								// characters, so "  ab" is refused.
								if(edtStyleName.getText().toString().trim().length() < 3) {
									new MessageDialog(context, R.string.styleSettings, R.string.invalidStyleName, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
									return;
								}
								
								// The style is changed only from here on, so a refused name leaves
								// its edited fields untouched.
								style.name = edtStyleName.getText().toString().trim();
								style.author = edtAuthor.getText().toString()
										.trim();
								style.description = edtDescription.getText()
										.toString().trim();
								style.tempoRange = edtRecommandedTempoRange
										.getText().toString().trim();
								// Stores the spinner's displayed text as the genre, which the
								// constructor later matches back against R.array.genreList.
								style.genre = spinGenre.getSelectedItem().toString();
								style.swing = chkSwing.isChecked();
								
								String timeSignaturesStr = txwRecommandedTimeSignatures
										.getText().toString();

								// Splits the ", "-joined text; each piece is trimmed before
								// parsing, and an empty text gives no bar time.
								String[] timeSignaturesArr = timeSignaturesStr.split(",");

								style.recommendedBarTimes = new ArrayList<Bar.BarTime>();

								for (String s : timeSignaturesArr) {
									if (s.trim().length() > 0)
										style.recommendedBarTimes.add(new Bar.BarTime(s
												.trim()));
								}

								// The dialog is dismissed by hand because the replacing click
								// listener removed the default close-on-click.
								dialog.dismiss();
							}
						});
					}
				});
	}
	
	public void show() {
		alertDialog.show();
	}

	/**
	 * Lets the user tick recommended time signatures among those the style's substyles support.
	 * The constructor shows the dialog at once, and the listener set afterwards by the chained
	 * setter is in place before any click can happen.
	 */
	class TimeSignatureSelectDialog {
		OnTimeSignaturesSelected onTimeSignaturesSelected;

		public void setOnTimeSignaturesSelected(
				OnTimeSignaturesSelected onTimeSignaturesSelected) {
			this.onTimeSignaturesSelected = onTimeSignaturesSelected;
		}

		public TimeSignatureSelectDialog(Style style, String timeSignatures) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.selectRecommendedTimeSignatures);

			ListView lv = new ListView(context);

			// Called before style.substyles is read below.
			style.loadSubstyles();

			ArrayList<Bar.BarTime> supportedBarTimes = new ArrayList<Bar.BarTime>();

			for (String substyle : style.substyles) {
				ArrayList<Bar.BarTime> barTimes = style
						.getSupportedBarTimes(substyle);

				for (Bar.BarTime bt : barTimes) {
					// contains relies on Bar.BarTime equality, so a bar time offered by several
					// substyles is listed once.
					if (!supportedBarTimes.contains(bt)) {
						supportedBarTimes.add(bt);
					}
				}
			}

			final ArrayList<Bar.BarTime> selectionCopy = new ArrayList<Bar.BarTime>();

			// Entries from the text that no substyle supports stay in the selection and are
			// written back on close, though no checkbox shows them.
			for (String s : timeSignatures.split(",")) {
				if (s.trim().length() > 0)
					selectionCopy.add(new Bar.BarTime(s.trim()));
			}

			final BarTimeSelectorAdapter barTimeSelectorAdapter = new BarTimeSelectorAdapter(
					context, supportedBarTimes, selectionCopy);
			lv.setAdapter(barTimeSelectorAdapter);

			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lv.setLayoutParams(lp);

			// Padding is in pixels, not density-independent units.
			lv.setPadding(10, 10, 10, 10);

			b.setView(lv);
			b.setPositiveButton(R.string.close,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String timeSignatures = "";
							// Entries are joined in selection order, so newly ticked ones come
							// after the existing ones rather than in list order.
							for (int i = 0; i < selectionCopy.size(); i++) {
								timeSignatures += selectionCopy.get(i)
										.toString();
								if (i < selectionCopy.size() - 1) {
									timeSignatures += ", ";
								}
							}

							onTimeSignaturesSelected
									.selectionFinished(timeSignatures);
						}
					});
			// Closing with back gives no callback, so the TextView keeps its previous text.
			b.create().show();
		}
	}

	interface OnTimeSignaturesSelected {
		public void selectionFinished(String selection);
	}
	
	/**
	 * Each row's checkbox edits the shared selection list in place, and that list is the same
	 * object the close button joins.
	 */
	class BarTimeSelectorAdapter extends ArrayAdapter<Bar.BarTime> {
		Context context;
		ArrayList<Bar.BarTime> selection;
		ArrayList<Bar.BarTime> allBarTimes;

		public BarTimeSelectorAdapter(Context context,
				ArrayList<Bar.BarTime> allBarTimes, ArrayList<Bar.BarTime> selection) {
			super(context, R.layout.row_bar_time_selector, allBarTimes);
			this.context = context;
			this.selection = selection;
			this.allBarTimes = allBarTimes;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.row_bar_time_selector, null);

			CheckBox chkSelected = v
					.findViewById(R.id.chkRowBarTimeSelector);

			chkSelected.setText(allBarTimes.get(position).toString());
			// The checked state is set before the listener is attached, so filling the row does
			// not change the selection.
			chkSelected
					.setChecked(selection.contains(allBarTimes.get(position)));
			chkSelected
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							// The contains checks keep the selection free of duplicates and make
							// repeated events harmless.
							if (isChecked) {
								if (!selection.contains(allBarTimes.get(position))) {
									selection.add(allBarTimes.get(position));
								}
							} else {
								if (selection.contains(allBarTimes.get(position))) {
									selection.remove(allBarTimes.get(position));
								}
							}
						}
					});

			return v;
		}
	}
}
