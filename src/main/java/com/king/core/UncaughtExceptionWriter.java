package com.king.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to "last_crash.txt" in the app's files folder,
 * unless the app is shutting down, then hands the exception on to the handler it replaced.
 */
public class UncaughtExceptionWriter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = UncaughtExceptionWriter.class.getSimpleName();
    private static volatile boolean sAppShuttingDown = false;
    private final File mCrashFile;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public UncaughtExceptionWriter(Context context) {
        sAppShuttingDown = false;
        mCrashFile = new File(context.getFilesDir(), "last_crash.txt");
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void setAppShuttingDownFlag() {
        sAppShuttingDown = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (!sAppShuttingDown) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(mCrashFile))) {
                writer.println("Thread: " + thread.getName());
                throwable.printStackTrace(writer);
            } catch (Exception e) {
                Log.e(TAG, "Could not write the crash report", e);
            }
        }
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }
}
