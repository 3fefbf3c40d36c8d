/*
 * Turns a float region into whole pixels by rounding each value on its own, so 10.5 becomes 11.
 */
package com.king.googlemv;

/**
 * A region in whole window pixels.
 */
class Coords {
    final int x;
    final int y;
    final int width;
    final int height;

    Coords(float x, float y, float width, float height) {
        this.x = Math.round(x);
        this.y = Math.round(y);
        this.width = Math.round(width);
        this.height = Math.round(height);
    }
}
