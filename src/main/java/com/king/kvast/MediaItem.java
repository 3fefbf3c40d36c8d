/*
 * A piece of media that the player shows, such as an image decor.
 */
package com.king.kvast;

import androidx.annotation.Keep;

@Keep
public interface MediaItem {
    void click(int clickBeacon);
    int getType();
    void pause();
    void play();
    void stop(int finalTrackingBeacon);
}
