/*
 * What a web dialog's close button closes: only itself, or the player too.
 */
package com.king.kvast;

import androidx.annotation.Keep;

@Keep
public enum ViewCloseType {
    CLOSE_CURRENT,
    CLOSE_ALL
}
