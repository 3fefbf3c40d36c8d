/*
 * Receiver for rewarded interstitial events: each method carries the long address the event
 * belongs to plus its data, and DefaultGMAInterstitialCallbacks implements it with native calls.
 */
package com.king.gma.interstitial;

import com.king.amp.AdProviderNameValuePairs;

/**
 * Where GMAInterstitialImplV19 reports its events.
 */
public interface GMAInterstitialCallbacksNative {
    void onAdLoadedCb(long address, AdProviderNameValuePairs metadata);

    void onAdMetaReceivedCb(long address, AdProviderNameValuePairs metadata);

    void onClosedCb(long address, boolean playerEarnedReward);

    void onErrorCb(long address, int errorCode, String errorMessage);

    void onShowErrorCb(long address, int errorCode, String errorMessage);

    void onPlayCompletedCb(long address);
}
