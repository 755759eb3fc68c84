package com.draritra.toolboxchile.meu_customer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Follows the device location while the MEU route is active and hands every fix on as a local
 * broadcast (ACTION_LOCATION_BROADCAST with EXTRA_LATITUDE and EXTRA_LONGITUDE), which
 * SendCoordsService reads through LocationBroadcast.
 */
public class GPSTracker extends Service implements LocationListener {
    public static final String ACTION_LOCATION_BROADCAST = GPSTracker.class.getName() + ".LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";

    // Updates at most every 5 seconds, whatever the distance moved.
    private static final long MIN_TIME_UPDATES = 5000;
    private static final float MIN_DISTANCE_UPDATES = 0;

    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
                    // The last known fix is sent at once so the first send need not wait.
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null)
                        onLocationChanged(last);
                }
            }
        } catch (SecurityException e) {
            // Without location permission nothing is tracked.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        intent.putExtra(EXTRA_LATITUDE, String.valueOf(location.getLatitude()));
        intent.putExtra(EXTRA_LONGITUDE, String.valueOf(location.getLongitude()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
