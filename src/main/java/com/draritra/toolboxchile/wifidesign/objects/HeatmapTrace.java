package com.draritra.toolboxchile.wifidesign.objects;

/**
 * One Wi-Fi reading taken while measuring: frequency (MHz), RSSI (dBm), estimated distance and
 * time. rssiTest holds the sign-flipped RSSI of a filtered reading.
 */
public class HeatmapTrace {
    private int frequency;
    private int rssi;
    private double distance;
    private String timeStamp;
    private double rssiTest;

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getRssiTest() {
        return rssiTest;
    }

    public void setRssiTest(double rssiTest) {
        this.rssiTest = rssiTest;
    }
}
