/*
 * Tests the plant fault report screen. Its catalogue fills the classification and element
 * spinners, and the fab checks the observation, photo and element in order before a confirmation
 * dialog sends the report. takePhoto answers the camera by writing a JPEG where the screen reads
 * it. The second test makes the catalogue wait expire at once, so no element can ever be chosen.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A plant fault is reported from the catalogue the stand-in sends, with its photo. */
@RunWith(RobolectricTestRunner.class)
public class LocalizarAveriasActivityTest {

    private static String alertMessage() {
        // Reads the alert's message view, not the shadow's message.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The camera writes the picture where the screen asked and answers OK with an empty intent. */
    private static void takePhoto(LocalizarAveriasActivity screen) throws Exception {
        // fab1 starts an ACTION_IMAGE_CAPTURE intent. This runs without a result request, and the
        // result is delivered to the screen.
        screen.findViewById(R.id.fab1).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The picture is read from Toolbox/test.jpg under external storage, so a 64x48 JPEG is
        // written there first.
        File photo = new File(new File(Environment.getExternalStorageDirectory(), "Toolbox"), "test.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // An empty intent is enough because the photo is already on file.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void reportAFaultWithItsPhoto() throws Exception {
        // Opened as the menu's "Localizar Averia" opens it: no extras.
        LocalizarAveriasActivity screen = Robolectric.setupActivity(LocalizarAveriasActivity.class);
        Spinner clasificacion = screen.findViewById(R.id.Spinner013);
        Spinner elemento = screen.findViewById(R.id.Spinner021);
        // Waits for the first catalogue load before changing the classification.
        Await.until(() -> elemento.getAdapter() != null);
        clasificacion.setSelection(1);
        // Classification 1 reloads the element list with "CTO" first.
        Await.until(() -> elemento.getAdapter() != null && "CTO".equals(elemento.getItemAtPosition(0)));
        ((Spinner) screen.findViewById(R.id.Spinner011)).setSelection(2);

        // The screen's checks: an observation, then the photo.
        screen.findViewById(R.id.fab).performClick();
        // The observation is checked first, then the photo.
        assertEquals("Debe ingresar una observación", alertMessage());
        ((EditText) screen.findViewById(R.id.editText11)).setText("Caja sin tapa");
        screen.findViewById(R.id.fab).performClick();
        assertEquals("Debe tomar una fotografía", alertMessage());

        takePhoto(screen);

        screen.findViewById(R.id.fab).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("CTO", ((TextView) confirm.findViewById(R.id.dialogaveria_elemento)).getText().toString());
        // Clears the old alerts, so the wait below sees only the answer to the send.
        ShadowAlertDialog.reset();
        confirm.findViewById(R.id.dialogaveria_ok).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The answer carries a numeric fault id, the element and the cause chosen in Spinner011.
        assertTrue(alertMessage(), alertMessage().matches("Avería N° \\d+ registrada: CTO / VANDALISMO"));
    }

    /** The catalogue does not come in time and the technician closes the alert: no element can be reported. */
    @Test
    public void withoutTheCatalogueNoFaultIsSent() throws Exception {
        ((Globales) RuntimeEnvironment.getApplication()).setTimeOutMQ(0);
        // Computation work runs immediately on the calling thread. The hook is removed in finally,
        // so other tests keep the normal scheduler.
        RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.immediate());
        LocalizarAveriasActivity screen;
        try {
            screen = Robolectric.setupActivity(LocalizarAveriasActivity.class);
            Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            RxJavaHooks.setOnComputationScheduler(null);
        }
        // Dismisses the timeout alert with the negative button. Element spinner never gets a
        // catalogue.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) screen.findViewById(R.id.editText11)).setText("Caja sin tapa");
        takePhoto(screen);
        screen.findViewById(R.id.fab).performClick();
        // With an observation and a photo, the missing element is the remaining check.
        assertEquals("Debe seleccionar un elemento", alertMessage());
    }
}
