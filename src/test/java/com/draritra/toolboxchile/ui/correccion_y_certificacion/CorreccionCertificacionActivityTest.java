/*
 * Robolectric tests for the interactive IPTV certification in CorreccionCertificacionActivity,
 * whose steps arrive by push. Each test prepares a device with TechnicianDevice.setUp, starts the
 * push service through open, and then waits on the screen: the two signal buttons, the review
 * tabs, and the result or an alert. After each test the push service is stopped. The outcome is
 * also read from Globales.getIptvCYC as OK or NOK.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.TechnicianDevice;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.activities.CertificarIPTV;
import com.draritra.toolboxchile.ui.fragments.CorrCertDiagnosticFragment;
import com.draritra.toolboxchile.ui.main.MainActivityTest;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Interactive IPTV certification (menu "Certificar" → "IPTV"), steps by push. */
@RunWith(RobolectricTestRunner.class)
public class CorreccionCertificacionActivityTest {

    @After
    public void stopPushes() {
        // The push service is stopped so it does not keep running into the next test.
        StartApp.stopPushService();
    }

    private CorreccionCertificacionActivity open(Globales glob) {
        // The push service starts before the activity, so it is already running when the screen
        // begins the certification.
        StartApp.startPushService(glob);
        return Robolectric.buildActivity(CorreccionCertificacionActivity.class,
                new Intent(glob, CorreccionCertificacionActivity.class).putExtra("TECH_TYPE", "IPTV")).setup().get();
    }

    @Test
    public void certifiesStepByStepAndOpensTheHomeNetworkTest() {
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        // A one-entry set of compatible routers that includes this home's router, so a successful
        // certification goes on to the next test.
        glob.setCertDecoIPTV(Collections.singleton("DIW387&Arris"));
        CorreccionCertificacionActivity screen = open(glob);
        LinearLayout signals = screen.findViewById(R.id.content_iptv_signals);
        // The two signal buttons arrive by push, so the test waits until both are there.
        Await.until(() -> signals.getChildCount() == 2);
        assertTrue(((TextView) screen.findViewById(R.id.txt_hadaDisplayName)).getText().toString().startsWith("Certificación IPTV"));

        // The technician picks the signal; the platforms review comes back with its two tabs.
        assertEquals("Servicio funcionando", ((Button) signals.getChildAt(0)).getText().toString());
        signals.getChildAt(0).performClick();
        TabLayout tabs = screen.findViewById(R.id.tab_layout_iptv);
        Await.until(() -> tabs.getVisibility() == View.VISIBLE);
        assertEquals("RESUMEN", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // The fragment is created when its tab is selected, so the test waits until it exists and
        // has a view.
        Await.until(() -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CorrCertDiagnosticFragment && f.getView() != null));
        RecyclerView diagnostics = screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CorrCertDiagnosticFragment).findFirst().get().requireView().findViewById(R.id.rv_diagnostics);
        assertEquals(2, diagnostics.getAdapter().getItemCount());

        screen.findViewById(R.id.btn_next_signal).performClick();
        Await.until(() -> screen.findViewById(R.id.result_cc).getVisibility() == View.VISIBLE);
        assertEquals("Certificación IPTV exitosa", ((TextView) screen.findViewById(R.id.txtResult_cc)).getText().toString());
        assertEquals("OK", glob.getIptvCYC());

        // The router is compatible (DIW387 Arris): the Coppergate test opens.
        Intent[] next = new Intent[1];
        // CertificarIPTV starts after the result is shown, so the test polls for it.
        Await.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(CertificarIPTV.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void anIncompatibleRouterGetsTheNotice() {
        // The compatible routers come from the configuration (DIW387 Arris); this home's router is a Huawei.
        MainActivityTest.configure((Globales) RuntimeEnvironment.getApplication(), MainActivityTest.TECHNICIAN);
        Globales glob = TechnicianDevice.setUp("4711003", "225550003");
        CorreccionCertificacionActivity screen = open(glob);
        LinearLayout signals = screen.findViewById(R.id.content_iptv_signals);
        Await.until(() -> signals.getChildCount() == 2);
        signals.getChildAt(0).performClick();
        Await.until(() -> screen.findViewById(R.id.tab_layout_iptv).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_next_signal).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Atención!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Modem no compatible para Test de Coppergate", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The next-step button becomes Finalizar, so the certification can only end.
        assertEquals("Finalizar", ((Button) screen.findViewById(R.id.btn_next_signal)).getText().toString());
    }

    @Test
    public void anActivityUnknownToHadaIsAnError() {
        // An activity that HADA does not know ends in an error alert, and the result is recorded
        // as NOK.
        Globales glob = TechnicianDevice.setUp("4799999", "225550009");
        open(glob);
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("La actividad 4799999 no tiene servicio IPTV registrado en HADA", shadowOf(error).getMessage().toString());
        assertEquals("NOK", glob.getIptvCYC());
    }
}
