package com.draritra.toolboxchile.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.Funciones;

/**
 * Registered by LivActivity for LocationManager.PROVIDERS_CHANGED_ACTION: keeps the GPS state in
 * Globales current as soon as the user switches it, between the runs of PowerGpsTimerTask.
 */
public class GPSCheck extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            Globales glob = (Globales) context.getApplicationContext();
            glob.setGPSActive(Funciones.checkPowerGps(context.getApplicationContext()));
        }
    }
}
