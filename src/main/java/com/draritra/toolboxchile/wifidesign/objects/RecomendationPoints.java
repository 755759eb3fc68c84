/*
 * Serializable holder of one position and its predicted RSSI. RecomendationData, itself
 * Serializable, keeps these in an ArrayList, so this class must stay Serializable for that list to
 * serialize.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import java.io.Serializable;

/**
 * A measured point with the RSSI predicted for it by a recommendation.
 */
public class RecomendationPoints implements Serializable {
    private float coordX;
    private float coordY;
    private int rssi;

    public float getCoordX() {
        return coordX;
    }

    public void setCoordX(float coordX) {
        this.coordX = coordX;
    }

    public float getCoordY() {
        return coordY;
    }

    public void setCoordY(float coordY) {
        this.coordY = coordY;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
