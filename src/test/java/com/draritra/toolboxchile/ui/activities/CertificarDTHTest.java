/*
 * Exercises CertificarDTH, which certifies a satellite-TV decoder either by three camera photos or
 * by scanning its QR code. open sets the device up through CertificationDevice, allows QR
 * certification for one model/brand pair, and passes a resources XML with two decoders as the XML
 * extra, giving one row per decoder. Row parts are found by position, dialogs are confirmed
 * through accept, and camera and scanner answers are fed back with shadowOf(screen).receiveResult.
 * Success is read from Globales.getDthCT.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.google.zxing.integration.android.IntentIntegrator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Satellite-TV certification by three photos and by QR, in CertificarDTH. */
@RunWith(RobolectricTestRunner.class)
public class CertificarDTHTest {

    /**
     * Builds one decoder's Identification block with Modelo, Serie and Tarjeta entries; open puts
     * two of them in a single Element.
     */
    private static String deco(String model, String serial, String card) {
        return "<Identification><D><label>Modelo</label><value>" + model + "</value></D><D><label>Serie</label><value>"
                + serial + "</value></D><D><label>Tarjeta</label><value>" + card + "</value></D></Identification>";
    }

    /** Opened as the menu's "DTH" entry opens it, with the order's resources (App.Resource). */
    private CertificarDTH open() {
        Globales glob = CertificationDevice.setUp("8800300", "225551234");
        // Only "DSR720&Technicolor" is in the QR set, which is what makes one QR test pass and the
        // other refused.
        glob.setCertDecoQr(Collections.singleton("DSR720&Technicolor"));
        String resources = "<Data><Element><Id>7</Id><Type>DTH</Type><Value>SERVICIO TELEVISION</Value>"
                + deco("Sagemcom DSI74", "5566778899", "9988776655") + deco("Technicolor DSR720", "1234567890", "0987654321")
                + "</Element></Data>";
        // The XML is passed as the extra the screen reads; its two decoders give the two rows the
        // wait below expects.
        CertificarDTH screen = Robolectric.buildActivity(CertificarDTH.class,
                new Intent(glob, CertificarDTH.class).putExtra("XML", resources)).setup().get();
        Await.until(() -> rows(screen).getChildCount() == 2);
        return screen;
    }

    private static LinearLayout rows(CertificarDTH screen) {
        return screen.findViewById(R.id.content_cetificar_DTH);
    }

    /** Row views carry their position as id, so the row's parts are found by place. */
    private static View part(CertificarDTH screen, int row, int index) {
        // In a row, index 2 is the view tapped to start a certification and index 3 the view that
        // turns visible once certified.
        return ((ViewGroup) rows(screen).getChildAt(row)).getChildAt(index);
    }

    private static AlertDialog accept() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> true);
        return dialog;
    }

    /** The camera app writes its photo where the screen asked, then answers OK. */
    private static void takePhoto(CertificarDTH screen, int number) throws Exception {
        // Taking the intent off the shadow's queue means the next call sees the next capture
        // request.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Photos are written as test1.jpg to test3.jpg under Toolbox on external storage, each a
        // blank 640x480 RGB JPEG.
        File photo = new File(Environment.getExternalStorageDirectory(), "Toolbox/test" + number + ".jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Reset so the loop's next wait sees the following "Foto n" dialog, not the one just
        // accepted.
        ShadowAlertDialog.reset();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void threePhotosCertifyTheDecoder() throws Exception {
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent resolves.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, capture);
        CertificarDTH screen = open();
        part(screen, 0, 2).performClick();
        // Each round: the dialog titled "Foto n" is confirmed, then a photo is written and the
        // result delivered, for n = 1, 2, 3.
        for (int photo = 1; photo <= 3; photo++) {
            Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Foto " + photo, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            accept();
            takePhoto(screen, photo);
        }
        // After the third photo both rows must still be present and the first row's index-3 view
        // visible.
        Await.until(() -> rows(screen).getChildCount() == 2 && part(screen, 0, 3).getVisibility() == View.VISIBLE);
        assertEquals("OK", ((Globales) screen.getApplication()).getDthCT());
    }

    private static void scan(CertificarDTH screen, String qr) {
        // Reset before tapping so accept confirms the dialog this tap opens.
        ShadowAlertDialog.reset();
        part(screen, 1, 2).performClick();
        accept();
        // Accepting starts the scanner for result; its answer comes back with the QR text in
        // SCAN_RESULT.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        ShadowAlertDialog.reset();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        // Either outcome ends the wait: a refusal dialog, or getDthCT reading OK.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ((Globales) screen.getApplication()).getDthCT().equals("OK"));
    }

    @Test
    public void theDecodersQrCertifiesIt() {
        CertificarDTH screen = open();
        // Fields are '|'-separated: model DSR720 with the serial and card of the Technicolor
        // decoder in the resources.
        scan(screen, "DSR720|1234567890|0987654321|78");
        assertEquals("OK", ((Globales) screen.getApplication()).getDthCT());
    }

    @Test
    public void aQrOfAModelNotCertifiableByQrIsRefused() {
        CertificarDTH screen = open();
        // Same serial and card but model DSI74, outside the QR set, so a refusal naming the model
        // is expected.
        scan(screen, "DSI74|1234567890|0987654321|78");
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("El modelo DSI74 no se certifica por QR"));
    }
}
