package com.draritra.toolboxchile.wifidesign.wifi.scanner;

import android.net.wifi.WifiManager;
import android.os.Handler;

public class ScannerServiceFactory {

    private ScannerServiceFactory() {
    }

    /** The handler runs the periodic scans, on the thread it was created on. */
    public static ScannerService makeScannerService(WifiManager wifiManager, Handler handler) {
        return new ScannerService(wifiManager, handler);
    }
}
