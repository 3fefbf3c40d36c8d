/*
 * A fixed table, filled once in the static block, from Android key codes to the engine's key
 * codes.
 */
package com.king.core;

import android.util.SparseIntArray;
import android.view.KeyEvent;

/**
 * Maps Android key codes to the engine's own key codes.
 */
public class KeyboardMapping {
    public static final int KEY_UNKNOWN = 0;
    public static final int KEY_MENU = 1;
    public static final int KEY_UP = 2;
    public static final int KEY_DOWN = 3;
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 5;
    public static final int KEY_SELECT = 6;
    public static final int KEY_ESCAPE = 7;

    /**
     * Android key code to engine key code.
     */
    private static final SparseIntArray sMapping = new SparseIntArray();

    static {
        sMapping.put(KeyEvent.KEYCODE_MENU, KEY_MENU);
        sMapping.put(KeyEvent.KEYCODE_DPAD_UP, KEY_UP);
        sMapping.put(KeyEvent.KEYCODE_DPAD_DOWN, KEY_DOWN);
        sMapping.put(KeyEvent.KEYCODE_DPAD_LEFT, KEY_LEFT);
        sMapping.put(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_RIGHT);
        sMapping.put(KeyEvent.KEYCODE_DPAD_CENTER, KEY_SELECT);
        // Both DPAD_CENTER and ENTER give KEY_SELECT.
        sMapping.put(KeyEvent.KEYCODE_ENTER, KEY_SELECT);
        sMapping.put(KeyEvent.KEYCODE_ESCAPE, KEY_ESCAPE);
    }

    /**
     * Uses indexOfKey because get cannot tell a missing key from a key mapped to 0.
     */
    public static boolean hasMapping(int keyCode) {
        return sMapping.indexOfKey(keyCode) >= 0;
    }

    /** The engine's code for keyCode, or KEY_UNKNOWN. */
    public static int getFictionKeyCode(int keyCode) {
        // A code without an entry, such as KEYCODE_A, gives KEY_UNKNOWN (0).
        return sMapping.get(keyCode, KEY_UNKNOWN);
    }
}
