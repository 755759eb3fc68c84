package com.draritra.toolboxchile.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.RuntimeEnvironment;

/** The device side of the certification tests: a registered IMEI, a GPS fix, and the push channel. */
final class CertificationDevice {
    static final String IMEI = "490154203237518";
    private static rx.Subscription subscription;

    private CertificationDevice() {
    }

    /** The technician's device with a GPS fix in Santiago, working on the order of this phone. */
    static Globales setUp(String idActivity, String phone) {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI(IMEI);
        glob.setIdActivity(idActivity);
        glob.setToaNumber("TOA-" + idActivity);
        glob.setPhone(phone);
        shadowOf(glob).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) glob.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.44);
        fix.setLongitude(-70.65);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return glob;
    }

    /** Pushes to this device's notification queue, on the channel MQPullService listens to. */
    static BlockingQueue<String> pushes() {
        BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
        // The channel outlives a test: a previous test's subscriber would share the queue's pushes.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        subscription = MQRequestMovistar.getInstanceSA(IMEI).subscribeQueueNotificaciones()
                .subscribe(message -> pushes.add(message.getPayload().trim()), Throwable::printStackTrace);
        // Pushes left in the queue by earlier runs come first: drop them.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        pushes.clear();
        return pushes;
    }

    /** The next push holding marker (older ones are skipped), or null after 30 s. */
    static String push(BlockingQueue<String> pushes, String marker) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        for (String push; System.currentTimeMillis() < end; ) {
            push = pushes.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (push != null && push.contains(marker)) {
                return push;
            }
        }
        return null;
    }
}
