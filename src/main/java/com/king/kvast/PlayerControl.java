/*
 * What an overlay or dialog may ask of the Player.
 */
package com.king.kvast;

import androidx.annotation.Keep;

@Keep
public interface PlayerControl {
    void click(int container);
    void pause(boolean tap);
    void play(boolean tap);
    void stop(int type);
    void seekTo(int ms);
}
