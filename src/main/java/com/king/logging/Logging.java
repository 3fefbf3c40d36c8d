/*
 * Thin wrappers that send a message to android.util.Log at info, warning or error level under the
 * given tag.
 */
package com.king.logging;

import android.util.Log;

public class Logging {
    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
