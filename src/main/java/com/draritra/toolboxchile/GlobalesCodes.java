package com.draritra.toolboxchile;

/**
 * Shared preference keys that are used from more than one place.
 */
public class GlobalesCodes {
    /**
     * Key of the internal Wi-Fi design order id stored by Globales.
     */
    public static final String WIFI_ORDER = "wifiInternalOrder";
}
