package com.draritra.toolboxchile.wifidesign.wifi.model;

import android.content.res.Resources;

/**
 * Knows the makers of network equipment; built once per screen from the app's resources.
 */
public class VendorService {

    private final Resources resources;

    VendorService(Resources resources) {
        this.resources = resources;
    }
}
