/*
 * Shows a dialog listing the styles returned by StyleManager.getStyles, sorted by name, and lets
 * the user open or delete one. Each row shows a style's name, genre and author. Tapping a row
 * stores its index in selectedItem, which the OK and Delete handlers share. OK passes the style's
 * pathToLocalFile to the OnFileSelected callback. Delete, after a YES confirmation, drops the
 * style from the list and deletes its local file. The callback must be set before OK is pressed
 * with a selection, because the OK handler calls it directly.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OpenStyleDialog {
	Context context;
	StyleListAdapter styleListAdapter;

	OnFileSelected onFileSelected;

	public void setOnFileSelected(OnFileSelected onFileSelected) {
		this.onFileSelected = onFileSelected;
	}

	AlertDialog alertDialog;

	public OpenStyleDialog(Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.openStyle);

		FrameLayout fl = new FrameLayout(context);
		fl.setPadding(10, 10, 10, 10);
		
		final ListView listView = new ListView(context);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(new ColorDrawable(Color.LTGRAY));
		fl.addView(listView);
		
		adb.setView(fl);

		final ArrayList<Style> styles = StyleManager.getStyles(context,true);
		// The list is sorted before it reaches the adapter, so positions match the sorted order.
		// Styles with the same name fall back to genre, so "Rock"/"Pop" comes after
		// "Rock"/"Blues".
		Collections.sort(styles, new Comparator<Style>() {
			@Override
			public int compare(Style style1, Style style2) {
				int result = style1.name.compareTo(style2.name);
				if (result == 0) {
					result = style1.genre.compareTo(style2.genre);
				}
				return result;
			}
		});
		styleListAdapter = new StyleListAdapter(context, styles);
		listView.setAdapter(styleListAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the sorted list held by styleListAdapter.
				selectedItem = position;
			}
		});

		adb.setPositiveButton(R.string.Ok,new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no row was tapped, OK closes the dialog without calling the callback.
				if (selectedItem >= 0) {
					File selectedFile = styleListAdapter.getItem(selectedItem).pathToLocalFile;
					onFileSelected.fileSelected(selectedFile);
				}
			}
		});

		adb.setNegativeButton(R.string.Cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// The null listener only creates the button; its handler is attached once the dialog is
		// showing.
		adb.setNeutralButton(R.string.delete2, null);

		alertDialog = adb.create();
		alertDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Setting the button's own View listener after show keeps the dialog open when
				// Delete is pressed, so the list can update in place.
				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without a selection the Delete button does nothing.
						if (selectedItem >= 0) {
							final MessageDialog messageDialog = new MessageDialog(context,R.string.delete2,R.string.sureDeleteStyle,MessageDialog.MessageDialogType.QUESTION,MessageDialog.MessageDialogButtons.YES_CANCEL);
							messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
								@Override
								public void dismissed() {
									
								}
								@Override
								public void canceled() {
									
								}
								@Override
								public void buttonClicked(MessageDialog.MessageDialogButton button) {
									if (button == MessageDialog.MessageDialogButton.YES) {
										// The file is read before the style is removed, because
										// after removal getItem(selectedItem) would return the
										// next style or fail on the last index.
										File selectedFile = styleListAdapter.getItem(selectedItem).pathToLocalFile;
										styleListAdapter.remove(styleListAdapter.getItem(selectedItem));
										selectedFile.delete();
										styleListAdapter.notifyDataSetChanged();
										// the removed entry can no longer be selected
										selectedItem = -1;
									}
								}
							});
							messageDialog.show();
						}
					}
				});
			}
		});
	}

	public void show() {
		alertDialog.show();
	}

	/**
	 * Adapter index of the last tapped row, and -1 means none; it is shared by the click, OK and
	 * Delete handlers.
	 */
	int selectedItem = -1;

	class StyleListAdapter extends ArrayAdapter<Style>
	{
		Context context;
		ArrayList<Style> styles;

		public StyleListAdapter(Context context, ArrayList<Style> styles)
		{
			super (context, R.layout.row_open_style, styles);
			this.styles = styles;
			this.context = context;
		}

		/**
		 * A new row is inflated on each call instead of reusing the recycled view, and it is
		 * filled from the style at the same position as the sorted list.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.row_open_style,null);        	
			Style style = styles.get(position);
			TextView txvRowOpenStyleName = view.findViewById(R.id.txwRowOpenStyleName);
			TextView txvRowOpenStyleGenre = view.findViewById(R.id.txwRowOpenStyleGenre);
			TextView txvRowOpenStyleAuthor = view.findViewById(R.id.txwRowOpenStyleAuthor);
			txvRowOpenStyleName.setText(style.name);
			txvRowOpenStyleGenre.setText(style.genre);
			txvRowOpenStyleAuthor.setText(style.author);

			return view;
		}
	}

	/**
	 * Implemented by the caller to receive the local file of the style chosen with OK.
	 */
	interface OnFileSelected {
		public void fileSelected(File file);
	}
}
