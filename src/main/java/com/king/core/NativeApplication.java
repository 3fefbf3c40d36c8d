package com.king.core;

import android.content.res.AssetManager;

import androidx.annotation.Keep;

/**
 * The Java face of the native engine: every method here is a call into it.
 */
@Keep
public class NativeApplication {

    /** Sent to the engine by ordinal through onSystemEvent. */
    public enum ESystemEvent {
        SYSTEM_EVENT_WILL_RESIGN_ACTIVE,
        SYSTEM_EVENT_DID_ENTER_BACKGROUND,
        SYSTEM_EVENT_WILL_ENTER_FOREGROUND,
        SYSTEM_EVENT_DID_BECOME_ACTIVE,
        SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING
    }

    public native void create(long swapchainFormat, String versionName, AssetManager assetManager);

    public native void destroy();

    public native void setAppShuttingDownFlag();

    public native void onCommand(String command);

    public native void onSystemEvent(int systemEvent);

    public native void onKeyDown(int keyCode);

    public native void onKeyUp(int keyCode);

    public native void onBackKeyDown();

    public native void onBackKeyUp();

    public native void onAccelerometer(float x, float y, float z);

    public native void safeAreaChanged(int left, int right, int top, int bottom);

    public native void callJNIMethod(String[] arguments);

    /** The soft keyboard's text box changed: its whole text and the cursor position. */
    public native void onTextChanged(String text, int cursorPosition);

    /** The soft keyboard's text was submitted. */
    public native void onTextSubmit(String text);
}
