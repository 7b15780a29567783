/*
 * Builds a collapsible help panel for one kind of setting: a title, a message, and "hide" and
 * "don't show again" links. The constructor inflates the layout, fills the title and message from
 * string resources chosen by the type, wires the click handlers and then applies the stored
 * don't-show flag. Hiding affects only this view. Don't-show-again also saves a boolean setting,
 * so every later view of that type opens collapsed.
 */
package com.garbelio.band2play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InformationView {
    enum InformationType {
        INSTRUMENTS,
        SUBSTYLES,
        BARSTYLES,
        CONDITIONS,
        TONES
    }

    Context context;
    View mView;
    InformationType informationType;

    public InformationView(Context context, InformationType informationType) {
        this.context = context;
        this.informationType = informationType;

        // The view is inflated without a parent, so the caller must attach mView to its own
        // layout.
        mView = LayoutInflater.from(context).inflate(R.layout.information_view, null);

        TextView txwTitle = mView.findViewById(R.id.txwInformationViewTitle);
        final TextView txwMessage = mView.findViewById(R.id.txwInformationViewMessage);
        final TextView txwHide = mView.findViewById(R.id.txwInformationViewHide);
        final TextView txwDontShowAgain = mView.findViewById(R.id.txwInformationViewDontShowAgain);
        LinearLayout layInformationView = mView.findViewById(R.id.layInformationView);

        txwTitle.setText(getTitle(context, informationType));
        txwMessage.setText(getMessage(context, informationType));

        // close
        txwHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message and both links collapse, but the title stays visible and clickable
                // so the panel can be reopened.
                txwMessage.setVisibility(View.GONE);
                txwHide.setVisibility(View.GONE);
                txwDontShowAgain.setVisibility(View.GONE);
            }
        });

        // don't show again
        txwDontShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is stored under the enum constant's name, such as "TONES". That is the
                // same key read at construction, so the choice carries over to every later view of
                // this type.
                Settings.putSetting(context, informationType.toString(), true);
                txwMessage.setVisibility(View.GONE);
                txwHide.setVisibility(View.GONE);
                txwDontShowAgain.setVisibility(View.GONE);
            }
        });

        // A stored true collapses the panel straight away. False, or no entry at all (the default
        // is false), leaves the message open.
        if (Settings.getBooleanSetting(context, informationType.toString(), false)) {
            txwMessage.setVisibility(View.GONE);
            txwHide.setVisibility(View.GONE);
            txwDontShowAgain.setVisibility(View.GONE);
        }

        txwTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click only reopens a collapsed panel and does nothing while it is open.
                // Don't-show-again comes back INVISIBLE rather than VISIBLE, so it keeps its space
                // but cannot be tapped.
                if (txwMessage.getVisibility() == View.GONE) {
                    txwMessage.setVisibility(View.VISIBLE);
                    txwHide.setVisibility(View.VISIBLE);
                    txwDontShowAgain.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * The default branch lets the method compile, because Java does not treat a switch over an
     * enum as exhaustive.
     */
    private String getMessage(Context context, InformationType informationType) {
        switch (informationType){
            case INSTRUMENTS:
                return context.getString(R.string.informationViewInstrumentMessage);
            case SUBSTYLES:
                return context.getString(R.string.informationViewSubstyleMessage);
            case BARSTYLES:
                return context.getString(R.string.informationViewBarstyleMessage);
            case CONDITIONS:
                return context.getString(R.string.informationViewConditionMessage);
            case TONES:
                return context.getString(R.string.informationViewTonesMessage);
            default:
                return "";
        }
    }
    private String getTitle(Context context, InformationType informationType) {
        switch (informationType){
            case INSTRUMENTS:
                return context.getString(R.string.informationViewInstrumentTitle);
            case SUBSTYLES:
                return context.getString(R.string.informationViewSubstyleTitle);
            case BARSTYLES:
                return context.getString(R.string.informationViewBarstyleTitle);
            case CONDITIONS:
                return context.getString(R.string.informationViewConditionTitle);
            case TONES:
                return context.getString(R.string.informationViewTonesTitle);
            default:
                return "";
        }
    }
    private int getColorBack(InformationType informationType) {

        return 0;
    }
    private int getTextColor(InformationType informationType) {

        return 0;
    }

}
