package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** D1-D3: the TV service screen adds, reactivates and replaces decoders of the order's line. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTelevisionActivityTest {

    private static final String BUTTONS = button("AgegarDeco") + button("ResetDeco") + button("CambiarDeco")
            + "<Botones><Id>ReactivarDeco</Id><Name>REACTIVAR DECO</Name><Enabled>true</Enabled></Botones>";
    private final Random random = new Random();
    private Globales glob;

    private static String button(String id) {
        return "<Botones><Id>" + id + "</Id><Name>" + id + "</Name><Enabled>true</Enabled></Botones>";
    }

    @Before
    public void setUp() {
        glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setToaNumber("8800200");
        glob.setIdActivity("4400200");
    }

    /** Opened as the menu's "Servicio Televisión" opens it, with the order's resources ("modelo;deco;tarjeta" each). */
    private ServicioTelevisionActivity open(String phone, String... decos) {
        glob.setPhone(phone);
        StringBuilder xml = new StringBuilder("<Response><Data><CantDecos>" + decos.length + "</CantDecos><Element><Id>7</Id>"
                + "<Type>TV</Type><Value>SERVICIO TELEVISION</Value>" + BUTTONS);
        for (String deco : decos) {
            String[] d = deco.split(";");
            xml.append("<Identification><I><l>Modelo</l><v>").append(d[0]).append("</v></I><I><l>SerieDeco</l><v>").append(d[1])
                    .append("</v></I><I><l>SerieTarjeta</l><v>").append(d[2]).append("</v></I></Identification>");
        }
        Intent intent = new Intent(glob, ServicioTelevisionActivity.class).putExtra("responseXML", xml + "</Element></Data></Response>");
        ServicioTelevisionActivity screen = Robolectric.buildActivity(ServicioTelevisionActivity.class, intent).setup().get();
        Await.until(() -> ((RecyclerView) screen.findViewById(R.id.decos_recycler)).getAdapter().getItemCount() == decos.length);
        return screen;
    }

    /** Types the serials into the open deco dialog and accepts it. */
    private void type(Dialog dialog, String deco, String tarjeta) {
        ((EditText) dialog.findViewById(R.id.editText)).setText(deco);
        ((EditText) dialog.findViewById(R.id.editText2)).setText(tarjeta);
        dialog.findViewById(R.id.bOK).performClick();
    }

    /** Clicks and waits for the next alert; returns its message. */
    private String alertAfter(View view) {
        ShadowAlertDialog.reset();
        view.performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String newSerial() {
        return String.format("%08d", random.nextInt(100_000_000));
    }

    /** Adds one warehouse decoder; returns its serial suffix. */
    private String addDeco(ServicioTelevisionActivity screen, String phone) {
        String serial = newSerial();
        screen.findViewById(R.id.btn_add_deco).performClick();
        type(ShadowDialog.getLatestDialog(), "13" + serial, "23" + serial);
        String message = alertAfter(screen.findViewById(R.id.btn_enviar_decos));
        assertEquals("Decodificadores activados: 13" + serial + ". El servicio " + phone + " tiene 1 decodificadores", message);
        return serial;
    }

    @Test
    public void addDecosRefusesShortAndUnknownSerials() {
        String phone = "22" + newSerial().substring(1);
        ServicioTelevisionActivity screen = open(phone);
        LinearLayout pending = screen.findViewById(R.id.contentLayout);
        screen.findViewById(R.id.btn_add_deco).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowAlertDialog.reset();
        type(dialog, "123", "2300000001");
        assertEquals("Debe ingresar ambos números de serie de 10 dígitos",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        type(dialog, "9900000001", "9800000001");
        assertEquals(1, pending.getChildCount());

        // The serial the warehouse does not know comes back rejected and leaves the pending list.
        assertEquals("Series no validas, intentar nuevamente", alertAfter(screen.findViewById(R.id.btn_enviar_decos)));
        assertEquals(0, pending.getChildCount());
        addDeco(screen, phone);
    }

    @Test
    public void reactivateAndResendSignal() {
        ServicioTelevisionActivity screen = open("225551234");
        View reactivar = screen.findViewById(R.id.btn_reactivar_deco);
        assertEquals(View.VISIBLE, reactivar.getVisibility());
        alertAfter(reactivar);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Decodificadores del servicio 225551234 reactivados (2)",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Señal reenviada a los 2 decodificadores del servicio 225551234",
                alertAfter(screen.findViewById(R.id.btn_reenviar_señal)));
    }

    @Test
    public void replaceADeco() {
        String phone = "22" + newSerial().substring(1);
        String old = addDeco(open(phone), phone);
        // Reopened with the order's resources, which now list the added decoder.
        ServicioTelevisionActivity screen = open(phone, "DSR720;13" + old + ";23" + old);
        RecyclerView recycler = screen.findViewById(R.id.decos_recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        String row = ((TextView) recycler.getChildAt(0).findViewById(R.id.name)).getText().toString();
        assertEquals("DSR720\nDeco: 13" + old + "\nTarjeta: 23" + old, row);

        recycler.getChildAt(0).findViewById(R.id.btnEditarDeco).performClick();
        String serial = newSerial();
        ShadowAlertDialog.reset();
        type(ShadowDialog.getLatestDialog(), "13" + serial, "23" + serial);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Deco 13" + old + " reemplazado por 13" + serial + " en el servicio " + phone,
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
