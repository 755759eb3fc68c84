/*
 * Opens the TV service screen the way the main menu does and works its add, reactivate, resend and
 * replace flows, reading each result from the alert the screen shows. The order is picked in the
 * main screen's drawer through MainActivityTest, and the intent it starts is opened with StartApp.
 * Fresh decoder serials come from newSerial with a prefix in front, so each run uses different
 * numbers.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.main.MainActivityTest;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The TV service screen adds, reactivates and replaces decoders of the order's line. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTelevisionActivityTest {

    /**
     * Unseeded, so serials differ from run to run.
     */
    private final Random random = new Random();

    @After
    public void close() {
        StartApp.close();
    }

    /**
     * Opened from the main menu's "Servicio Televisión" with the order's resources: the technician's
     * first order (PET-300101, line 225550101, its decoders listed) or, picked in the drawer, the
     * second (PET-300102, line 225550102, no decoder rows).
     */
    private ServicioTelevisionActivity open(boolean secondOrder) {
        Globales glob = (Globales) StartApp.device();
        MainActivity main = MainActivityTest.openMenu(glob, MainActivityTest.TECHNICIAN);
        // The first order is selected by default; only the second needs a drawer pick.
        if (secondOrder) {
            MainActivityTest.select(main, 1, "PET-300102");
        }
        MainActivityTest.tap(main, "Servicio Televisión");
        ServicioTelevisionActivity screen = (ServicioTelevisionActivity) StartApp.open(shadowOf(main).getNextStartedActivity());
        // The first order's decoder rows load after opening, so the test waits for them; the
        // second order has none, so it does not wait.
        Await.until(() -> secondOrder || ((RecyclerView) screen.findViewById(R.id.decos_recycler)).getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Types the serials into the open deco dialog and accepts it. */
    private void type(Dialog dialog, String deco, String tarjeta) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(deco);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(tarjeta);
        // The same dialog can be typed into again after a refused entry, which
        // addDecosRefusesShortAndUnknownSerials relies on.
        dialog.findViewById(R.id.bOK).performClick();
    }

    /** Clicks and waits for the next alert; returns its message. */
    private String alertAfter(View view) {
        // Cleared before the click so an earlier alert cannot be taken for this one.
        ShadowAlertDialog.reset();
        view.performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String newSerial() {
        // Zero-padded to eight digits, so 4321 becomes "00004321"; with a two-digit prefix this
        // gives the ten digits the dialog requires.
        return String.format("%08d", random.nextInt(100_000_000));
    }

    @Test
    public void addDecosRefusesShortAndUnknownSerials() {
        ServicioTelevisionActivity screen = open(false);
        LinearLayout pending = screen.findViewById(R.id.contentLayout);
        screen.findViewById(R.id.btn_add_deco).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowAlertDialog.reset();
        // "123" has three digits, not ten, so the screen refuses it at once with an alert instead
        // of adding a pending row.
        type(dialog, "123", "2300000001");
        assertEquals("Debe ingresar ambos números de serie de 10 dígitos",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        // Both serials have ten digits, so the pair is added to the pending list without
        // contacting the warehouse.
        type(dialog, "9900000001", "9800000001");
        assertEquals(1, pending.getChildCount());

        // The serial the warehouse does not know comes back rejected and leaves the pending list.
        assertEquals("Series no validas, intentar nuevamente", alertAfter(screen.findViewById(R.id.btn_enviar_decos)));
        // The rejected serial pair is removed, so the pending list is empty again.
        assertEquals(0, pending.getChildCount());

        // A warehouse decoder joins the order's line.
        String serial = newSerial();
        screen.findViewById(R.id.btn_add_deco).performClick();
        type(ShadowDialog.getLatestDialog(), "13" + serial, "23" + serial);
        String message = alertAfter(screen.findViewById(R.id.btn_enviar_decos));
        // Only the start of the message is fixed; the rest, which follows the service number, is
        // not checked.
        assertTrue(message, message.startsWith("Decodificadores activados: 13" + serial + ". El servicio 225550101 tiene "));
    }

    @Test
    public void reactivateAndResendSignal() {
        ServicioTelevisionActivity screen = open(true);
        View reactivar = screen.findViewById(R.id.btn_reactivar_deco);
        // The reactivate button becomes visible only after the screen has loaded the order, so the
        // test waits for it.
        Await.until(() -> reactivar.getVisibility() == View.VISIBLE);
        // The first alert asks for confirmation; its positive button is what sends the
        // reactivation.
        alertAfter(reactivar);
        assertEquals("Decodificadores del servicio 225550102 reactivados (1)",
                alertAfter(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)));
        assertEquals("Señal reenviada a los 1 decodificadores del servicio 225550102",
                alertAfter(screen.findViewById(R.id.btn_reenviar_señal)));
    }

    @Test
    public void replaceADeco() {
        ServicioTelevisionActivity screen = open(false);
        RecyclerView recycler = screen.findViewById(R.id.decos_recycler);
        // Measuring and laying out by hand makes the RecyclerView create its row views; without
        // this getChildAt(0) returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        String row = ((TextView) recycler.getChildAt(0).findViewById(R.id.name)).getText().toString();
        // Model DSR720, then a decoder serial starting 11 or 13 and a card serial starting 21 or
        // 23, each followed by eight digits.
        assertTrue(row, row.matches("DSR720\\nDeco: 1[13]\\d{8}\\nTarjeta: 2[13]\\d{8}"));
        // Takes the second line, "Deco: 1312345678" for example, and drops the label to keep only
        // the serial.
        String old = row.split("\n")[1].substring("Deco: ".length());

        recycler.getChildAt(0).findViewById(R.id.btnEditarDeco).performClick();
        String serial = newSerial();
        ShadowAlertDialog.reset();
        type(ShadowDialog.getLatestDialog(), "13" + serial, "23" + serial);
        assertEquals("Deco " + old + " reemplazado por 13" + serial + " en el servicio 225550101",
                alertAfter(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)));
    }

    @Test
    public void replaceAPendingDeco() {
        ServicioTelevisionActivity screen = open(false);
        RecyclerView recycler = screen.findViewById(R.id.decos_recycler);
        // The pending decoder is appended after the listed ones, so its adapter position equals
        // the count taken before adding it.
        int before = recycler.getAdapter().getItemCount();
        screen.findViewById(R.id.btn_add_deco).performClick();
        type(ShadowDialog.getLatestDialog(), "9900000002", "9800000002");
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        // findViewHolderForAdapterPosition finds only rows that have been laid out, which is why
        // the layout comes first.
        recycler.findViewHolderForAdapterPosition(before).itemView.findViewById(R.id.btnEditarDeco).performClick();
        ShadowAlertDialog.reset();
        type(ShadowDialog.getLatestDialog(), "9700000002", "9600000002");
        // The replacement serials are unknown to the warehouse too, so the confirmed replacement
        // comes back rejected.
        assertEquals("Series no validas, intentar nuevamente",
                alertAfter(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)));
    }
}
