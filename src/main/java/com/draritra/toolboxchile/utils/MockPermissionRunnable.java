/*
 * Prepares, in its constructor, a non-cancelable dialog that shows the caller's message under a
 * fixed title, with a button that opens the system application settings. run() displays it
 * whenever it executes and the activity is not finishing. Unlike the similar GPS dialogs, it also
 * keeps the message and returns it from getMessage.
 */
package com.draritra.toolboxchile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class MockPermissionRunnable implements Runnable {
    Activity acti;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private String message;

    public String getMessage() {
        return message;
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public AlertDialog.Builder getDialogBuilder() {
        return dialogBuilder;
    }

    public MockPermissionRunnable(Activity activity, AlertDialog.Builder builder, String message) {
        acti = activity;
        dialogBuilder = builder;
        this.message = message;
        // The builder is changed in place and create() is called once, so later builder changes do
        // not reach the stored dialog. The same instance is shown on every run.
        dialogBuilder.
                setMessage(message)
                .setTitle("Aplicaciones no permitidas!")
                .setCancelable(false)
                .setPositiveButton("Ir a Configuración", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Intent appSettingsIntent = new Intent(
                                Settings.ACTION_APPLICATION_SETTINGS);
                        // Settings are started with the builder's context; the dialog is dismissed
                        // only if the activity is not finishing.
                        dialogBuilder.getContext().startActivity(appSettingsIntent);
                        if (!acti.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });
        this.alertDialog = dialogBuilder.create();
    }

    @Override
    public void run() {
        // Skips show() during teardown so no window is attached to an activity that is closing.
        if (!acti.isFinishing()) {
            alertDialog.show();
        }
    }
}
