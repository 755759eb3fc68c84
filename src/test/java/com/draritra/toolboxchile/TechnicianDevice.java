package com.draritra.toolboxchile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The device side of the certification tests: a registered IMEI, a GPS fix and the selected
 * order (its pushes come through StartApp.startPushService).
 */
public final class TechnicianDevice {
    public static final String IMEI = "356938035647007";

    private TechnicianDevice() {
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
}
