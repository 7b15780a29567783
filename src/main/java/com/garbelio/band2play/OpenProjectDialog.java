/*
 * Shows a dialog listing the .b2p files found directly in the projects directory and lets the user
 * open or delete one. Tapping a row only records its position in selectedItem, and the OK and
 * Delete handlers both read that position from the shared field. OK passes the chosen File to the
 * OnFileSelected callback. Delete asks for confirmation first, then removes the entry from the
 * list and the file from storage. setOnFileSelected must be called before OK is pressed with a
 * selection, because the OK handler calls the callback directly.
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

public class OpenProjectDialog {
	Context context;
	FilesListAdapter filesListAdapter;

	OnFileSelected onFileSelected;

	public void setOnFileSelected(OnFileSelected onFileSelected) {
		this.onFileSelected = onFileSelected;
	}

	AlertDialog alertDialog;

	public OpenProjectDialog(Context context) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.openProject);

		FrameLayout fl = new FrameLayout(context);
		fl.setPadding(10, 10, 10, 10);
		
		final ListView listView = new ListView(context);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(new ColorDrawable(Color.LTGRAY));
		fl.addView(listView);

		
		adb.setView(fl);

		// Settings is initialised with this context before projectsDir is read from it.
		Settings.init(context);
		File dir = Settings.projectsDir; 
		ArrayList<File> projectFiles = new ArrayList<File>();
		File[] files = dir.listFiles();		
		// Only plain files whose name ends in ".b2p" are kept, and subdirectories are skipped; the
		// list follows the order listFiles returns, which is not sorted.
		for (File file : files) {
			if (!file.isDirectory()) {
				if (file.getName().endsWith(".b2p")) {
					projectFiles.add(file);
				}
			}
		}
		filesListAdapter = new FilesListAdapter(context, projectFiles);
		listView.setAdapter(filesListAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is an index into filesListAdapter, which getItem uses later in the
				// OK and Delete handlers.
				selectedItem = position;
			}
		});

		adb.setPositiveButton(R.string.Ok,new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// If no row was tapped, OK just closes the dialog and no callback fires.
				if (selectedItem >= 0) {
					File selectedFile = filesListAdapter.getItem(selectedItem);
					onFileSelected.fileSelected(selectedFile);
				}
			}
		});

		adb.setNegativeButton(R.string.Cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// The null listener only creates the button; its real handler is attached in onShow below.
		adb.setNeutralButton(R.string.delete2, null);

		alertDialog = adb.create();
		// getButton returns the button only once the dialog is shown. A View listener set on the
		// button directly keeps the dialog open after Delete, so the list can refresh in place.
		alertDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (selectedItem >= 0) {
							final MessageDialog messageDialog = new MessageDialog(context,R.string.delete2,R.string.sureDeleteProject,MessageDialog.MessageDialogType.QUESTION,MessageDialog.MessageDialogButtons.YES_CANCEL);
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
										File selectedFile = filesListAdapter.getItem(selectedItem);
										// The entry is taken out of the adapter before the file is
										// deleted, and notifyDataSetChanged then redraws the
										// shortened list.
										filesListAdapter.remove(selectedFile);
										selectedFile.delete();
										filesListAdapter.notifyDataSetChanged();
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
	 * Holds the adapter index of the last tapped row, and -1 means no selection; it is reset to -1
	 * after a delete.
	 */
	int selectedItem = -1;

	class FilesListAdapter extends ArrayAdapter<File>
	{
		Context context;
		ArrayList<File> files;

		public FilesListAdapter(Context context, ArrayList<File> files)
		{
			super (context, R.layout.row_project_file, files);
			this.files = files;
			this.context = context;
		}

		/**
		 * A new row is inflated on every call, so the recycled view passed in is never reused. The
		 * label is the name up to its first dot, for example "song.b2p" shows "song" and
		 * "my.song.b2p" shows "my".
		 */
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.row_project_file,null);        	
			File file = files.get(position);
			TextView txwRowProjectName = (TextView)view.findViewById(R.id.txwRowProjectName);
			txwRowProjectName.setText(file.getName().substring(0, file.getName().indexOf(".")));

			return view;
		}
	}


	/**
	 * Implemented by the caller to receive the project file chosen with OK.
	 */
	interface OnFileSelected {
		public void fileSelected(File file);
	}

}
