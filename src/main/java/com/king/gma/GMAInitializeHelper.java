package com.king.gma;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the Mobile Ads SDK once for all GMA bridges.
 */
public class GMAInitializeHelper {
    private static boolean sInitialized = false;

    public static synchronized void initialize(Context context) {
        if (!sInitialized) {
            sInitialized = true;
            MobileAds.initialize(context);
        }
    }
}
