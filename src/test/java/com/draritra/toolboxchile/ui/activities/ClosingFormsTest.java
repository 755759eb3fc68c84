/*
 * Drives the order forms that the main menu's "Formularios" list opens, on a Robolectric device
 * where the technician's menu is open. selectOrder builds the menu and can switch to another
 * order, operations reads the list dialog, and open clicks a row and starts the activity that the
 * menu launched. The alert helpers read, await and confirm the latest alert. Each list row is text
 * in four '&'-separated fields: a name, two flags and a message. The tests check that saving a
 * form changes those flags on the next read of the list.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.main.MainActivityTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/** "Formularios" lists the operations of the selected order (App.TypeFormCDI) and opens each screen as the menu does. */
@RunWith(RobolectricTestRunner.class)
public class ClosingFormsTest {

    /**
     * Set by selectOrder and read by operations and open, so selectOrder must run before either of
     * them.
     */
    private MainActivity main;

    @After
    public void close() {
        // Closes whatever StartApp opened, including the menu that the second test rebuilds after
        // its own mid-test close.
        StartApp.close();
    }

    /** The main menu of the stand-in's technician with the drawer's order of this row selected (0, the first, is selected on start). */
    private void selectOrder(int row, String petition) {
        Globales glob = (Globales) StartApp.device();
        main = MainActivityTest.openMenu(glob, MainActivityTest.TECHNICIAN);
        // Row 0 is already selected when the menu starts, so only a later row needs an explicit
        // select.
        if (row > 0) MainActivityTest.select(main, row, petition);
        // Clears the recorded dialogs, so later latest-dialog lookups see only dialogs opened
        // after the menu is ready.
        ShadowAlertDialog.reset();
    }

    private AlertDialog operations() {
        return MainActivityTest.formOperations(main);
    }

    private static String operation(AlertDialog operations, int i) {
        // Returns the row's raw text, e.g. "FATC&true&false&Formulario de aceptación…" for row 0
        // before the FATC is sent.
        return String.valueOf(operations.getListView().getAdapter().getItem(i));
    }

    /** Picks the operation in "Formularios" and opens the screen the menu starts for it. */
    private Activity open(int i) {
        AlertDialog operations = operations();
        // The click only queues work, so the main looper is idled before the started activity is
        // read.
        shadowOf(operations).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        return StartApp.open(shadowOf(main).getNextStartedActivity());
    }

    private static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void awaitMessage(String start) {
        // Saves answer asynchronously, so this polls, and checks for a dialog first so message()
        // never reads a null dialog.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith(start));
    }

    private static void accept() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handler finish the screen, so the result code can be asserted
        // on the next line.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an option as a tap does, listener included. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener gets a null view and an id equal to the position. Quiebres needs it to fill
        // the sub-resolution spinner.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void aFatcWithItsPhotosThenAQuiebreOnIt() throws Exception {
        selectOrder(0, "PET-300101");
        AlertDialog before = operations();
        // Before sending: six operations. FATC's flags are true&false, and Quiebres (row 5) is
        // true&true with a message that asks for the FATC first.
        assertEquals(6, before.getListView().getAdapter().getCount());
        assertEquals("FATC&true&false&Formulario de aceptación del trabajo: datos del cliente, fotos y firma.", operation(before, 0));
        assertTrue(operation(before, 5).startsWith("Quiebres y Soporte&true&true&Debe enviar la FATC"));
        before.dismiss();

        FactActivity fact = (FactActivity) open(0);
        assertEquals("Petición PET-300101 - Teléfono 225550101", ((TextView) fact.findViewById(R.id.tv_fact_peticion)).getText().toString());
        EditText name = fact.findViewById(R.id.et_fact_nombre);
        assertEquals("Ana Morales Díaz", name.getText().toString());
        // An emptied name is caught as a required field before any photo check.
        name.setText("");
        fact.findViewById(R.id.btn_fact_enviar).performClick();
        assertEquals("Campo requerido", String.valueOf(name.getError()));
        name.setText("Roberto Díaz");
        fact.findViewById(R.id.btn_fact_enviar).performClick();
        // With a name but no photos, the modem photo is the first missing item reported.
        assertEquals("Debe tomar la foto del módem", message());

