package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's listener (an ad service that is not rebuilt here). Since no ad loads,
 * it is never called.
 */
public class AdListener {
    public void onAdOpened() {
    }
}
