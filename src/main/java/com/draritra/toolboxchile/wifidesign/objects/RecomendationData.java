package com.draritra.toolboxchile.wifidesign.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A recommended position for a router or repeater, with the signal the server predicts at each
 * measured point.
 */
public class RecomendationData implements Serializable {
    private float coordX;
    private float coordY;
    private ArrayList<RecomendationPoints> mPoints;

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

    public ArrayList<RecomendationPoints> getmPoints() {
        return mPoints;
    }

    public void setmPoints(ArrayList<RecomendationPoints> mPoints) {
        this.mPoints = mPoints;
    }
}
