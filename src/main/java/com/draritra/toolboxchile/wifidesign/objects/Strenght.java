/*
 * Turns an RSSI reading into one of tiers levels, numbered so that 0 is the strongest signal.
 * Readings at or above -55 map to the top raw level, readings at or below -100 to level 0, and
 * values between are scaled linearly before being reversed.
 */
package com.draritra.toolboxchile.wifidesign.objects;

public class Strenght {

    /**
     * Static and not final, so a change here affects every instance.
     */
    private static int MAX_RSSI = -55;
    private static int MIN_RSSI = -100;
    private int tiers;

    public Strenght(int tiers) {
        this.tiers = tiers;
    }

    /**
     * For tiers 5 and rssi -70, the raw level is 2 and the reversed result is 5 - 2 - 1 = 2; at
     * -50 the result is 0, and at -100 it is 4.
     */
    public int calculate(int rssi) {
        return reverse(calculateSignalLevel(rssi, tiers));
    }

    /**
     * Mirrors a raw level so that the highest raw level, tiers - 1, becomes 0 and raw level 0
     * becomes tiers - 1.
     */
    public int reverse(int level) {
        return tiers - level - 1;
    }

    private int calculateSignalLevel(int rssi, int levels) {
        if (rssi >= MAX_RSSI) {
            return levels - 1;
        } else if (rssi > MIN_RSSI) {

            int inputRange = (MAX_RSSI - MIN_RSSI);
            int outputRange = (levels - 1);
            // The numerator is positive here, so integer division rounds down: with levels 5 and
            // rssi -70 this is 30 * 4 / 45 = 120 / 45 = 2.
            return (rssi - MIN_RSSI) * outputRange / inputRange;
        } else {
            return 0;
        }
    }
}
