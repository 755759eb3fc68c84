/*
 * Immutable pair of coordinates: both values are fixed by the constructor and only read
 * afterwards.
 */
package com.draritra.toolboxchile.wifidesign.objects;

/**
 * Screen position of a measured point.
 */
public class WeakPoints {
    private float x;
    private float y;

    public WeakPoints(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
