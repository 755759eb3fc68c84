package com.draritra.toolboxchile.wifidesign.wifi.model;

import java.util.Map;

/**
 * Calculations on Wi-Fi signals.
 */
public class WiFiUtils {

    private WiFiUtils() {
    }

    /**
     * Distance in metres to the access point by free-space path loss: a signal of rssi dBm at
     * frequency MHz. For example 2437 MHz at -50 dBm gives about 3.1 m.
     */
    public static double calculateDistance(int frequency, int rssi) {
        double exponent = (27.55 - (20 * Math.log10(frequency)) + Math.abs(rssi)) / 20.0;
        return Math.pow(10.0, exponent);
    }

    /**
     * The mean number of access points seen per scan; the map holds scan number -> access points
     * on the channel in that scan. For example {0=2, 1=3, 2=4} gives 3. An empty map gives 0.
     */
    public static long meanAccessPoint(Map<Integer, Integer> accessPoints) {
        if (accessPoints == null || accessPoints.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (Integer count : accessPoints.values()) {
            sum += count;
        }
        return Math.round(sum / accessPoints.size());
    }
}
