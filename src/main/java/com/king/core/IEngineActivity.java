/*
 * The calls the engine and the core classes make on the game activity: keyboard control,
 * accelerometer, display, immersive mode and orientation queries, and access to the game view, the
 * game thread and the native application.
 */
package com.king.core;

/**
 * What the engine and the core classes ask of the game activity.
 */
public interface IEngineActivity {
    void initAccelerometer();

    void releaseAccelerometer();

    boolean isRunningOnExternalDisplay();

    /**
     * Takes the same parameters in the same order as KeyboardManager.show.
     */
    void showKeyboard(String text, int maxLength, int cursorPosition, int x, int y, boolean addDoneAction, long x1, int maxVisibleLength, boolean autoHideKeyboardOnSubmit);

    void showKeyboard();

    void hideKeyboard();

    boolean isKeyboardShowing();

    boolean shouldAutoHideKeyboardOnSubmit();

    void setKeyboardText(String text);

    void setCursorPosition(int cursorPos);

    int getCursorPosition();

    void setImmersiveModeIfEnabled();

    void setPlatformSetup(PlatformSetup platformSetup);

    /**
     * KeyboardManager uses this to deliver text changes and submits to the engine.
     */
    void runOnGameThread(Runnable runnable);

    GameView getGameView();

    NativeApplication getNativeApplication();

    OrientationManager GetOrientationManager();

    void AddGameViewToFrameLayout();
}
