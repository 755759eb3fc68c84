package com.draritra.toolboxchile;

import stubs.keystore.AndroidKeyStoreProvider;

/** Robolectric's test Application for Globales: installs the device's keystore stand-in first. */
public class TestGlobales extends Globales {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
