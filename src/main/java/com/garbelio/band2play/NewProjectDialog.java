/*
 * Runs a four-page wizard inside one AlertDialog that builds a Project step by step: name, style,
 * settings, then a finish page. A ViewFlipper holds the pages, and its displayed child index (0 to
 * 3) decides what the positive button does. The validation methods call nextPage only on success,
 * and Back calls previousPage. The project field stays null until the name page creates it, so
 * pages 1 to 3 rely on page 0 having passed. The result reaches the caller through
 * OnNewProjectDialogListener, which is called without a null check and so must be set before
 * show().
 */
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewProjectDialog {
	View pageProjectName;
	View pageStyle;
	View pageSettings;
	View pageFinish;
	ViewFlipper viewFlipper;

	/**
	 * Created by validatePageProjectName, then filled in by the style callback, validateSettings
	 * and the Finish step.
	 */
	Project project;
	AlertDialog alertDialog;
	OnNewProjectDialogListener onNewProjectDialogListener;
	Context context;

	public void setOnNewProjectDialogListener(
			OnNewProjectDialogListener onNewProjectDialogListener) {
		this.onNewProjectDialogListener = onNewProjectDialogListener;
	}

	public NewProjectDialog(Context context) {
		this.context = context;

		viewFlipper = new ViewFlipper(context);

		createPageProjectName();
		createPageSelectStyle();
		createPageSettings();
		createPageFinish();

		// The order in which the pages are added fixes the indices 0 to 3 that the button
		// handlers, nextPage and previousPage switch on.
		viewFlipper.addView(pageProjectName);
		viewFlipper.addView(pageStyle);
		viewFlipper.addView(pageSettings);
		viewFlipper.addView(pageFinish);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.newProject);
		builder.setView(viewFlipper);
		// Both buttons get null listeners here and their real ones in onShow. A listener set on
		// the Button itself keeps AlertDialog from dismissing after each click, so a page can stay
		// open when its validation fails.
		builder.setPositiveButton(R.string.next, null);
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();

		// getButton returns the buttons only once the dialog has been created and shown, which is
		// why they are wired here.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button button = alertDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				Button buttonCancel = alertDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (viewFlipper.getDisplayedChild()) {
						case 0: // Projektname
							validatePageProjectName();
							break;

						case 1: // Style
							// styleID gets a value only in the style callback, after the style
							// file has loaded. The spinner is refilled from that style before the
							// settings page appears, so a style chosen again after going Back is
							// reflected.
							if (project.styleID.length() > 0) {
								updateTimeSignatureSpinner();
								nextPage();
							} else {
								// Without a style the wizard stays on page 1 and only shows this
								// error.
								MessageDialog messageDialog = new MessageDialog(
										context,
										R.string.newProject,
										R.string.pleaseSelectStyle2,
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
							}
							break;

						case 2: // Settings
							validateSettings();
							break;

						case 3: // Finish
							// Builds one mixer entry per style instrument, in instrument order,
							// each starting at that instrument's volume. For example, volumes 80,
							// 100 and 60 give [80, 100, 60].
							project.mixerValues = new ArrayList<Integer>();
							for (Style.Instrument instrument : project.style.instruments) {
								project.mixerValues.add(instrument.volume);
							}
							// The listener receives the finished project before the dialog closes.
							onNewProjectDialogListener
									.projectCreated(NewProjectDialog.this.project);
							alertDialog.dismiss();
							break;
						}
					}
				});
				buttonCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// On pages 1 to 3 the negative button acts as Back; only on page 0 does it
						// close the wizard.
						if (viewFlipper.getDisplayedChild() > 0) {
							previousPage();
						} else {
							alertDialog.dismiss();
							onNewProjectDialogListener.canceled();
						}

					}
				});

			}
		});

		// Closing the wizard with back or a touch outside is reported to the listener as
		// canceled(); Cancel on page 0 reports it itself and Finish reports projectCreated().
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onNewProjectDialogListener.canceled();

			}
		});
	}

	public void show() {
		alertDialog.show();
	}

	/**
	 * Fills the time-signature spinner with the string form of each bar time the chosen style
	 * supports. It then preselects the first of 4/4, 3/4, 6/8 and 2/2 that is present, so a list
	 * of 3/4 and 6/8 selects 3/4. If none of these is listed, no explicit selection is made.
	 */
	private void updateTimeSignatureSpinner() {
		Spinner spinTimeSignature = (Spinner) pageSettings
				.findViewById(R.id.spinDialogNewProjectPageSettingsTimeSignature);
		ArrayList<Bar.BarTime> barTimeList = project.style.getSupportedBarTimes(null);
		List<String> strTimeList = new ArrayList<String>();
		for (Bar.BarTime barTime : barTimeList) {
			strTimeList.add(barTime.toString());
		}

		spinTimeSignature.setAdapter(new ArrayAdapter<String>(context,
				R.layout.support_simple_spinner_dropdown_item, strTimeList
						.toArray(new String[strTimeList.size()])));

		if (strTimeList.contains("4/4")) {
			spinTimeSignature.setSelection(strTimeList.indexOf("4/4"));
		} else if (strTimeList.contains("3/4")) {
			spinTimeSignature.setSelection(strTimeList.indexOf("3/4"));
		} else if (strTimeList.contains("6/8")) {
			spinTimeSignature.setSelection(strTimeList.indexOf("6/8"));
		} else if (strTimeList.contains("2/2")) {
			spinTimeSignature.setSelection(strTimeList.indexOf("2/2"));
		}
	}

	private void createPageFinish() {
		pageFinish = LayoutInflater.from(context).inflate(
				R.layout.dialog_new_project_page_finish, null);

	}

	private void createPageSettings() {
		pageSettings = LayoutInflater.from(context).inflate(
				R.layout.dialog_new_project_page_settings, null);

	}

	private void createPageProjectName() {
		pageProjectName = LayoutInflater.from(context).inflate(
				R.layout.dialog_new_project_page_project_name, null);

	}

	/**
	 * Inflates the style page and wires its button to open a StyleSelectDialog whose result is
	 * written into project. This page is reached only after page 0 has created project.
	 */
	private void createPageSelectStyle() {
		pageStyle = LayoutInflater.from(context).inflate(
				R.layout.dialog_new_project_page_style, null);

		final Button btnSelectStyle = (Button) pageStyle
				.findViewById(R.id.btnDialogNewProjectPageStyleSelectStyle);
		final TextView txwStyleName = (TextView) pageStyle
				.findViewById(R.id.txwDialogNewProjectPageStyleSelectNewStyle);

		btnSelectStyle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StyleSelectDialog styleSelectDialog = new StyleSelectDialog(
						context);
				styleSelectDialog
						.setOnStyleSelectedListener(new StyleSelectDialog.OnStyleSelectedListener() {
							@Override
							public void styleSelected(Style style) {
								// styleID is taken from the chosen style, but project.style is
								// loaded again from the style's local file rather than using the
								// passed instance. Name and styleID change only once it loaded.
								try {
									project.style = new Style(
											style.pathToLocalFile);
									txwStyleName.setText(style.name);
									project.styleID = style.id;
								} catch (IOException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void cancelled() {
							}
						});
				styleSelectDialog.show();

			}
		});

	}

	interface OnNewProjectDialogListener {
		public void projectCreated(Project project);

		public void canceled();
	}

	/**
	 * Reads the settings page and refuses a bar count of 0 or a tempo outside 20 to 500. Only
	 * after both checks pass does it write tempo, artist, author and the start bars into project
	 * and move on.
	 */
	private void validateSettings() {
		EditText edtBars = (EditText) pageSettings
				.findViewById(R.id.edtDialogNewProjectPageSettingsBars);
		EditText edtTempo = (EditText) pageSettings
				.findViewById(R.id.edtDialogNewProjectPageSettingsTempo);
		EditText edtArtist = (EditText) pageSettings
				.findViewById(R.id.edtDialogNewProjectPageSettingsArtist);
		EditText edtAuthor = (EditText) pageSettings
				.findViewById(R.id.edtDialogNewProjectPageSettingsAuthor);
		Spinner spinTimeSig = (Spinner) pageSettings
				.findViewById(R.id.spinDialogNewProjectPageSettingsTimeSignature);

		// A field without a number, such as an empty one, counts as 0 and is refused below.
		int bars = Settings.parseNumber(edtBars.getText().toString(), 0);
		int tempo = Settings.parseNumber(edtTempo.getText().toString(), 0);
		String artist = edtArtist.getText().toString().trim();
		String author = edtAuthor.getText().toString().trim();

		if (bars == 0) {
			MessageDialog messageDialog = new MessageDialog(context,
					R.string.newProject, R.string.pleaseEnterAtLeastOneBar,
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

		// Both ends of the range are accepted: 20 and 500 pass, while 19 and 501 are refused.
		if (tempo > 500 || tempo < 20) {
			MessageDialog messageDialog = new MessageDialog(context,
					R.string.newProject, R.string.invalidTempoRange,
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

		// Nothing reaches project until both checks have passed, so a refused page leaves it
		// unchanged.
		this.project.tempo = tempo;
		this.project.artist = artist;
		this.project.author = author;
		// The spinner text, for example 4/4, is parsed back into a BarTime. It therefore comes
		// from BarTime.toString as filled in by updateTimeSignatureSpinner.
		String strBarTime = spinTimeSig.getSelectedItem().toString();

		this.project.createStartBars(bars, new Bar.BarTime(strBarTime));
		nextPage();
	}

	/**
	 * Slides the next page in from the right and relabels the buttons at the edges: leaving page 0
	 * turns Cancel into Back, and reaching page 3 turns Next into Finish. On page 3 nothing
	 * happens.
	 */
	private void nextPage() {
		viewFlipper.setInAnimation(context, R.anim.slide_in_from_right);
		viewFlipper.setOutAnimation(context, R.anim.slide_out_to_left);
		switch (viewFlipper.getDisplayedChild()) {
		case 0:
			viewFlipper.showNext();
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
					R.string.back);
			break;

		case 1:
			viewFlipper.showNext();
			break;

		case 2:
			viewFlipper.showNext();
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
					R.string.finish);
			break;
		}
	}

	/**
	 * Mirrors nextPage: it slides in from the left, restores Cancel on reaching page 0 and
	 * restores Next on leaving page 3. On page 0 nothing happens.
	 */
	private void previousPage() {
		viewFlipper.setInAnimation(context, R.anim.slide_in_from_left);
		viewFlipper.setOutAnimation(context, R.anim.slide_out_to_right);
		switch (viewFlipper.getDisplayedChild()) {
		case 1:
			viewFlipper.showPrevious();
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(
					R.string.cancel);
			break;

		case 2:
			viewFlipper.showPrevious();
			break;

		case 3:
			viewFlipper.showPrevious();
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(
					R.string.next);
			break;
		}
	}

	/**
	 * Trims the entered name, checks it with Settings.validateFileName and creates project under
	 * that name. If a project file of that name already exists, the user must first answer Yes;
	 * any other answer leaves the wizard on page 0.
	 */
	private void validatePageProjectName() {
		final EditText edtProjectName = (EditText) pageProjectName
				.findViewById(R.id.edtDialogNewProjectPageProjectNameProjectName);

		final String projectName = edtProjectName.getText().toString().trim();

		if (Settings.validateFileName(projectName)) {
			if (Project.projectFileExists(projectName, context)) {
				MessageDialog messageDialog = new MessageDialog(
						context,
						R.string.newProject,
						R.string.projectExists,
						MessageDialog.MessageDialogType.QUESTION,
						MessageDialog.MessageDialogButtons.YES_CANCEL);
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
								// Any other button, or closing the question, leaves project as it
								// was and stays on the name page.
								if (button == MessageDialog.MessageDialogButton.YES) {
									try {
										// The wizard advances only if the Project constructor
										// returns. On IOException it says so and stays on the name page.
										NewProjectDialog.this.project = new Project(
												projectName, context);
										nextPage();
									} catch (IOException e) {
										e.printStackTrace();
										new MessageDialog(context, R.string.newProject, R.string.projectNotSaved,
												MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
									}
								}

							}
						});
				messageDialog.show();
			} else {
				try {
					// As in the Yes branch, a failing constructor leaves project unchanged and the
					// wizard on the name page.
					this.project = new Project(projectName, context);
					nextPage();
				} catch (IOException e) {
					e.printStackTrace();
					new MessageDialog(context, R.string.newProject, R.string.projectNotSaved,
							MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
				}
			}

		} else {
			// Not valid
			MessageDialog messageDialog = new MessageDialog(context,
					R.string.newProject, R.string.invalidProjectName,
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
		}
	}
}
