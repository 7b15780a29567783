/*
 * Stops playback in the given activity when the phone state broadcast reports that a call is
 * ringing. The other states are received but do nothing, and any exception, including a missing
 * state extra, is caught and ignored.
 */
package com.garbelio.band2play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {

    Context mContext;
    MainActivity mainActivity;

    public IncomingCallReceiver(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra("state");

            // Only ringing acts. The false argument is passed through to stopPlayback.
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                if (mainActivity != null) {
                    // Call stop playing in main activity
                    mainActivity.stopPlayback(false);
                }
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
            }
            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
            }
        } catch (Exception ex) {

        }
    }
}
