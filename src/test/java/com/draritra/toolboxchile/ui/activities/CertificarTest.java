package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** C1 broadband certification with the ACS push, and C2 the speed test, in Certificar. */
@RunWith(RobolectricTestRunner.class)
public class CertificarTest {

    @After
    public void closeScreens() {
        StartApp.close();
    }

    /** On the customer's Wi-Fi "Casa Pérez", opened as the menu's "Banda Ancha" entry opens it. */
    private Certificar open(Globales glob) {
        ConnectivityManager cm = (ConnectivityManager) glob.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) glob.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(
                new WifiInfo.Builder().setSsid("Casa Pérez".getBytes(StandardCharsets.UTF_8)).build());
        Certificar screen = (Certificar) StartApp.open(new Intent(glob, Certificar.class));
        Await.until(() -> ((ListView) screen.findViewById(R.id.lvCert_dslList)).getAdapter() != null
                || ((Button) screen.findViewById(R.id.btnCert_dsl)).getText().toString().contains("Error"));
        return screen;
    }

    private static String dialogText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    /** What MQPullService broadcasts for a #_CERTIFY_BA_*_RESPONSE_# push. */
    private static void deliver(Certificar screen, String push) throws Exception {
        Intent intent = new Intent("EVENT_CERTIFICATION").setPackage(screen.getPackageName());
        JSONArray items = new JSONArray(push.split(";")[1]);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            switch (item.getString("Name")) {
                case "CERTIFICACION ACS": intent.putExtra("code", item.getString("Code")).putExtra("message", item.getString("Description")); break;
                case "2.4 G": intent.putExtra("band2_4", item.getString("Value")); break;
                case "5 G": intent.putExtra("band5", item.getString("Value")); break;
            }
        }
        screen.sendBroadcast(intent);
        Await.until(() -> true);
    }

    @Test
    public void certifiesTheLineAndShowsTheAcsResult() throws Exception {
        Globales glob = CertificationDevice.setUp("8800200", "225551234");
        BlockingQueue<String> pushes = CertificationDevice.pushes();
        Certificar screen = open(glob);
        ListView rows = screen.findViewById(R.id.lvCert_dslList);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("OK", glob.getBaCT());
        assertEquals("Módem provisionado en ACS", dialogText());

        String push = CertificationDevice.push(pushes, "#_CERTIFY_BA_CU_RESPONSE_#");
        assertNotNull("no ACS push", push);
        deliver(screen, push);
        assertEquals(screen.getString(R.string.feedback_certify_acs_finished), dialogText());
    }

    @Test
    public void aFailedAcsOffersTheRetry() throws Exception {
        Globales glob = CertificationDevice.setUp("8800201", "225559876");
        BlockingQueue<String> pushes = CertificationDevice.pushes();
        Certificar screen = open(glob);
        assertEquals("NOK", glob.getBaCT());
        deliver(screen, CertificationDevice.push(pushes, "#_CERTIFY_BA_CU_RESPONSE_#"));
        Button retry = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_reintentar);
        assertEquals("Reintentar (1/2)", retry.getText().toString());

        retry.performClick();
        deliver(screen, CertificationDevice.push(pushes, "#_CERTIFY_BA_CU_RESPONSE_#"));
        retry = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_reintentar);
        assertEquals("Reintentar (2/2)", retry.getText().toString());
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
        glob.setAvailableTestCU(true);
        glob.setMaxSecPingInitial("1");
        glob.setMaxSecPingTest("2");
        glob.setMaxSecDownloadCu("2");
        glob.setMaxSecUploadCu("2");
        Certificar screen = open(glob);
        screen.findViewById(R.id.btnCert_wifi).performClick();
        screen.findViewById(R.id.iniciarTestButton).performClick();
        Await.until(() -> glob.getSpeedTestCT().equals("OK") || ShadowToast.getLatestToast() != null);
        String saved = ShadowToast.getTextOfLatestToast();
        assertEquals(saved, "OK", glob.getSpeedTestCT());
        assertTrue(saved, saved.matches("Test guardado: bajada [0-9.]+ Mbps, subida [0-9.]+ Mbps, ping [0-9.]+ ms \\(IP 127.0.0.1\\)"));
        String download = ((TextView) screen.findViewById(R.id.downloadTextView)).getText().toString();
        assertTrue(download, !download.equals("0 Mbps"));
    }
}
