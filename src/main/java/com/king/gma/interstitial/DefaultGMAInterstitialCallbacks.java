/*
 * Passes each rewarded interstitial event to a matching private static native method, with the
 * address and arguments unchanged. The instance methods implement GMAInterstitialCallbacksNative,
 * so callers can hold this object as that interface. The private native methods can be reached
 * only through these wrappers. Nothing here checks the address: the value given to the bridge's
 * load, such as 4 in AdBridgesTest, comes back as the first value of every event.
 */
package com.king.gma.interstitial;

import com.king.amp.AdProviderNameValuePairs;

/**
 * Sends the rewarded interstitial events to the engine.
 */
public class DefaultGMAInterstitialCallbacks implements GMAInterstitialCallbacksNative {
    private static native void onAdLoaded(long address, AdProviderNameValuePairs metadata);

    private static native void onAdMetaReceived(long address, AdProviderNameValuePairs metadata);

    /**
     * playerEarnedReward reaches the native side as given; in AdBridgesTest a full show arrives as
     * onClosed(4, true).
     */
    private static native void onClosed(long address, boolean playerEarnedReward);

    private static native void onError(long address, int errorCode, String errorMessage);

    private static native void onShowError(long address, int errorCode, String errorMessage);

    private static native void onPlayCompleted(long address);

    @Override
    public void onAdLoadedCb(long address, AdProviderNameValuePairs metadata) {
        onAdLoaded(address, metadata);
    }

    @Override
    public void onAdMetaReceivedCb(long address, AdProviderNameValuePairs metadata) {
        onAdMetaReceived(address, metadata);
    }

    @Override
    public void onClosedCb(long address, boolean playerEarnedReward) {
        onClosed(address, playerEarnedReward);
    }

    @Override
    public void onErrorCb(long address, int errorCode, String errorMessage) {
        onError(address, errorCode, errorMessage);
    }

    @Override
    public void onShowErrorCb(long address, int errorCode, String errorMessage) {
        onShowError(address, errorCode, errorMessage);
    }

    @Override
    public void onPlayCompletedCb(long address) {
        onPlayCompleted(address);
    }
}
