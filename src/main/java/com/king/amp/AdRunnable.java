package com.king.amp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an ad bridge's code on the main thread; what it throws is logged, not thrown.
 */
public abstract class AdRunnable implements Runnable {
    private final String mLogTag;

    public AdRunnable(String logTag) {
        mLogTag = logTag;
    }

    public abstract void wrappedCode();

    @Override
    public final void run() {
        try {
            wrappedCode();
        } catch (Throwable t) {
            Logging.logError(mLogTag, "exception on main thread: " + t);
        }
    }

    public void postOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            new Handler(Looper.getMainLooper()).post(this);
        }
    }
}
