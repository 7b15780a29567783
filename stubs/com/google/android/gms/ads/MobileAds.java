package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's initialisation (an ad service that is not rebuilt here).
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
