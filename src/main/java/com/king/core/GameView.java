/*
 * A GLSurfaceView whose queued events run on its own HandlerThread, "GameThread", rather than on
 * the GL thread. The thread is started in the constructor, so queueEvent works before initialize
 * is called. Key events from the input connection go to whichever EditText KeyboardManager
 * attached, and the keyboard-showing flag and cached cursor position are shared with
 * KeyboardManager through package-private setters.
 */
package com.king.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * The view the game draws in. It owns the game thread, which runs from construction on: every
 * event queued with queueEvent runs there, in order. Keyboard input goes to the text box that
 * KeyboardManager attaches, and from there to the engine.
 */
public class GameView extends GLSurfaceView {

    public static class InitializationOptions {
        public InitializationOptions() {
        }
    }

    private final HandlerThread mGameThread;
    private final Handler mGameHandler;
    private final InputConnection mInputConnection;
    private NativeApplication mNativeApplication;
    private PlatformSetup mPlatformSetup;
    private volatile int mTargetFps = 60;
    /**
     * Starts as paused and turns false only on onResume.
     */
    private volatile boolean mPaused = true;
    private volatile boolean mKeyboardShowing = false;
    private volatile int mCachedCursorPosition = 0;
    private EditText mTextBox;

    /**
     * The handler is bound to the game thread's looper, so runnables passed to queueEvent run
     * there one at a time, in posting order.
     */
    public GameView(Context context, InitializationOptions initializationOptions) {
        super(context);
        mGameThread = new HandlerThread("GameThread");
        mGameThread.start();
        mGameHandler = new Handler(mGameThread.getLooper());
        // Down events go to the text box's onKeyDown and all others to onKeyUp. Until a text box
        // is attached, every key is refused with false.
        mInputConnection = new BaseInputConnection(this, false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                final EditText textBox = mTextBox;
                if (textBox == null) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return textBox.onKeyDown(event.getKeyCode(), event);
                }
                return textBox.onKeyUp(event.getKeyCode(), event);
            }
        };
    }

    public void initialize(NativeApplication nativeApplication, PlatformSetup platformSetup) {
        mNativeApplication = nativeApplication;
        mPlatformSetup = platformSetup;
    }

    public void setTargetFps(int fps) {
        mTargetFps = fps;
    }

    /**
     * Posts to the game thread's handler instead of GLSurfaceView's own event queue.
     */
    @Override
    public void queueEvent(Runnable runnable) {
        mGameHandler.post(runnable);
    }

    /**
     * Only the flag changes. The game thread keeps running.
     */
    @Override
    public void onPause() {
        mPaused = true;
    }

    @Override
    public void onResume() {
        mPaused = false;
    }

    public InputConnection getInputConnection() {
        return mInputConnection;
    }

    public boolean isKeyboardShowing() {
        return mKeyboardShowing;
    }

    /**
     * The selection is clamped to the text: with "hi", a position of 5 selects at 2. The cached
     * value keeps the unclamped 5.
     */
    public void setCursorPosition(int cursorPosition) {
        if (mTextBox != null) {
            mTextBox.setSelection(Math.max(0, Math.min(cursorPosition, mTextBox.length())));
        }
        mCachedCursorPosition = cursorPosition;
    }

    public int getCachedCursorPosition() {
        return mCachedCursorPosition;
    }

    void attachTextBox(EditText textBox) {
        mTextBox = textBox;
    }

    void setKeyboardShowing(boolean showing) {
        mKeyboardShowing = showing;
    }

    /**
     * Caches the position without moving the selection. KeyboardManager calls it after each edit
     * and each show.
     */
    void cacheCursorPosition(int cursorPosition) {
        mCachedCursorPosition = cursorPosition;
    }
}
