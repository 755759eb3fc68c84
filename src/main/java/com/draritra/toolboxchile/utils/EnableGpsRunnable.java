/*
 * Configures the given builder once, in the constructor, into a non-cancelable dialog saying GPS
 * is off, with a button that opens the location-source settings. run() shows that same dialog each
 * time it executes, unless the activity is finishing.
 */
package com.draritra.toolboxchile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

public class EnableGpsRunnable implements Runnable {
    Activity acti;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }
    public AlertDialog.Builder getDialogBuilder() {
        return dialogBuilder;
    }
    public EnableGpsRunnable(Activity activity, AlertDialog.Builder builder) {
        acti = activity;
        dialogBuilder = builder;
        dialogBuilder.
                setTitle("GPS está desactivado!")
                .setMessage("Active GPS para utilizar la aplicación.")
                .setCancelable(false)
                .setPositiveButton("Ir a Configuración", (dialog, i) -> {

                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Settings are launched through the builder's context. The dialog is dismissed
                    // only while the activity is alive, so no window is touched during teardown.
                    dialogBuilder.getContext().startActivity(gpsOptionsIntent);
                    if (!acti.isFinishing()) {
                        dialog.dismiss();
                    }
                });

        this.alertDialog = dialogBuilder.create();
    }
    @Override
    public void run() {
        // Skips show() when the activity is finishing, so no window is attached to an activity
        // that is going away.
        if (!acti.isFinishing()) {
            alertDialog.show();
        }
    }
}
