package com.draritra.toolboxchile.wifidesign.objects;

/**
 * Maps a level to one of tiers buckets, with higher levels giving lower results. For 5 tiers,
 * level 3 gives (4·3)/5 = 2, which reverses to 2. Level 5 or more gives 0, and level 0 or less
 * gives 4.
 */
public class Congestion {

    private int tiers;
    private static int MAX_CONGESTION = 5;

    public Congestion(int tiers) {
        this.tiers = tiers;
    }

    public int calculate(int level) {
        return reverse(calculateCongestion(level, tiers));
    }

    public int reverse(int n) {
        return tiers - n - 1;
    }

    private int calculateCongestion(int level, int tiers){

        if(level >= MAX_CONGESTION)
            return tiers - 1;
        else if (level > 0)
            return ((tiers -1 ) * level)/ MAX_CONGESTION;

        return 0 ;

    }

}
