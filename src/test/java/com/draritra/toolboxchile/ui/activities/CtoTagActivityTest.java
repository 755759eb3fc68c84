package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.Tag;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The CTO's QR is saved, then the tag is written and read. The tag password and PACK are
 * blank in the code, so the protected write and read stop at the tag's authentication step.
 */
@RunWith(RobolectricTestRunner.class)
public class CtoTagActivityTest {

    /** As the CTO detail dialog of the plant map opens it. */
    private ActivityController<CtoTagActivity> open(double lat, double lon) {
        PlantDevice.setUp("226001001", "1", lat, lon);
        ShadowAlertDialog.reset();
        Intent intent = new Intent().putExtra("cto_id", "CTO-1001").putExtra("cto_codigo", "SGO/0101")
                .putExtra("cto_olt", "2").putExtra("cto_pon", "5").putExtra("siteRegionCode", "CNL-1301")
                .putExtra("eq_co_code", "EC-0101").putExtra("cableCode", "CB-221").putExtra("equipmenType", "Terminal de fibras")
                .putExtra("cto_calle", "Av. Libertador B. O'Higgins").putExtra("cto_num", "1200")
                .putExtra("cto_lat", "-33.4402").putExtra("cto_long", "-70.6497");
        return Robolectric.buildActivity(CtoTagActivity.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), CtoTagActivity.class)).setup();
    }

    /** The scanner answers the QR capture with the code. */
    private static void scanQr(CtoTagActivity screen, String qr) {
        screen.findViewById(R.id.btn_captureQR).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    @Test
    public void saveTheQrThenWriteAndReadTheTag() {
        ActivityController<CtoTagActivity> controller = open(PlantDevice.LAT, PlantDevice.LON);
        CtoTagActivity screen = controller.get();
        scanQr(screen, "QR-CTO-1001");
        screen.findViewById(R.id.fab).performClick();
        // The back end keeps the QR; only then the screen asks for the tag.
        Await.until(() -> "Acerque el equipo al tag".equals(PlantDevice.snackbar(screen)));

        byte[] id = {0x04, 0x51, 0x2A, 0x12, 0x34, 0x56, 0x78};
        byte[][] pages = PlantDevice.blankPages(id);
        Tag tag = PlantDevice.ntag215(id, pages);
        controller.newIntent(PlantDevice.discovered(screen, tag));
        Await.until(() -> "Ocurrió un error al escribir el TAG, intente nuevamente".equals(PlantDevice.snackbar(screen)));
        assertArrayEquals(new byte[4], pages[4]);

        // The next tag is read; the read is protected too.
        controller.newIntent(PlantDevice.discovered(screen, tag));
        Await.until(() -> "Ocurrió un error al leer el TAG, se encuentra vacío".equals(PlantDevice.snackbar(screen)));
    }

    @Test
    public void outsideTheCtoFence() {
        CtoTagActivity screen = open(-33.46, -70.65).get();
        scanQr(screen, "QR-CTO-1001");
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Para grabar el Tag necesita estar dentro de un radio de 500 metros de la CTO",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
