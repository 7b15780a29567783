/*
 * Builds a two-step style picker: a genre spinner filled from StyleManager's genre counts, and a
 * style spinner rebuilt for each chosen genre, with a detail panel for the picked style. The
 * chosen genre drives getStylesByGenre and the chosen style drives the detail text. The OK button
 * hands the selected list entry to the OnStyleSelectedListener, while Cancel and a cancelled
 * dialog both report cancelled. setOnStyleSelectedListener must be called before the user presses
 * a button, since the listener is used without a null check.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class StyleSelectDialog {
	Context context;
	OnStyleSelectedListener onStyleSelectedListener;
	AlertDialog alertDialog;
	
	/**
	 * Replaced on every genre selection, and the OK handler reads whichever adapter is current.
	 */
	StyleListAdapter styleListAdapter;
	
	GenreListAdapter genreListAdapter;
	HashMap<String, Integer> genres;
	
	public void setOnStyleSelectedListener(OnStyleSelectedListener onStyleSelectedListener) {
		this.onStyleSelectedListener = onStyleSelectedListener;
	}
	
	interface OnStyleSelectedListener {
		public void styleSelected(Style selectedStyle);
		public void cancelled();
	}
	
	public StyleSelectDialog(final Context context) {
		this.context = context;
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.selectStyle);
		
		View v = LayoutInflater.from(context).inflate(R.layout.dialog_select_style, null);
		b.setView(v);
		
		genres = StyleManager.getAvailableGenres(context);

		final Spinner spinGenre, spinStyles;
		spinGenre = (Spinner) v.findViewById(R.id.spinDialogSelectStyleGenre);
		spinStyles = (Spinner) v.findViewById(R.id.spinDialogSelectStyleStyle);
		
		final TextView
			txwStyleName = (TextView) v.findViewById(R.id.txwSelectStyleTitle), 
			txwStyleDescription = (TextView) v.findViewById(R.id.txwSelectStyleDescription), 
			txwStyleAuthor = (TextView) v.findViewById(R.id.txwSelectStyleAuthor), 
			txwStyleRecommendedBarTimes = (TextView) v.findViewById(R.id.txwSelectStyleRecommendedBarTimes), 
			txwStyleSupportedBarTimes = (TextView) v.findViewById(R.id.txwSelectStyleSupportedTimeSignatures), 
			txwStyleTempoRange = (TextView) v.findViewById(R.id.txwSelectStyleTempoRange),
			txwStyleDate = (TextView) v.findViewById(R.id.txwSelectStyleDate),
			txwAdditionalInformation = (TextView) v.findViewById(R.id.txwSelectStyleAdditionalInformation);

		// Keys and values come from the same unchanged HashMap, so their iteration orders line up
		// and position i holds a genre together with its count. Genres appear in hash order, not
		// sorted.
		genreListAdapter = new GenreListAdapter(context, genres.keySet().toArray(new String[genres.size()]), genres.values().toArray(new Integer[genres.size()]));
		spinGenre.setAdapter(genreListAdapter);
		spinGenre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String selectedGenre = genreListAdapter.getItem(position);
				
				// Each genre change rereads every style file through StyleManager and swaps in a
				// new adapter.
				styleListAdapter = new StyleListAdapter(context, StyleManager.getStylesByGenre(context, selectedGenre));
				spinStyles.setAdapter(styleListAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		spinStyles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				Style s;
				
				try {
					// The details come from a fresh read of the style's file. If that read fails,
					// the entry already in the list is shown instead.
					s = new Style(styleListAdapter.getItem(position).pathToLocalFile);
				} catch (IOException e) {
					s = styleListAdapter.getItem(position);
				}
				
				txwStyleName.setText(s.name);
				txwStyleAuthor.setText(s.author);
				txwStyleDescription.setText(s.description);
				txwStyleTempoRange.setText(s.tempoRange);
				
				if(s.swing) {
					txwAdditionalInformation.setText(R.string.thisStyleUsesSwing);
				} else {
					txwAdditionalInformation.setText("");
				}
				
				txwStyleRecommendedBarTimes.setText(serializeBarTimeArrayList(s.recommendedBarTimes));
				txwStyleSupportedBarTimes.setText(serializeBarTimeArrayList(s.getSupportedBarTimes(null)));
				
				// M gives the month without zero padding, and a single y gives the full year.
				SimpleDateFormat format = new SimpleDateFormat("M/y");
				txwStyleDate.setText(format.format(s.calLastEditDate.getTime()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		b.setPositiveButton(R.string.Ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A negative position means no style is selected, so cancelled is reported
				// instead. The entry handed on is the list's entry, not the copy reread for the
				// details.
				if(spinStyles.getSelectedItemPosition() >= 0) {
					onStyleSelectedListener.styleSelected(styleListAdapter.getItem(spinStyles.getSelectedItemPosition()));
				} else {
					onStyleSelectedListener.cancelled();
				}
			}
		});
		b.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onStyleSelectedListener.cancelled();				
			}
		});
		// Cancelling the dialog, as with the back key, skips the buttons, so this reports it the
		// same way as Cancel.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onStyleSelectedListener.cancelled();
			}
		});
		
		alertDialog = b.create();
	}
	
	public void show() {
		alertDialog.show();
	}
	
	/**
	 * Puts ", " between the bar times and nothing after the last one, so two entries A and B give
	 * "A, B" and an empty list gives an empty string.
	 */
	private String serializeBarTimeArrayList(ArrayList<Bar.BarTime> a) {
		String result = "";
		for(int i=0;i<a.size();i++) {
			result += a.get(i).toString();
			
			if(i < a.size()-1) {
				result += ", ";
			}
		}
		
		return result;
	}
	
	/**
	 * Shows each genre with its style count, where genres and availabilities are parallel arrays
	 * read at the same position.
	 */
	class GenreListAdapter extends ArrayAdapter<String> {
		Context context;
		String[] genres;
		Integer[] availabilities;

		public GenreListAdapter(Context context, String[] genres, Integer[] availabilities) {
			super(context, R.layout.row_genre, genres);
			this.genres = genres;
			this.context = context;
			this.availabilities = availabilities;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View v = LayoutInflater.from(context).inflate(R.layout.row_genre, null);
			
			TextView 
				txwGenre = (TextView) v.findViewById(R.id.txwRowGenreGenre),
				txwAvailable = (TextView) v.findViewById(R.id.txwRowGenreAvailable);
			
			txwGenre.setText(genres[position]);
			txwAvailable.setText(context.getString(R.string.availableGenres, String.valueOf(availabilities[position])));
			
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The dropdown uses the same row as the closed spinner.
			return getView(position, convertView, null);
		}
	}
	
	/**
	 * The base class gets an array copy for counting and getItem, while rows read names from the
	 * styles list; both hold the same order.
	 */
	class StyleListAdapter extends ArrayAdapter<Style> {
		Context context;
		ArrayList<Style> styles;

		public StyleListAdapter(Context context, ArrayList<Style> styles) {
			super(context, R.layout.row_style, styles.toArray(new Style[styles.size()]));
			this.styles = styles;
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(context).inflate(R.layout.row_style, null);
			
			TextView txwStyle = (TextView) v.findViewById(R.id.txwRowStyleName);
			txwStyle.setText(styles.get(position).name);
			
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, null);
		}
	}
}
