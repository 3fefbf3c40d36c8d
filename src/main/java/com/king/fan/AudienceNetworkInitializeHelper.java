/*
 * Starts the Audience Network SDK and hands its asynchronous result on as a plain boolean.
 * initialize sets the static flag, turns on the SDK debugger when asked, then starts the SDK with
 * a new helper instance as its InitListener. That instance holds the caller's FanInitListener and
 * passes it result.isSuccess(). isInitCalled reads the flag under the same class lock that
 * initialize sets it under.
 */
package com.king.fan;

import android.content.Context;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;

/**
 * Starts the Audience Network SDK and reports the result to a FanInitListener.
 */
public class AudienceNetworkInitializeHelper implements AudienceNetworkAds.InitListener {

    public interface FanInitListener {
        void onInitialized(boolean success);
    }

    /**
     * Set at the start of initialize and never cleared, so it reads true even when the SDK later
     * reports failure.
     */
    private static boolean sInitCalled = false;
    private final FanInitListener mListener;

    private AudienceNetworkInitializeHelper(FanInitListener listener) {
        mListener = listener;
    }

    public static synchronized void initialize(Context context, boolean debug, FanInitListener listener) {
        sInitCalled = true;
        if (debug) {
            AdSettings.turnOnSDKDebugger(context);
        }
        AudienceNetworkAds.buildInitSettings(context)
                .withInitListener(new AudienceNetworkInitializeHelper(listener))
                .initialize();
    }

    public static boolean isInitialized(Context context) {
        return AudienceNetworkAds.isInitialized(context);
    }

    public static synchronized boolean isInitCalled() {
        return sInitCalled;
    }

    public static String getBidderToken(Context context) {
        return BidderTokenProvider.getBidderToken(context);
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
        // A null listener is allowed; the result is then dropped.
        if (mListener != null) {
            mListener.onInitialized(result.isSuccess());
        }
    }
}
