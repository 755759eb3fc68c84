package com.draritra.toolboxchile.wifidesign.wifi.scanner;

import android.net.wifi.WifiManager;
import android.os.Handler;

import com.draritra.toolboxchile.wifidesign.wifi.model.WiFiData;

/**
 * Asks the WifiManager for a new scan every few seconds while resumed, and gives the current Wi-Fi
 * state on request.
 */
public class ScannerService {

    private static final long SCAN_INTERVAL_MILLIS = 5000;

    private final WifiManager wifiManager;
    private final Handler handler;
    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            wifiManager.startScan();
            handler.postDelayed(this, SCAN_INTERVAL_MILLIS);
        }
    };

    ScannerService(WifiManager wifiManager, Handler handler) {
        this.wifiManager = wifiManager;
        this.handler = handler;
    }

    /** Read from the WifiManager at each call, so it is current even when scanning is paused. */
    public WiFiData getWiFiData() {
        return new WiFiData(wifiManager.getConnectionInfo());
    }

    public void pause() {
        handler.removeCallbacks(scan);
    }

    public void resume() {
        handler.removeCallbacks(scan);
        handler.post(scan);
    }
}
