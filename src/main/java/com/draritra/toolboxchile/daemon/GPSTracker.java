package com.draritra.toolboxchile.daemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.draritra.toolboxchile.R;

/**
 * One reading of the device's position, taken when it is built: the newest last known fix of the
 * GPS and network providers. canGetLocation tells whether either provider is on.
 */
public class GPSTracker {

    private final Context mContext;
    private final boolean canGetLocation;
    private final Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        canGetLocation = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        location = canGetLocation ? MyLocationListener.lastKnown(lm) : null;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    /**
     * Asks the user to turn location on and opens the location settings on accept. Shown only over
     * a running Activity, since a dialog needs a window.
     */
    public void showSettingsAlert() {
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing())
            return;
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.gps_settings_button, (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
