package com.garbelio.band2play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Shows a confirmation dialog as soon as it is constructed. Choosing Publish builds a send intent
 * that attaches the style's local file and includes fixed subject and body text, then lets the
 * user pick the app to send it with.
 */
public class PublishDialog {

    Context context;
    AlertDialog alertDialog;
    Style style;

    public PublishDialog(Context context, Style style) {
        this.context = context;
        this.style = style;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.publishStyle);
        builder.setMessage(R.string.publishDescription);
        builder.setPositiveButton(R.string.Publish, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startSend();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();

    }

    private void startSend() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"publish@styles.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Band2Play Style");
        i.putExtra(Intent.EXTRA_TEXT   , context.getString(R.string.mailContent));
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+style.pathToLocalFile));
        context.startActivity(Intent.createChooser(i, "Send style..."));
    }
}
