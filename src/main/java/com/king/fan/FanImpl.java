/*
 * Bridges native code to AudienceNetworkInitializeHelper: init records the native object address
 * and starts initialization with this instance as listener, and onInitialized forwards the result
 * to the native OnInitialized with that address. Status and bidder-token queries pass the
 * application context to the helper.
 */
package com.king.fan;

import android.app.Activity;

import androidx.annotation.Keep;

@Keep
public class FanImpl implements AudienceNetworkInitializeHelper.FanInitListener {

    private final Activity mActivity;
    // Address of the native counterpart; reset to 0 once destroyed
    private long mObjAddr;

    public FanImpl(Activity activity) {
        mActivity = activity;
    }

    public void init(boolean debug, long objAddr) {
        mObjAddr = objAddr;
        AudienceNetworkInitializeHelper.initialize(mActivity.getApplicationContext(),  debug, this);
    }

    public void destroy() {
        // A later onInitialized callback then passes 0 to OnInitialized instead of the old
        // address.
        mObjAddr = 0;
    }


    public boolean isInitialized() {
       return AudienceNetworkInitializeHelper.isInitialized(mActivity.getApplicationContext());
    }

    public boolean isInitCalled() {
        return AudienceNetworkInitializeHelper.isInitCalled();
    }

    public String getBidderToken() {
        return AudienceNetworkInitializeHelper.getBidderToken(mActivity.getApplicationContext());
    }

    @Override
    public void onInitialized(boolean success) {
        OnInitialized(mObjAddr, success);
    }

    public static native void OnInitialized(long objAddr, boolean success);

    public String getVersion() {
        return "6.14.0";
    }
}
