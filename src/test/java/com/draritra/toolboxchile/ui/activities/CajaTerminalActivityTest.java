/*
 * Drives CajaTerminalActivity under Robolectric to check the terminal box screen for a phone line:
 * its pairs table, moving the line to a free pair through the change dialog, and the DCT screen
 * reached from the box. open sets the phone and TOA number on the Globales application before
 * starting the screen, which gets no extras. It also clears ShadowAlertDialog, so later reads of
 * the latest dialog only see this screen's dialogs. table and text walk the built views by
 * position, and message reads whichever alert came last.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The copper terminal box of the order's line, a pair change and the DCT screen. */
@RunWith(RobolectricTestRunner.class)
public class CajaTerminalActivityTest {

    /** Opened as the menu's "Caja Terminal" opens it (no extras; the order's phone is in Globales). */
    private CajaTerminalActivity open(String phone) {
        // Globales is the application object, so the values set on it are what the activity finds
        // when it starts.
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setPhone(phone);
        glob.setToaNumber("8800300");
        // Without the reset, a dialog left by an earlier test would satisfy the wait below at
        // once.
        ShadowAlertDialog.reset();
        CajaTerminalActivity screen = Robolectric.setupActivity(CajaTerminalActivity.class);
        // The screen ends in one of two states, rows added to llCajaContenido or an alert (a line
        // without a box), and either one ends the wait so both tests can use this helper.
        Await.until(() -> ((ViewGroup) screen.findViewById(R.id.llCajaContenido)).getChildCount() > 0
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    /**
     * Each cell is a ViewGroup whose first child is the TextView; any other cell layout throws
     * ClassCastException.
     */
    private static String text(View cell) {
        return ((TextView) ((ViewGroup) cell).getChildAt(0)).getText().toString();
    }

    /** The pairs table: rows of cells PAR, TELEFONO, CLIENTE, ESTADO. */
    private static TableLayout table(View root) {
        // Depth-first: returns the first TableLayout met in child order, or null when the subtree
        // has none.
        if (root instanceof TableLayout) return (TableLayout) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TableLayout found = table(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String message() {
        // Needs a dialog shown since the last reset; with none, getLatestAlertDialog is null and
        // this throws.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void changeThePairAndOpenTheDct() {
        CajaTerminalActivity screen = open("225551234");
        TableLayout pairs = table(screen.findViewById(R.id.llCajaContenido));
        String current = null;
        TableRow free = null;
        // Starting at 1 skips the header row; a row whose phone matches gives the current pair and
        // is never taken as the free one, which is the first DISPONIBLE row.
        for (int i = 1; i < pairs.getChildCount(); i++) {
            TableRow row = (TableRow) pairs.getChildAt(i);
            if (text(row.getChildAt(1)).equals("225551234")) current = text(row.getChildAt(0));
            else if (free == null && text(row.getChildAt(3)).equals("DISPONIBLE")) free = row;
        }
        assertNotNull(current);
        // With no free pair, free stays null and this line throws instead of failing an assertion.
        String target = text(free.getChildAt(0));

        // Tap the free pair's phone cell, keep the first state (DISPONIBLE) for the old pair, accept.
        free.getChildAt(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Waiting for a selected state ensures the spinner is filled, so its first entry is the
        // state kept for the old pair.
        Await.until(() -> ((android.widget.Spinner) dialog.findViewById(R.id.estado_paresapel)).getSelectedItem() != null);
        // Reset so the dialog awaited after accepting is the confirmation, not the change dialog.
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With current pair 3 and target 7 the expected text is "Par 3 cambiado por 7 (I). El par
        // 3 queda DISPONIBLE".
        assertEquals("Par " + current + " cambiado por " + target + " (I). El par " + current + " queda DISPONIBLE", message());

        // Reopened, the box shows the line on its new pair; the DCT screen shows that pair's data.
        screen = open("225551234");
        screen.findViewById(R.id.dct_button).performClick();
        // The DCT button only records an intent; the test builds DCTActivity from that intent
        // itself.
        Intent dct = shadowOf(screen).getNextStartedActivity();
        assertEquals(DCTActivity.class.getName(), dct.getComponent().getClassName());
        DCTActivity dctScreen = Robolectric.buildActivity(DCTActivity.class, dct).setup().get();
        LinearLayout lines = dctScreen.findViewById(R.id.llDctContenido);
        Await.until(() -> lines.getChildCount() > 0);
        StringBuilder shown = new StringBuilder();
        // Each line is label plus value plus a newline, so the checks below match whole lines such
        // as " Par:  7".
        for (int i = 0; i < lines.getChildCount(); i++) {
            shown.append(((TextView) lines.getChildAt(i).findViewById(R.id.textView1)).getText())
                    .append(((TextView) lines.getChildAt(i).findViewById(R.id.textView2)).getText()).append('\n');
        }
        assertTrue(shown.toString(), shown.toString().contains(" Par:  " + target + "\n"));
        assertTrue(shown.toString(), shown.toString().contains(" Atenuacion:  18.5 dB\n"));
    }

    @Test
    public void aLineWithoutBoxIsReported() {
        CajaTerminalActivity screen = open("229990000");
        assertEquals("No se encontró caja terminal para el servicio 229990000", message());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.llCajaContenido)).getChildCount());
    }
}
