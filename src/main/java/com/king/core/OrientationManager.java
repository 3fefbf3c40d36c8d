package com.king.core;

import android.app.Activity;

/**
 * Keeps the activity and engine for the engine's orientation requests.
 */
public class OrientationManager {
    private final Activity mActivity;
    private final NativeApplication mNativeApplication;

    public OrientationManager(Activity activity, NativeApplication nativeApplication) {
        mActivity = activity;
        mNativeApplication = nativeApplication;
    }
}
