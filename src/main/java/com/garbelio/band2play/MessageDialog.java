/*
 * Wraps an AlertDialog that shows a title and message from string resources with one of three
 * fixed button sets, and reports what happened through an optional OnMessageDialogAction. Every
 * callback checks the listener when it fires, so the listener can be set before or after
 * construction, or not at all. A button press reports buttonClicked and a cancel reports canceled;
 * in both cases the dialog then closes and dismissed follows.
 */
package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog {
    enum MessageDialogButtons {
        OK,
        YES_NO,
        YES_CANCEL
    }

    enum MessageDialogType {
        QUESTION,
        ERROR,
        INFORMATION }

    enum MessageDialogButton {
        OK,
        YES,
        NO,
        CANCEL
    }

    /**
     * A cancel triggers both canceled and dismissed, so code that must run once should rely on
     * only one of them.
     */
    public interface OnMessageDialogAction {
        void canceled();
        void dismissed();
        void buttonClicked(MessageDialogButton dialogButton);
    }

    AlertDialog alertDialog;
    OnMessageDialogAction onMessageDialogAction;

    public void setOnMessageDialogAction(OnMessageDialogAction onMessageDialogAction) {
        this.onMessageDialogAction = onMessageDialogAction;
    }


    public MessageDialog(Context context, int titleId, int messageId, MessageDialogType messageDialogType, MessageDialogButtons messageDialogButtons) {
        String title = context.getString(titleId);
        final String message = context.getString(messageId);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An empty title string leaves the title unset, so no title area is shown.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        // The first button of each set goes in the positive slot and the second in the negative
        // slot. YES_NO and YES_CANCEL differ only in the negative button's label and the value it
        // reports.
        switch (messageDialogButtons){
            case OK:
                builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onMessageDialogAction != null) {
                            onMessageDialogAction.buttonClicked(MessageDialogButton.OK);
                        }
                    }
                });
                break;
            case YES_CANCEL:
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onMessageDialogAction != null) {
                            onMessageDialogAction.buttonClicked(MessageDialogButton.YES);
                        }
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onMessageDialogAction != null) {
                            onMessageDialogAction.buttonClicked(MessageDialogButton.CANCEL);
                        }
                    }
                });
                break;
            case YES_NO:
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onMessageDialogAction != null) {
                            onMessageDialogAction.buttonClicked(MessageDialogButton.YES);
                        }
                    }
                });
                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (onMessageDialogAction != null) {
                            onMessageDialogAction.buttonClicked(MessageDialogButton.NO);
                        }
                    }
                });
                break;
        }
        alertDialog = builder.create();
        // Cancel is reported first, and the dismissal that follows reports dismissed as well.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (onMessageDialogAction != null) {
                    onMessageDialogAction.canceled();
                }
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onMessageDialogAction != null) {
                    onMessageDialogAction.dismissed();
                }
            }
        });
    }

    public void show() {
        alertDialog.show();
    }
}
