/*
 * Robolectric tests for VistaTopologica, which shows an order's resources. Each resource is a
 * button followed by a container of rows that stays hidden until the button is tapped. One test
 * reaches the screen through the main menu using MainActivityTest's helpers; the other builds it
 * directly with an empty RESULT extra. StartApp is closed after each test.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.main.MainActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The selected order's resources, opened as the menu's "Vista Topologica" opens it (RESULT, NUMPET). */
@RunWith(RobolectricTestRunner.class)
public class VistaTopologicaTest {

    @After
    public void close() {
        StartApp.close();
    }

    /**
     * Builds the screen with the same two extras the menu passes, which skips the menu and the
     * server.
     */
    private VistaTopologica open(String result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaTopologica.class)
                .putExtra("RESULT", result).putExtra("NUMPET", "OT000098765");
        return Robolectric.buildActivity(VistaTopologica.class, intent).setup().get();
    }

    @Test
    public void showsEachResourceWithItsRows() {
        // From the main menu, with the stand-in's resources of the selected order (PET-300101).
        Globales glob = (Globales) StartApp.device();
        MainActivity main = MainActivityTest.openMenu(glob, MainActivityTest.TECHNICIAN);
        MainActivityTest.tap(main, "Vista Topologica");
        // The menu tap only records the intent, so it is opened through StartApp to get the screen
        // with its content.
        LinearLayout content = StartApp.open(shadowOf(main).getNextStartedActivity()).findViewById(R.id.contenido_vista_topologica);
        // Child 2 is the broadband button and child 3 is its rows container, so each resource
        // takes a button followed by its rows.
        assertEquals(14, content.getChildCount());
        Button broadband = (Button) content.getChildAt(2);
        LinearLayout rows = (LinearLayout) content.getChildAt(3);
        assertEquals("SERVICIO BANDA ANCHA", broadband.getText().toString());
        assertEquals(View.GONE, rows.getVisibility());

        broadband.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(2, rows.getChildCount());
        assertEquals("Fibra 600", ((TextView) rows.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
        // The label keeps its surrounding spaces exactly as the screen sets them.
        assertEquals(" Equipo:  ", ((TextView) rows.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void anOrderWithoutResourcesSaysSo() {
        LinearLayout content = open("").findViewById(R.id.contenido_vista_topologica);
        // An empty RESULT gives a single message as the first child instead of resources.
        assertEquals("La petición no tiene recursos para mostrar", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
