/*
 * Drives the plant map screen under Robolectric with the device pieces from PlantDevice: each test
 * sets up the phone with a GPS fix, opens the screen, hands it the recording map and taps the
 * search button, then reads back the markers the screen added and the dialogs it showed. The pins
 * list and the infoWindow slot are filled only as the screen calls the map, so tapping an info
 * window works only after onMapReady has registered the listener.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.google.android.gms.maps.internal.zzad;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Copper and FTTx plant around the technician, a copper point's lines and a CTO's details. */
@RunWith(RobolectricTestRunner.class)
public class PlantasExternasActivityTest {
    /**
     * Markers recorded by the map; JUnit builds a new test instance per test method, so each test
     * starts with an empty list.
     */
    private final List<PlantDevice.Pin> pins = new ArrayList<>();
    /**
     * One-slot holder filled when the screen registers its info-window click listener; it stays
     * null if the screen never registers one.
     */
    private final zzad[] infoWindow = new zzad[1];

    /** The screen leaves the foreground: its GPS check timer stops with the test. */
    @After
    public void leave() {
        StartApp.close();
    }

    /** Opened from the menu (no extras); the map is ready, then the technician taps the search button. */
    private PlantasExternasActivity search(double lat, double lon) {
        // The device is prepared before the screen opens, so whatever the screen reads from
        // Globales, the location manager or the NFC adapter at start is already in place.
        PlantDevice.setUp("226001001", "1", lat, lon);
        // Drops alerts from earlier tests so that getLatestAlertDialog only sees what this search
        // produces.
        ShadowAlertDialog.reset();
        PlantasExternasActivity screen = (PlantasExternasActivity) StartApp.open(new Intent(RuntimeEnvironment.getApplication(), PlantasExternasActivity.class));
        // The map must be handed over before the tap, because a search without a map adds no
        // markers, as searchBeforeTheMapIsReady checks.
        screen.onMapReady(PlantDevice.map(pins, infoWindow));
        screen.findViewById(R.id.plantas_externas_fab).performClick();
        return screen;
    }

    /**
     * Concatenates the text of every TextView below view in child order, each followed by a bar,
     * so a table row with cells "Movistar" and "Operativo" reads "Movistar|Operativo|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Fails with a NullPointerException, not an assertion, when the dialog has no view with that
     * id.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void plantAroundTheTechnicianAndACtoDetail() throws Exception {
        PlantasExternasActivity screen = search(PlantDevice.LAT, PlantDevice.LON);
        // Two copper points and three CTOs (two of them at one spot) are within 1 km; Valparaíso is not.
        Await.until(() -> pins.size() == 5);
        List<String> titles = new ArrayList<>();
        // Title and snippet are joined with a slash so one contains check covers both, and the
        // list's text becomes the assertion message.
        for (PlantDevice.Pin pin : pins) titles.add(pin.options.getTitle() + "/" + pin.options.getSnippet());
        assertTrue(titles.toString(), titles.contains("Armario A-12/Armario de distribución"));
        assertTrue(titles.toString(), titles.contains("CTO-1002/Caja de derivacion de piso"));

        // A copper point: its lines in a table.
        PlantDevice.tapInfoWindow(pins, infoWindow[0], "Armario A-12");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String table = texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertTrue(table, table.contains("Movistar|Operativo|Av. Libertador B. O'Higgins 1200- 225551201|Par 0012|"));

        // A fibre marker: the CTOs at that spot, then one CTO's details from the inventory.
        ShadowAlertDialog.reset();
        // Two of the three CTOs share one spot, so tapping this marker lists both of them.
        PlantDevice.tapInfoWindow(pins, infoWindow[0], "CTO-1001");
        // Read straight away, without waiting, so the list dialog has to be shown during the tap
        // itself.
        AlertDialog ctos = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ctos.getListView().getCount());
        assertEquals("CTO-1001", ctos.getListView().getItemAtPosition(0));
        shadowOf(ctos).clickOnItem(0);
        // The detail dialog appears only once the inventory answers, so the wait needs a dialog
        // other than the list that already contains the terminal code field.
        Await.until(() -> ShadowDialog.getLatestDialog() != ctos && ShadowDialog.getLatestDialog().findViewById(R.id.ans_cod_terminal) != null);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("SGO/0101", text(detail, R.id.ans_cod_terminal));
        assertEquals("FAT-16H", text(detail, R.id.ans_modelo_terminal));
        assertEquals("Huawei", text(detail, R.id.ans_marca_terminal));
        assertEquals("PROV-SGO", text(detail, R.id.ans_codigo_ofic));
        assertEquals("2", text(detail, R.id.ans_identificacion_olt));
        assertEquals("5", text(detail, R.id.ans_identificacion_pon));

        // NFC profile 1: the CTO tag screen opens with this CTO.
        detail.findViewById(R.id.nfc_button).performClick();
        Intent tag = shadowOf(screen).getNextStartedActivity();
        assertEquals(CtoTagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("CTO-1001", tag.getStringExtra("cto_id"));
        assertEquals("EC-0101", tag.getStringExtra("eq_co_code"));
        assertEquals("CB-221", tag.getStringExtra("cableCode"));
        assertEquals("CNL-1301", tag.getStringExtra("siteRegionCode"));
    }

    @Test
    public void noFibrePlantNearby() {
        // A position away from the seeded plant, for which the screen reports that no CTO is near.
        search(-33.60, -70.90);
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No hay CTO a menos de 1000 metros de su posición",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No pins means the screen added no marker at all, not even copper points.
        assertTrue(pins.isEmpty());
    }

    /** The search button tapped before the map has loaded does nothing. */
    @Test
    public void searchBeforeTheMapIsReady() {
        // No ShadowAlertDialog reset and no onMapReady call here: the screen never gets a map, and
        // the tap must neither add markers nor fail.
        PlantDevice.setUp("226001001", "1", PlantDevice.LAT, PlantDevice.LON);
        PlantasExternasActivity screen = (PlantasExternasActivity) StartApp.open(new Intent(RuntimeEnvironment.getApplication(), PlantasExternasActivity.class));
        screen.findViewById(R.id.plantas_externas_fab).performClick();
        assertTrue(pins.isEmpty());
    }
}
