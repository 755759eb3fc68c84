package com.draritra.toolboxchile.daemon;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the device's latest location: starts from the newest last known fix of the enabled
 * providers and follows their updates from then on. Until a fix exists, location is null and the
 * coordinates read 0.
 */
public class MyLocationListener implements LocationListener {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public Location location;

    public MyLocationListener(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        location = lastKnown(lm);
        for (String provider : PROVIDERS) {
            try {
                if (lm.isProviderEnabled(provider))
                    lm.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /** The newest last known fix of the GPS and network providers, or null (no fix, no permission). */
    static Location lastKnown(LocationManager lm) {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return best;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
