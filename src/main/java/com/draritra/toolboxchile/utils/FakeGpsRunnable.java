/*
 * Turns the given builder into a non-cancelable dialog that shows the caller's message and a
 * button leading to the developer options screen, creating the dialog once in the constructor.
 * Each call to run() shows that stored dialog unless the activity is finishing.
 */
package com.draritra.toolboxchile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class FakeGpsRunnable implements Runnable {
    Activity acti;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }
    public AlertDialog.Builder getDialogBuilder() {
        return dialogBuilder;
    }
    public FakeGpsRunnable(Activity activity, AlertDialog.Builder builder, String message) {
        acti = activity;
        dialogBuilder = builder;
        // The builder is changed in place and create() runs once, so changing the builder later
        // does not affect the stored dialog.
        dialogBuilder.
                setMessage(message)
                .setTitle("Modo Programador activado!")
                .setCancelable(false)
                .setPositiveButton("Ir a Configuración", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Intent developerOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                        // Developer settings open through the builder's context; the dismiss is
                        // skipped once the activity is finishing.
                        dialogBuilder.getContext().startActivity(developerOptionsIntent);
                        if (!acti.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });
        this.alertDialog = dialogBuilder.create();
    }
    @Override
    public void run() {
        // The same dialog instance is reused on every run, so repeated runs do not stack new
        // dialogs.
        if (!acti.isFinishing()) {
            alertDialog.show();
        }
    }
}
