/*
 * Shows one dialog that collects a name, a description, a genre and a swing flag, creates a Style
 * from them, saves it and hands it to OnNewStyleListener. Both buttons are wired in onShow, so a
 * failed check or a failed save keeps the dialog open. The dialog closes after a successful save
 * or through Cancel. genreAdapter is kept as a field so the click handler can map the selected
 * spinner position back to its genre string.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Arrays;

public class NewStyleDialog {
	AlertDialog alertDialog;
	OnNewStyleListener onNewStyleListener;
	Context context;
	ArrayAdapter<String> genreAdapter;

	public void setOnNewStyleListener(OnNewStyleListener onNewStyleListener) {
		this.onNewStyleListener = onNewStyleListener;
	}

	public NewStyleDialog(Context context) {
		this.context = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.newStyle);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_new_style, null);
		builder.setView(view);

		final EditText edtName = view
				.findViewById(R.id.edtNewStyleName);
		final EditText edtDescription = view
				.findViewById(R.id.edtNewStyleDescription);
		final Spinner spinGenres = view
				.findViewById(R.id.spinNewStyleGenre);
		final CheckBox chkSwing = view
				.findViewById(R.id.chkNewStyleSwing);

		// The genres are sorted before the adapter is built, so spinner positions index the sorted
		// array, which is also what genreAdapter.getItem returns below.
		final String[] strGenres = context.getResources().getStringArray(
				R.array.genreList);
		Arrays.sort(strGenres);
		genreAdapter = new ArrayAdapter<String>(context,
				R.layout.support_simple_spinner_dropdown_item, strGenres);

		spinGenres.setAdapter(genreAdapter);

		// The listeners here are null so that the ones attached in onShow replace AlertDialog's
		// automatic dismiss.
		builder.setPositiveButton(R.string.Ok, null);
		builder.setNegativeButton(R.string.cancel, null);

		alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Überprüfungen
								if (spinGenres.getSelectedItemPosition() < 0) {
									// A position below 0 means no genre is selected, for example
									// when the genre list is empty.
									MessageDialog messageDialog = new MessageDialog(
											context,
											R.string.newStyle,
											R.string.invalidGenre,
											MessageDialog.MessageDialogType.ERROR,
											MessageDialog.MessageDialogButtons.OK);
									messageDialog
											.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {

												@Override
												public void dismissed() {
												}

												@Override
												public void canceled() {
												}

												@Override
												public void buttonClicked(
														MessageDialog.MessageDialogButton button) {
												}
											});
									messageDialog.show();
									return;
								}

								String name = edtName.getText().toString().trim();
								String description = edtDescription.getText()
										.toString().trim();
								String genre = genreAdapter
										.getItem(spinGenres
												.getSelectedItemPosition());

								// The trimmed name needs at least five characters: "Rock" is
								// refused, "Blues" is accepted.
								if (name.length() < 5) {
									// invalid Name
									MessageDialog messageDialog = new MessageDialog(
											context,
											R.string.newStyle,
											R.string.invalidStyleName,
											MessageDialog.MessageDialogType.ERROR,
											MessageDialog.MessageDialogButtons.OK);
									messageDialog
											.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {

												@Override
												public void dismissed() {
												}

												@Override
												public void canceled() {
												}

												@Override
												public void buttonClicked(
														MessageDialog.MessageDialogButton button) {
												}
											});
									messageDialog.show();
									return;
								}

								// The listener hears of the style only after save() returns. An
								// IOException shows an error and leaves the dialog open for
								// another try.
								try {
									Style style = new Style(name, context);
									style.genre = genre;
									style.swing = chkSwing.isChecked();
									style.description = description;
									style.save();
									onNewStyleListener.newStyle(style);
									alertDialog.dismiss();
								} catch (IOException e) {
									e.printStackTrace();
									new MessageDialog(context, R.string.newStyle, R.string.errorSavingStyle, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
								}
							}
						});
				alertDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The listener is told before the dialog is dismissed.
								onNewStyleListener.canceled();
								alertDialog.dismiss();
							}
						});

			}
		});
	}

	public void show() {
		alertDialog.show();
	}

	interface OnNewStyleListener {
		public void newStyle(Style style);

		public void canceled();
	}
}
