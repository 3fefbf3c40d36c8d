package com.king.core;

import android.app.Activity;

/**
 * Ties the activity's input devices to the engine until cleared.
 */
public class InputMapProvider {
    private Activity mActivity;
    private NativeApplication mNativeApplication;

    public InputMapProvider(Activity activity, NativeApplication nativeApplication) {
        mActivity = activity;
        mNativeApplication = nativeApplication;
    }

    public void clear() {
        mActivity = null;
        mNativeApplication = null;
    }
}
