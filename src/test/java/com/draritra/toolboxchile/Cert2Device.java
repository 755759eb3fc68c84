package com.draritra.toolboxchile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The device side of the certification II tests: a registered IMEI, a GPS fix, the selected order,
 * and the push channel relayed the way MQPullService relays it.
 */
public final class Cert2Device {
    public static final String IMEI = "356938035647007";
    private static Subscription relaying;

    private Cert2Device() {
    }

    /** The technician's device with a GPS fix, working on the order of this activity. */
    public static Globales setUp(String idActivity, String phone) {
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

    /**
     * Subscribes to /queue/IMEI-NOT and broadcasts the HADA and express-diagnosis pushes as
     * MQPullService does (by their "tipo" header); the other pushes are returned in the list.
     * Pushes left by earlier runs are dropped, and so is the previous test's subscription.
     */
    public static List<String> relay(Context context) {
        if (relaying != null) relaying.unsubscribe();
        List<String> others = new ArrayList<>();
        boolean[] live = {false};
        relaying = MQRequestMovistar.getInstanceSA(IMEI).subscribeQueueNotificaciones().observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    String tipo = message.findHeader("tipo");
                    String payload = message.getPayload().trim();
                    if (!live[0]) return;
                    if (tipo != null && tipo.contains("#_CERTIFY_IPTV_INTERACTIVE_#")) {
                        context.sendBroadcast(new Intent("com.draritra.toolboxchile.correccionycertificacion")
                                .setPackage(context.getPackageName()).putExtra("response", payload));
                    } else if (tipo != null && tipo.contains("#_CERTIFY_EXPRESS_#")) {
                        context.sendBroadcast(new Intent("CERTIFICATION_EXPRE").setPackage(context.getPackageName()).putExtra("response", payload));
                    } else {
                        others.add(payload);
                    }
                }, Throwable::printStackTrace);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        live[0] = true;
        return others;
    }
}
