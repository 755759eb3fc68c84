/*
 * Runs on a timer and checks whether location is on, developer mode is enabled, or apps holding
 * mock-location permission are present, recording the location state in Globales on each run. At
 * most one blocking dialog is posted per run, in a fixed priority order, and dialogs are posted
 * through runOnUiThread because a TimerTask runs on the timer's own thread. Once all three
 * conditions are clear, any of the three dialogs still showing is dismissed.
 */
package com.draritra.toolboxchile.tasks;

import android.app.Activity;
import android.app.AlertDialog;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.EnableGpsRunnable;
import com.draritra.toolboxchile.utils.FakeGpsRunnable;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MockPermissionRunnable;

import java.util.TimerTask;

public class PowerGpsTimerTask extends TimerTask {

    private final Activity acti;
    private final EnableGpsRunnable enableRunnable;
    private final FakeGpsRunnable fakeRunnable1;
    private final MockPermissionRunnable mockRunnable;
    private final Globales glob;

    /**
     * All three runnables share one AlertDialog.Builder, and each gets a fixed message except the
     * location one, which builds its own.
     */
    public PowerGpsTimerTask(Activity _acti, AlertDialog.Builder builder) {
        acti = _acti;
        glob = (Globales) acti.getApplicationContext();
        enableRunnable = new EnableGpsRunnable(_acti, builder);
        fakeRunnable1 = new FakeGpsRunnable(_acti, builder, "Desactivar el Modo Programador para ejecutar ToolBox.");
        mockRunnable = new MockPermissionRunnable(_acti, builder, "No se permite aplicación de Ubicación de Prueba para ejecutar Toolbox:\n");
    }

    @Override
    public void run() {
        boolean fakeFlag = Funciones.checkDevMode(acti.getApplicationContext());
        boolean powerFlag = Funciones.checkPowerGps(acti.getApplicationContext());
        boolean mockFlag = Funciones.areThereMockPermissionApps(acti.getApplicationContext());

        // Updated on every run, so the global flag tracks the location switch at the timer's
        // interval.
        glob.setGPSActive(powerFlag);

        // The else-if chain sets the priority: location off, then developer mode, then mock apps.
        // A dialog that is already showing makes its condition fail, so the next check in the
        // chain is tried instead.
        if (!powerFlag && !enableRunnable.getAlertDialog().isShowing()) {
            acti.runOnUiThread(enableRunnable);
        } else if (fakeFlag && !fakeRunnable1.getAlertDialog().isShowing()) {
            acti.runOnUiThread(fakeRunnable1);
        } else if (mockFlag && !mockRunnable.getAlertDialog().isShowing()) {
            // The message is the base text followed by each name in Funciones.noMockPermission,
            // one per line, e.g. base + "AppA\nAppB\n".
            StringBuilder mockMessage = new StringBuilder(mockRunnable.getMessage());
            for (String app : Funciones.noMockPermission) {
                mockMessage.append(app).append("\n");
            }
            mockRunnable.getAlertDialog().setMessage(mockMessage.toString());
            acti.runOnUiThread(mockRunnable);
        } else if (powerFlag && !fakeFlag && !mockFlag) {
            // Dismissal is skipped once the activity is finishing, and only dialogs that are
            // currently showing are dismissed.
            if (enableRunnable.getAlertDialog().isShowing() && !acti.isFinishing()) {
                enableRunnable.getAlertDialog().dismiss();
            }
            if (fakeRunnable1.getAlertDialog().isShowing() && !acti.isFinishing()) {
                fakeRunnable1.getAlertDialog().dismiss();
            }
            if (mockRunnable.getAlertDialog().isShowing() && !acti.isFinishing()) {
                mockRunnable.getAlertDialog().dismiss();
            }
        }
    }
}