        // Each photo button starts a camera for a result. The test answers with a 60x40 bitmap in
        // the "data" extra.
        for (int button : new int[]{R.id.btn_fact_foto_modem, R.id.btn_fact_foto_retiro}) {
            fact.findViewById(button).performClick();
            shadowOf(fact).receiveResult(shadowOf(fact).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        }
        View pad = fact.findViewById(R.id.fact_signing);
        // A stroke from (5,5) to (90,50) gives the signature pad something to send.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 50, 0));
        fact.findViewById(R.id.btn_fact_enviar).performClick();
        awaitMessage("FATC guardado con N° ");
        assertTrue(message(), message().endsWith(", con 2 equipos a retirar"));
        // Splitting on "N° " or "," takes the id. For example, "FATC guardado con N° 123, con 2
        // equipos a retirar" gives "123" at index 1.
        String idFact = message().split("N° |,")[1];
        accept();
        assertEquals(Activity.RESULT_OK, shadowOf(fact).getResultCode());

        // What reached the stand-in: the FATC with the line's decoder, its photos, a TIF per removed equipment and the TOA record.
        JsonObject sent = null;
        // Scans every saved FATC and keeps the last one with this idFact. With no match, sent
        // stays null and the next line throws.
        for (JsonElement item : JsonParser.parseString(Files.readString(Path.of("stubs/run/data/forms_fact.json"))).getAsJsonArray()) {
            if (item.getAsJsonObject().get("idFact").getAsString().equals(idFact)) sent = item.getAsJsonObject();
        }
        assertEquals("Roberto Díaz", sent.getAsJsonObject("parameters").get("FATC.Nombre").getAsString());
        String serials = sent.getAsJsonArray("serials").get(0).getAsString();
        // Two ten-digit serials joined by ';'. The first starts with 11 or 13, the second with 21
        // or 23.
        assertTrue(serials, serials.matches("1[13]\\d{8};2[13]\\d{8}"));
        assertEquals(1, sent.getAsJsonArray("GuardarFotosFact").size());
        assertEquals(2, sent.getAsJsonArray("GuardarFotosTIF").size());
        assertEquals("K" + idFact, sent.getAsJsonArray("ServicioTOADosID").get(0).getAsJsonObject().get("Key").getAsString());

        AlertDialog after = operations();
        // After the FATC is sent, its third field turns true with a message, and Quiebres turns
        // true&false.
        assertTrue(operation(after, 0).startsWith("FATC&true&true&La FATC de la petición"));
        assertTrue(operation(after, 5).startsWith("Quiebres y Soporte&true&false&"));
        after.dismiss();

        Quiebres quiebres = (Quiebres) open(5);
        TextView header = quiebres.findViewById(R.id.tv_quiebre_fatc);
        // The header is filled asynchronously with the FATC number that was just saved.
        Await.until(() -> header.getText().toString().startsWith("FATC N° " + idFact));
        quiebres.findViewById(R.id.btn_guardar_quiebre).performClick();
        assertEquals("Debe seleccionar la resolución y la subresolución", message());
        Spinner resolution = quiebres.findViewById(R.id.sp_resolucion);
        Spinner sub = quiebres.findViewById(R.id.sp_subresolucion);
        // Position 2 is "Quiebre técnico", and selecting it loads three sub-resolutions.
        assertEquals("Quiebre técnico", resolution.getAdapter().getItem(2));
        select(resolution, 2);
        Await.until(() -> sub.getAdapter().getCount() == 3);
        sub.setSelection(1);
        quiebres.findViewById(R.id.btn_guardar_quiebre).performClick();
        awaitMessage("Quiebre informado para la FATC N° " + idFact);
        accept();
        assertEquals(Activity.RESULT_OK, shadowOf(quiebres).getResultCode());
    }

    @Test
    public void closingFormsFollowTheirViewAndThePetitionType() {
        // Row 1 holds PET-300102, and its Casa Cerrada operation is at index 1.
        selectOrder(1, "PET-300102");
        CasaCerrada closed = (CasaCerrada) open(1);
        LinearLayout fields = closed.findViewById(R.id.ll_campos_cierre);
        // Fields are built at runtime, so this waits for the label and its spinner.
        Await.until(() -> fields.getChildCount() == 2);
        assertEquals("Motivo *", ((TextView) fields.getChildAt(0)).getText().toString());
        closed.findViewById(R.id.btn_enviar_cierre).performClick();
        assertEquals("Debe seleccionar Motivo", message());
        ((Spinner) fields.getChildAt(1)).setSelection(2);
        closed.findViewById(R.id.btn_enviar_cierre).performClick();
        awaitMessage("Formulario Casa Cerrada guardado con N° ");
        accept();
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
        // After closing, row 1's third field turns true with a message that the petition was
        // already closed.
        assertTrue(operation(operations(), 1).startsWith("Casa Cerrada&true&true&La petición PET-300102 ya fue cerrada"));

        // A repair petition (INC) gets its own fields; "Encontrado OK" (viewNum 2).
        StartApp.close();
        // Row 2 is the INC order. Its form builds four children, and the third is the "Falla
        // reportada" label.
        selectOrder(2, "INC000300104");
        CasaCerrada found = (CasaCerrada) open(2);
        LinearLayout foundFields = found.findViewById(R.id.ll_campos_cierre);
        Await.until(() -> foundFields.getChildCount() == 4);
        assertEquals("Falla reportada", ((TextView) foundFields.getChildAt(2)).getText().toString());
    }
}
