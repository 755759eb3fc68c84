package com.draritra.toolboxchile.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Gets "restartservice" from MQPullService.onDestroy and starts the service again, the same way
 * LivActivity and MainActivity start it. The service is named by class name, so this receiver
 * does not depend on it being built.
 */
public class MQPullServiceRestarter extends BroadcastReceiver {
    private static final String MQ_PULL_SERVICE = "com.draritra.toolboxchile.service.MQPullService";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"restartservice".equals(intent.getAction()))
            return;

        Intent service = new Intent().setComponent(new ComponentName(context, MQ_PULL_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(service);
        else
            context.startService(service);
    }
}
