package com.draritra.toolboxchile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.draritra.toolboxchile.service.MQPullService;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device side of the certification II tests: a registered IMEI, a GPS fix, the selected order,
 * and the push channel through MQPullService as the app runs it.
 */
public final class Cert2Device {
    public static final String IMEI = "356938035647007";
    private static MQPullService service;
    private static String serviceImei;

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
     * MQPullService started as the main screen starts it (as MQPullServiceTest does), checking its
     * connection every second, on a device of its own so that its queue holds only this test's pushes.
     */
    public static void startPushService(Globales glob) {
        stopPushService();
        serviceImei = "C2" + System.currentTimeMillis();
        glob.setIMEI(serviceImei);
        glob.setTimeConectionMQ(1);
        service = Robolectric.buildService(MQPullService.class).create().startCommand(0, 1).get();
    }

    /** Stops the service and its connection (a device has one), so that nothing of it runs on in later tests. */
    public static void stopPushService() {
        if (service == null) return;
        service.onDestroy();
        MQRequestMovistar.getInstance(serviceImei);
        MQRequestMovistar.getInstanceSA(serviceImei).disconnect();
        service = null;
    }
}
