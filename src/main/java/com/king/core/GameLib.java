package com.king.core;

import android.app.Activity;

/**
 * Loads the engine's shared library (libgame) once and keeps the game activity.
 */
public class GameLib {
    private static Activity sGameActivity;
    private static boolean sLoaded = false;

    public static synchronized void setGameActivity(Activity activity) {
        sGameActivity = activity;
        if (!sLoaded) {
            System.loadLibrary("game");
            sLoaded = true;
        }
    }
}
