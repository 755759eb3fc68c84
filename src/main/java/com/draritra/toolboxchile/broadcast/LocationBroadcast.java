/*
 * Caches the latitude and longitude strings from GPSTracker's location broadcasts so that other
 * code can read them later through the getters.
 */
package com.draritra.toolboxchile.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draritra.toolboxchile.meu_customer.GPSTracker;

/**
 * Keeps the latest coordinates that GPSTracker broadcasts. Both stay null until the first fix.
 */
public class LocationBroadcast extends BroadcastReceiver {
    private String latitude;
    private String longitude;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, leaving the last values in place.
        if (GPSTracker.ACTION_LOCATION_BROADCAST.equals(intent.getAction())) {
            // Both fields are replaced together; a missing extra sets its field to null.
            latitude = intent.getStringExtra(GPSTracker.EXTRA_LATITUDE);
            longitude = intent.getStringExtra(GPSTracker.EXTRA_LONGITUDE);
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
