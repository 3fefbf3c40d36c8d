/*
 * An overlay that the Player drives: it receives the player's state changes and hands user input
 * back through the PlayerControl given in onConnected.
 */
package com.king.kvast;

import androidx.annotation.Keep;

@Keep
public interface PlayerInterface {
    void onBufferingEnd();
    void onBufferingStart();
    void onBufferingUpdate(int percent);
    void onConnected(PlayerControl control);
    void onDisconnected();
    void onPause();
    void onPlay();
    void onSeek(int msec);
    void onSizeChanged(int width, int height);
    void onStop();
    void onUiLayoutChanged(int element, String layout, boolean visible);
    void onUiLayoutReset();
    void onUiVisibilityChanged(boolean visible);
    void onVideoLengthChanged(int msec);
    void onVideoTapped();
}
