/*
 * Turns a centre frequency and a ScanResult channel-width code into the list of MHz values the
 * channel spans. frecuencyRange maps the code to a width through the WifiWidth table, and
 * frecuencyHalf halves that width. getFrecuencies then walks from the lower edge to the upper edge
 * one MHz at a time.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class ChannelOverlap {

    private static int channelWidth20;
    private static int channelWidth40;
    private static int channelWidth80;
    private static int channelWidth160;
    private static int channelWidth80Plus;

    // Values of the ScanResult.CHANNEL_WIDTH_* constants
    static {

        channelWidth20 = ScanResult.CHANNEL_WIDTH_20MHZ;

        // The 40 MHz code is 1 on every API level.
        channelWidth40 = ScanResult.CHANNEL_WIDTH_40MHZ;

        channelWidth80 = ScanResult.CHANNEL_WIDTH_80MHZ;

        channelWidth160 = ScanResult.CHANNEL_WIDTH_160MHZ;

        channelWidth80Plus = ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ;
    }

    /**
     * Any code other than the 20, 40, 80 and 160 MHz ones falls back to 80 MHz, including the
     * 80+80 code, which is never compared here.
     */
    public int frecuencyRange(int channelWidth) {
        int widthMhz = WifiWidth.MHZ_80.frecuencyWidth;

        if (channelWidth == this.channelWidth20) {
            widthMhz = WifiWidth.MHZ_20.frecuencyWidth;
        }else if (channelWidth == this.channelWidth40) {
            widthMhz = WifiWidth.MHZ_40.frecuencyWidth;
        }else if (channelWidth == this.channelWidth80) {
            widthMhz = WifiWidth.MHZ_80.frecuencyWidth;
        }else if (channelWidth == this.channelWidth160) {
            widthMhz = WifiWidth.MHZ_160.frecuencyWidth;
        }

        return widthMhz;
    }

    public int frecuencyHalf(int range) {
        return frecuencyRange(range)/2;
    }

    public List<Integer> getFrecuencies(int freq, int infoWidth) {
        List<Integer> frecuencies = new ArrayList<>();

        // For 2437 with the 20 MHz code, half is 10, so first is 2427 and last is 2447. That gives
        // 21 values, because both ends are included.
        int first = freq - frecuencyHalf(infoWidth);
        int last = first + frecuencyRange(infoWidth);

        for (int i = first; i<= last; i++) {
            frecuencies.add(i);
        }

        return frecuencies;
    }

    /**
     * Pairs each ScanResult width code with its width in MHz and a guardBand value; the constants
     * read the codes captured by the static block above.
     */
    enum WifiWidth {
        MHZ_20(ChannelOverlap.channelWidth20, 20, 2),
        MHZ_40(ChannelOverlap.channelWidth40,40,3),
        MHZ_80(ChannelOverlap.channelWidth80,80,3),
        MHZ_160(ChannelOverlap.channelWidth160,160,3),
        MHZ_80_PLUS(ChannelOverlap.channelWidth80Plus,80,3);

        private int channelWidth;
        private int frecuencyWidth;
        private int guardBand;

        WifiWidth(int channel, int frecuency, int guard) {
            this.channelWidth = channel;
            this.frecuencyWidth = frecuency;
            this.guardBand = guard;
        }


    }
}
