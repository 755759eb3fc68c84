/*
 * Public entry to the package-private VendorService constructor; the private constructor below
 * keeps this class from being instantiated.
 */
package com.draritra.toolboxchile.wifidesign.wifi.model;

import android.content.res.Resources;

public class VendorServiceFactory {

    private VendorServiceFactory() {
    }

    public static VendorService makeVendorService(Resources resources) {
        return new VendorService(resources);
    }
}
