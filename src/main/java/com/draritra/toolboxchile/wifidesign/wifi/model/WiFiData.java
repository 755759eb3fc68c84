package com.draritra.toolboxchile.wifidesign.wifi.model;

import android.net.wifi.WifiInfo;

/**
 * The Wi-Fi state read by the scanner: the connection in use, its signal and that signal's band.
 */
public class WiFiData {

    private final Connection connection;

    public WiFiData(WifiInfo wifiInfo) {
        // Without a connection the frequency is unknown (-1) and the band is taken as 2.4 GHz.
        int frequency = wifiInfo == null ? -1 : wifiInfo.getFrequency();
        connection = new Connection(new Signal(frequency));
    }

    public Connection getConnection() {
        return connection;
    }

    public static class Connection {
        private final Signal wiFiSignal;

        Connection(Signal wiFiSignal) {
            this.wiFiSignal = wiFiSignal;
        }

        public Signal getWiFiSignal() {
            return wiFiSignal;
        }
    }

    public static class Signal {
        private final int frequency;

        Signal(int frequency) {
            this.frequency = frequency;
        }

        public Band getWiFiBand() {
            return Band.of(frequency);
        }
    }

    public enum Band {
        GHZ2, GHZ5;

        /** 5 GHz channels lie between 4900 and 5900 MHz; anything else counts as 2.4 GHz. */
        static Band of(int frequency) {
            return frequency >= 4900 && frequency <= 5900 ? GHZ5 : GHZ2;
        }

        public boolean isGHZ5() {
            return this == GHZ5;
        }
    }
}
