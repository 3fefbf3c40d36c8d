/*
 * A process-wide holder of the current game activity, set by init and cleared by deinit. Its
 * lifecycle methods only log through com.king.logging.Logging.
 */
package com.king.core.activityhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.king.logging.Logging;

/**
 * Keeps the current game activity for the classes that need it and follows its lifecycle.
 */
public class ActivityHelper {
    private static final String TAG = ActivityHelper.class.getSimpleName();
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final ActivityHelper sInstance = new ActivityHelper();
    private Activity mActivity;

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
    }

    public void deinit() {
        mActivity = null;
    }

    /**
     * Null before init and after deinit.
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Logs "restored" when a saved state is passed in, otherwise "new".
     */
    public void onCreate(Bundle savedInstanceState) {
        Logging.logInfo(TAG, "onCreate(" + (savedInstanceState != null ? "restored" : "new") + ")");
    }

    public void onStart() {
        Logging.logInfo(TAG, "onStart");
    }

    public void onRestart() {
        Logging.logInfo(TAG, "onRestart");
    }

    public void onResume() {
        Logging.logInfo(TAG, "onResume");
    }

    public void onPause() {
        Logging.logInfo(TAG, "onPause");
    }

    public void onStop() {
        Logging.logInfo(TAG, "onStop");
    }

    public void onDestroy() {
        Logging.logInfo(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes are logged. The result intent is not.
        Logging.logInfo(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code is logged. The permission names and results are not.
        Logging.logInfo(TAG, "onRequestPermissionsResult(" + requestCode + ")");
    }

    public void onNewIntent(Intent intent) {
        Logging.logInfo(TAG, "onNewIntent(" + intent + ")");
    }
}
