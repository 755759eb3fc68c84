package com.draritra.toolboxchile;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric's test Application for Globales: installs the device's keystore stand-in first, and
 * forgets the FileProvider roots a previous test cached (each test gets fresh directories).
 */
public class TestGlobales extends Globales {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
