package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draritra.toolboxchile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B13: the selected order's resources, opened as the menu's "Vista Topologica" opens it (RESULT, NUMPET). */
@RunWith(RobolectricTestRunner.class)
public class VistaTopologicaTest {

    private static final String RESOURCES = "<Response><Data>"
            + "<Element><Id>1</Id><Type>PRODUCTOS</Type><Value>SERVICIO BANDA ANCHA</Value>"
            + "<Identification><X><label>Plan</label><value>Fibra 600</value></X><X><label>Equipo</label><value>HGU</value></X></Identification></Element>"
            + "<Element><Id>2</Id><Type>DIRECCION</Type><Value>DIRECCION</Value>"
            + "<Identification><X><label>Calle</label><value>Los Leones 890</value></X></Identification></Element>"
            + "</Data></Response>";

    private VistaTopologica open(String result) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VistaTopologica.class)
                .putExtra("RESULT", result).putExtra("NUMPET", "OT000098765");
        return Robolectric.buildActivity(VistaTopologica.class, intent).setup().get();
    }

    @Test
    public void showsEachResourceWithItsRows() {
        LinearLayout content = open(RESOURCES).findViewById(R.id.contenido_vista_topologica);
        assertEquals(4, content.getChildCount());
        Button broadband = (Button) content.getChildAt(0);
        LinearLayout rows = (LinearLayout) content.getChildAt(1);
        assertEquals("SERVICIO BANDA ANCHA", broadband.getText().toString());
        assertEquals(View.GONE, rows.getVisibility());

        broadband.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(2, rows.getChildCount());
        assertEquals("Fibra 600", ((TextView) rows.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
        assertEquals(" Equipo:  ", ((TextView) rows.getChildAt(1).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void anOrderWithoutResourcesSaysSo() {
        LinearLayout content = open("").findViewById(R.id.contenido_vista_topologica);
        assertEquals("La petición no tiene recursos para mostrar", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
