/*
 * Covers Certificar's broadband certification, its ACS retry and the speed test, with the device
 * connected to the Wi-Fi "Casa Pérez". open sets connectivity and Wi-Fi state on the application's
 * system services, opens the screen through StartApp, then waits for the DSL list adapter or an
 * error on the DSL button. The ACS outcome arrives through the push service started by
 * StartApp.startPushService. Results are read from Globales getters and from the latest dialog's
 * tv_content.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Broadband certification with the ACS push, and the speed test, in Certificar. */
@RunWith(RobolectricTestRunner.class)
public class CertificarTest {

    @After
    public void closeScreens() {
        // Runs after every test, so even a failed test leaves no screen open and no push service
        // running.
        StartApp.close();
        StartApp.stopPushService();
    }

    /** On the customer's Wi-Fi "Casa Pérez", opened as the menu's "Banda Ancha" entry opens it. */
    private Certificar open(Globales glob) {
        ConnectivityManager cm = (ConnectivityManager) glob.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets a connected Wi-Fi NetworkInfo; the SSID goes in as UTF-8 bytes so "é" keeps its
        // encoding.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) glob.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(
                new WifiInfo.Builder().setSsid("Casa Pérez".getBytes(StandardCharsets.UTF_8)).build());
        Certificar screen = (Certificar) StartApp.open(new Intent(glob, Certificar.class));
        // Either outcome ends the wait, so the no-broadband test can use open as well.
        Await.until(() -> ((ListView) screen.findViewById(R.id.lvCert_dslList)).getAdapter() != null
                || ((Button) screen.findViewById(R.id.btnCert_dsl)).getText().toString().contains("Error"));
        return screen;
    }

    private static String dialogText() {
        // These dialogs use a custom layout, so their text is in tv_content, not
        // android.R.id.message.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void certifiesTheLineAndShowsTheAcsResult() {
        Globales glob = CertificationDevice.setUp("8800200", "225551234");
        StartApp.startPushService(glob);
        Certificar screen = open(glob);
        ListView rows = screen.findViewById(R.id.lvCert_dslList);
        // The certified line lists five rows and getBaCT already reads OK when open returns.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("OK", glob.getBaCT());
        assertEquals("Módem provisionado en ACS", dialogText());
        // The ACS result comes by push, through MQPullService.
        Await.until(() -> screen.getString(R.string.feedback_certify_acs_finished).equals(dialogText()));
    }

    @Test
    public void aFailedAcsOffersTheRetry() {
        Globales glob = CertificationDevice.setUp("8800201", "225559876");
        StartApp.startPushService(glob);
        Certificar screen = open(glob);
        assertEquals("NOK", glob.getBaCT());
        // The retry label counts attempts out of 2; one click moves it from 1/2 to 2/2.
        Await.until(() -> retry() != null && retry().getText().toString().equals("Reintentar (1/2)"));
        retry().performClick();
        Await.until(() -> retry() != null && retry().getText().toString().equals("Reintentar (2/2)"));
    }

    private static Button retry() {
        // Returns null until a dialog exists, so the wait conditions can call it before the
        // failure dialog appears.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_reintentar);
    }

    @Test
    public void aLineWithoutBroadbandIsAnError() {
        Certificar screen = open(CertificationDevice.setUp("8800202", "229990000"));
        assertEquals("Banda Ancha: Error de Conexión", ((Button) screen.findViewById(R.id.btnCert_dsl)).getText().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void speedTestMeasuresAgainstAListedHostAndSavesIt() {
        Globales glob = CertificationDevice.setUp("8800203", "225551234");
        // Turns the speed test on and sets the ping, download and upload limits to 1 or 2 through
        // their setters.
        glob.setAvailableTestCU(true);
        glob.setMaxSecPingInitial("1");
        glob.setMaxSecPingTest("2");
        glob.setMaxSecDownloadCu("2");
        glob.setMaxSecUploadCu("2");
        Certificar screen = open(glob);
        screen.findViewById(R.id.btnCert_wifi).performClick();
        screen.findViewById(R.id.iniciarTestButton).performClick();
        // Ends on OK or on any toast; the toast text is used as the assertion message, so an error
        // toast shows in the report.
        Await.until(() -> glob.getSpeedTestCT().equals("OK") || ShadowToast.getLatestToast() != null);
        String saved = ShadowToast.getTextOfLatestToast();
        assertEquals(saved, "OK", glob.getSpeedTestCT());
        // Each figure must be a decimal number, and the host measured against is 127.0.0.1.
        assertTrue(saved, saved.matches("Test guardado: bajada [0-9.]+ Mbps, subida [0-9.]+ Mbps, ping [0-9.]+ ms \\(IP 127.0.0.1\\)"));
        String download = ((TextView) screen.findViewById(R.id.downloadTextView)).getText().toString();
        assertTrue(download, !download.equals("0 Mbps"));
    }
}
