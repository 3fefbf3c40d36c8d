package com.king.amp;

import android.util.Log;

/**
 * Log helpers of the ad bridges; breadcrumbs are the trail of ad events kept in the log.
 */
public class Logging {
    public static void logBreadcrumb(String category, String message) {
        Log.i("breadcrumb", category + ": " + message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String message, Exception e) {
        Log.e("amp", message, e);
    }
}
