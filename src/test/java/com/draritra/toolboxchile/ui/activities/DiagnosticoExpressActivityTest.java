/*
 * Tests the express diagnosis screen for IPTV. launch starts the push service, opens the screen
 * with the order's TOA number, activity id and phone, presses launch and waits until the status
 * leaves "ENVIANDO". The answer arrives as a "CERTIFICATION_EXPRE" broadcast, either from the push
 * service or, in the last test, sent by the test itself. The screen then fills the status, the
 * result text, the platform list and the IPTV flag kept in Globales.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.TechnicianDevice;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Express diagnosis (menu "Diagnóstico Express" → "IPTV"), result by push. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticoExpressActivityTest {

    /** Opened as MainMenuFragment.certDiagExpressbyTechType opens it, then launched. */
    @After
    public void stopPushes() {
        // Stops the service that launch starts. Stopping is also done for the last test, which
        // never starts it.
        StartApp.stopPushService();
    }

    private DiagnosticoExpressActivity launch(Globales glob) {
        // The answer comes by push, so the service must be running before the launch click.
        StartApp.startPushService(glob);
        DiagnosticoExpressActivity screen = Robolectric.buildActivity(DiagnosticoExpressActivity.class,
                new Intent(glob, DiagnosticoExpressActivity.class).putExtra("apptNumber", glob.getToaNumber())
                        .putExtra("activityId", glob.getIdActivity()).putExtra("subscriberId", glob.getPhone())
                        .putExtra("TECH_TYPE", "IPTV")).setup().get();
        screen.findViewById(R.id.btDELanzar).performClick();
        TextView estado = screen.findViewById(R.id.txtEstado);
        // The status ends as "RECIBIDO" on success or "ERROR" on a rejected activity.
        Await.until(() -> !estado.getText().toString().equals("ENVIANDO"));
        return screen;
    }

    @Test
    public void diagnosesTheServiceAndListsEachPlatform() {
        // Activity 4711001 gives a completed diagnosis with two platform groups.
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        DiagnosticoExpressActivity screen = launch(glob);
        assertEquals("RECIBIDO", ((TextView) screen.findViewById(R.id.txtEstado)).getText().toString());
        assertEquals("Diagnóstico IPTV completado", ((TextView) screen.findViewById(R.id.txtResultado)).getText().toString());
        ExpandableListView platforms = screen.findViewById(R.id.rv_de);
        assertEquals(View.VISIBLE, platforms.getVisibility());
        assertEquals(2, platforms.getExpandableListAdapter().getGroupCount());
        assertEquals("Red de acceso", platforms.getExpandableListAdapter().getGroup(0).toString());
        // A successful diagnosis sets the IPTV flag to "OK".
        assertEquals("OK", glob.getIptvDE());
    }

    @Test
    public void anActivityUnknownToHadaIsShownAsAnError() {
        // Activity 4799999 has no IPTV service, so the screen shows an error alert and the flag
        // becomes "NE".
        Globales glob = TechnicianDevice.setUp("4799999", "225550009");
        DiagnosticoExpressActivity screen = launch(glob);
        assertEquals("ERROR", ((TextView) screen.findViewById(R.id.txtEstado)).getText().toString());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("La actividad 4799999 no tiene servicio IPTV registrado en HADA", shadowOf(error).getMessage().toString());
        assertEquals("NE", glob.getIptvDE());
    }

    @Test
    public void aResultWithAnEmptyExtendedMessageIsShown() {
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        DiagnosticoExpressActivity screen = Robolectric.buildActivity(DiagnosticoExpressActivity.class,
                new Intent(glob, DiagnosticoExpressActivity.class).putExtra("apptNumber", glob.getToaNumber())
                        .putExtra("activityId", glob.getIdActivity()).putExtra("subscriberId", glob.getPhone())
                        .putExtra("TECH_TYPE", "IPTV")).setup().get();
        // Data.result is itself a JSON string, and its msg becomes the result text. MsgExt is the
        // string "[]", an empty extended list.
        String response = "{\"Return\":{\"Code\":\"0\",\"Description\":\"OK\"},\"Data\":{\"statusCert\":\"\",\"Signals\":[],"
                + "\"MsgExt\":\"[]\",\"hadaId\":\"\",\"hadaDisplayName\":\"\","
                + "\"result\":\"{\\\"status\\\":\\\"OK\\\",\\\"msg\\\":\\\"Sin plataformas\\\"}\"}}";
        // setPackage limits the broadcast to the app's own receiver. No push service is started
        // here.
        screen.sendBroadcast(new Intent("CERTIFICATION_EXPRE").setPackage(screen.getPackageName()).putExtra("response", response));
        // The receiver runs on the main looper, so it is idled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RECIBIDO", ((TextView) screen.findViewById(R.id.txtEstado)).getText().toString());
        assertEquals("Sin plataformas", ((TextView) screen.findViewById(R.id.txtResultado)).getText().toString());
        assertEquals("OK", glob.getIptvDE());
    }
}
