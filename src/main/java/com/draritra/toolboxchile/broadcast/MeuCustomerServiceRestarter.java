package com.draritra.toolboxchile.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.meu_customer.gps.SendCoordsService;

/**
 * Gets "restartservice" from SendCoordsService.onDestroy and starts the service again while the
 * MEU route is still active. After the route ends (clearMeuData) it stays stopped.
 */
public class MeuCustomerServiceRestarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Globales globales = (Globales) context.getApplicationContext();
        if (!"restartservice".equals(intent.getAction()) || !globales.getMeuCustomerActive())
            return;

        Intent service = new Intent(context, SendCoordsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }
}
