/*
 * Tests the DROP tag screen in three ways it is opened. From the guided visit (fromMeu) it loads
 * the line's fibre data itself. From a CTO tag read, the extras already carry the fields. With raw
 * tag text passed to textToView, it fills the form or hands over to the CTO screen. Tags are
 * NTAG215s built by PlantDevice, and progress is read from the screen's snackbar.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.Tag;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The customer's DROP tag with the fibre data and commercial state of the line. The tag
 * password and PACK are blank in the code, so the protected write stops at the tag's
 * authentication step and the DROP register (sent after a written tag) is not reached.
 */
@RunWith(RobolectricTestRunner.class)
public class DropTagActivityTest {

    /**
     * setClass targets the caller's intent, so its extras reach the screen, and setup runs the
     * full lifecycle.
     */
    private static ActivityController<DropTagActivity> open(Intent extras) {
        return Robolectric.buildActivity(DropTagActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), DropTagActivity.class)).setup();
    }

    private static String text(DropTagActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void fibreDataThenWriteTheDropTag() {
        // Places the device at PlantDevice.LAT/LON. The three meu fields name the customer of the
        // guided visit.
        Globales glob = PlantDevice.setUp("226001004", "2", PlantDevice.LAT, PlantDevice.LON);
        glob.setMeuCustomerPhoneNumber("226001004");
        glob.setMeuCustomerNumPet("TOA-226001004");
        glob.setMeuCustomerIdActivity("ACT-226001004");
        // As the guided visit opens it.
        ActivityController<DropTagActivity> controller = open(new Intent().putExtra("phone_number", "226001004").putExtra("fromMeu", true));
        DropTagActivity screen = controller.get();
        // Fibre data arrives asynchronously, so this waits for the CTO code before reading any
        // field.
        Await.until(() -> !text(screen, R.id.txtCtoEC).isEmpty());
        assertEquals("EC-0102", text(screen, R.id.txtCtoEC));
        assertEquals("1", text(screen, R.id.txtPeloAsignado));
        assertEquals("Av. Libertador B. O'Higgins 1200", text(screen, R.id.etCalle));

        ((Spinner) screen.findViewById(R.id.spnMetros)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.spDrop)).setSelection(3);
        // Idling lets both spinners' selection callbacks run before the fab reads them.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.fab).performClick();
        // The tag is presented only after the screen asks for it.
        Await.until(() -> "Acerque el equipo al tag".equals(PlantDevice.snackbar(screen)));

        byte[] id = {0x04, 0x7F, 0x10, 0x22, 0x33, 0x44, 0x55};
        Tag tag = PlantDevice.ntag215(id, PlantDevice.blankPages(id));
        // Delivers the NFC discovery through onNewIntent, as the system does.
        controller.newIntent(PlantDevice.discovered(screen, tag));
        Await.until(() -> "Ocurrió un error al escribir el TAG, intente nuevamente".equals(PlantDevice.snackbar(screen)));
        // The id is kept as uppercase hex of the seven id bytes, even though the write failed.
        assertEquals("047F1022334455", screen.getNfcTagId());
    }

    @Test
    public void commercialStateOfATagReadAndAnEmptyLine() {
        PlantDevice.setUp("226001004", "2", PlantDevice.LAT, PlantDevice.LON);
        // As the CTO tag screen hands over a DROP tag it read.
        DropTagActivity screen = open(new Intent().putExtra("phone_number", "226001004").putExtra("distancia_drop", "2")
                .putExtra("calle", "Av. Libertador B. O'Higgins 1200").putExtra("comuna", "Santiago").putExtra("piso", "3")
                .putExtra("dpto", "").putExtra("puerto_drop", "3").putExtra("fiberAssigned", "1")
                .putExtra("ctoEquipmentCode", "EC-0102").putExtra("isTagRead", true)).get();
        // The commercial state loads asynchronously from the phone number in the extras.
        Await.until(() -> !text(screen, R.id.txtEstadoComercial).isEmpty());
        assertEquals("CLIENTE ACTIVO", text(screen, R.id.txtEstadoComercial));

        ((EditText) screen.findViewById(R.id.etAni)).setText("");
        screen.findViewById(R.id.fab).performClick();
        // An empty line number is refused on the field itself, before any tag step.
        assertEquals("Debe agregar un número de línea", ((EditText) screen.findViewById(R.id.etAni)).getError().toString());
    }

    @Test
    public void aShortDropTagAndACtoTagWithoutEquipmentTypeAreRead() {
        PlantDevice.setUp("226001004", "2", PlantDevice.LAT, PlantDevice.LON);
        DropTagActivity screen = open(new Intent().putExtra("phone_number", "226001004")).get();
        // A three-field text (phone|distance|street) is read as a short DROP tag and fills the
        // line and street fields.
        screen.textToView("226001004|2|Av. Libertador B. O'Higgins 1200");
        assertEquals("226001004", text(screen, R.id.etAni));
        assertEquals("Av. Libertador B. O'Higgins 1200", text(screen, R.id.etCalle));

        // Twelve fields are read as a CTO tag, so the screen starts CtoTagActivity. The twelfth
        // field becomes cableCode, and equipmenType is empty because no such field is given.
        screen.textToView("CTO-1001|SGO/0101|2|5|Av. Libertador B. O'Higgins|1200|QR-CTO-1001|-33.4402|-70.6497|CNL-1301|EC-0101|CB-221");
        Intent cto = shadowOf(screen).getNextStartedActivity();
        assertEquals(CtoTagActivity.class.getName(), cto.getComponent().getClassName());
        assertEquals("CB-221", cto.getStringExtra("cableCode"));
        assertEquals("", cto.getStringExtra("equipmenType"));
    }
}
