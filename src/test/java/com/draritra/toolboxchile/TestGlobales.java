package com.draritra.toolboxchile;

import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.draritra.lib.client.StompClient;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Robolectric's test Application for Globales: installs the device's keystore stand-in first, and
 * forgets what a previous test left in static fields: the FileProvider roots it cached (each test
 * gets fresh directories) and its push subscription, which would take this test's pushes.
 */
public class TestGlobales extends Globales {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        // A technician's phone: developer options off (the GPS check of every screen blocks otherwise).
        Settings.Global.putString(getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "0");
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field pushClient = MQRequestMovistar.class.getDeclaredField("mStompClientSA");
            pushClient.setAccessible(true);
            StompClient client = (StompClient) pushClient.get(null);
            if (client != null) client.disconnect();
            pushClient.set(null, null);
            Field pushChannel = MQRequestMovistar.class.getDeclaredField("mInstanceSA");
            pushChannel.setAccessible(true);
            pushChannel.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
