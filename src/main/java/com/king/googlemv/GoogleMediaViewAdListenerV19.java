/*
 * Forwards Google ad SDK banner events to the provider and logs each one under a single tag.
 * Clicked, opened and left-application events all go to onAdClicked, whose state check lets only
 * the first of them count. Load success and failure are forwarded, and closing is only logged.
 */
package com.king.googlemv;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class GoogleMediaViewAdListenerV19 extends AdListener {
    AdProviderGoogleMediaViewV19 mProvider;

    /**
     * The provider creates one listener for each new ad view in onEnterLoading.
     */
    GoogleMediaViewAdListenerV19(AdProviderGoogleMediaViewV19 provider) {
        mProvider = provider;
    }

    @Override
    public void onAdClicked() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdClicked");
        mProvider.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdClosed");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdFailedToLoad | Error code: " + errorCode);
        mProvider.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLeftApplication() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdLeftApplication");
        mProvider.onAdClicked();
    }

    @Override
    public void onAdLoaded() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdLoaded");
        mProvider.onAdLoaded();
    }

    @Override
    public void onAdOpened() {
        Log.d("GoogleMediaAdListener", "GoogleMediaViewAdListener:onAdOpened");
        mProvider.onAdClicked();
    }
}
