package com.king.googlemv;

/**
 * Axis-aligned box given by its near and far corners.
 */
class AABB {
    float minX;
    float minY;
    float maxX;
    float maxY;

    void setAABB(float minX, float minY, float maxX, float maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
