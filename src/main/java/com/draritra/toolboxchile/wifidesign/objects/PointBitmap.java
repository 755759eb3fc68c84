/*
 * Plain mutable holder with no logic of its own: each value comes in through a setter and leaves
 * through a getter, and nothing checks ranges, so a level outside 0-4 or a null zone is kept as
 * given. Radius and frequency can be set but have no getter here.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import android.graphics.Bitmap;

/**
 * A measured point of the heat map: touch position, drawn radius, signal level (0-4), RSSI,
 * distance, frequency, point number, nearest zone label and the bitmap drawn for it.
 */
public class PointBitmap {
    private float touchX;
    private float touchY;
    private int radius;
    private int level;
    private int rssi;
    /**
     * Kept as text rather than a number, so any rounding or unit is fixed by whoever formats it
     * before calling setDistance.
     */
    private String distance;
    private int frequency;
    private String number_of_point;
    private String zone;
    /**
     * Stored by reference: getBmNumber returns the same Bitmap object the setter received.
     */
    private Bitmap bmNumber;

    public float getTouchX() {
        return touchX;
    }

    public void setTouchX(float touchX) {
        this.touchX = touchX;
    }

    public float getTouchY() {
        return touchY;
    }

    public void setTouchY(float touchY) {
        this.touchY = touchY;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getNumber_of_point() {
        return number_of_point;
    }

    public void setNumber_of_point(String number_of_point) {
        this.number_of_point = number_of_point;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Bitmap getBmNumber() {
        return bmNumber;
    }

    public void setBmNumber(Bitmap bmNumber) {
        this.bmNumber = bmNumber;
    }
}
