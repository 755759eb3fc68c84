package com.draritra.toolboxchile.ui.activities;

import com.draritra.toolboxchile.TechnicianDevice;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The device side of the certification tests: a registered IMEI, a GPS fix, and the push channel. */
final class CertificationDevice {
    static final String IMEI = "490154203237518";
    private static rx.Subscription subscription;

    private CertificationDevice() {
    }

    /** The technician's device with a GPS fix in Santiago (TechnicianDevice's), working on the order of this phone, with this IMEI. */
    static Globales setUp(String idActivity, String phone) {
        Globales glob = TechnicianDevice.setUp(idActivity, phone);
        glob.setIMEI(IMEI);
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
