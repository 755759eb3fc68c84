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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** B12: "Formularios" lists the operations of the selected order (App.TypeFormCDI) and opens each screen as the menu does. */
@RunWith(RobolectricTestRunner.class)
public class ClosingFormsTest {

    private Globales glob;
    private String idActivity;

    @Before
    public void selectedOrder() {
        glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI("356938035643809");
        idActivity = "9" + System.currentTimeMillis() % 100000000;
        glob.setIdActivity(idActivity);
        glob.setToaNumber("OT" + idActivity);
        glob.setPhone("+56229876543");
        ShadowAlertDialog.reset();
    }

    /** The operations as MainMenuFragment.TypeFormCDI asks for them and XMLParser reads them. */
    private List<String> operations() {
        String request = "<Request><Header><Id>555562515</Id><Datetime>2026-12-17 10:00:00</Datetime><SourceSystem>App</SourceSystem>"
                + "<DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.TypeFormCDI</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["
                + SoapRequest.typeFormCDI("2026-12-17 10:00:00", glob.getIMEI(), "", glob.getPhone(), glob.getToaNumber(), idActivity, glob)
                + "]]></Parameter></Data></Request>";
        List<List<String>> reply = new ArrayList<>();
        MQRequestMovistar mq = MQRequestMovistar.getInstance(glob.getIMEI());
        mq.sendReplyTo(request).compose(mq.<StompMessage>applySchedulers()).subscribe(message -> {
            try {
                reply.add(XMLParser.getTypeFormCDI(XMLParser.getMNGData(message.getPayload())));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Await.until(() -> !reply.isEmpty());
        assertEquals(6, reply.get(0).size());
        return reply.get(0);
    }

    private static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void awaitMessage(String start) {
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith(start));
    }

    private static void accept() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an option as a tap does, listener included. */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void aFatcWithItsPhotosThenAQuiebreOnIt() throws Exception {
        List<String> before = operations();
        assertEquals("FATC&true&false&Formulario de aceptación del trabajo: datos del cliente, fotos y firma.", before.get(0));
        assertTrue(before.get(5).startsWith("Quiebres y Soporte&true&true&Debe enviar la FATC"));

        // As MainMenuFragment.fatc() opens it.
        Petition petition = new Petition("Juan", new ToaPetitionItem(idActivity, glob.getToaNumber(), glob.getPhone(), "", "", "", "", ""), null);
        Intent intent = new Intent(glob, FactActivity.class)
                .putStringArrayListExtra("DECOS", new ArrayList<>(Arrays.asList("Modelo&HD-200;Serie&1234567890;Tarjeta&0987654321")))
                .putStringArrayListExtra("CLIENTE", new ArrayList<>(Arrays.asList("Nombre&Roberto Díaz;Dirección&Los Leones 890")))
                .putExtra("TYPE", new ArrayList<>(Arrays.asList("PRODUCTOS", "DIRECCION"))).putExtra("Petition", petition)
                .putExtra("rutCliente", "12.345.678-5").putExtra("nombreCliente", "").putExtra("correoCliente", "roberto@correo.example");
        FactActivity fact = Robolectric.buildActivity(FactActivity.class, intent).setup().get();
        assertEquals(5, ((LinearLayout) fact.findViewById(R.id.ll_fact_datos)).getChildCount());

        fact.findViewById(R.id.btn_fact_enviar).performClick();
        assertEquals("Campo requerido", String.valueOf(((EditText) fact.findViewById(R.id.et_fact_nombre)).getError()));
        ((EditText) fact.findViewById(R.id.et_fact_nombre)).setText("Roberto Díaz");
        fact.findViewById(R.id.btn_fact_enviar).performClick();
        assertEquals("Debe tomar la foto del módem", message());

        for (int button : new int[]{R.id.btn_fact_foto_modem, R.id.btn_fact_foto_retiro}) {
            fact.findViewById(button).performClick();
            shadowOf(fact).receiveResult(shadowOf(fact).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        }
        View pad = fact.findViewById(R.id.fact_signing);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, 50, 0));
        fact.findViewById(R.id.btn_fact_enviar).performClick();
        awaitMessage("FATC guardado con N° ");
        assertTrue(message(), message().endsWith(", con 2 equipos a retirar"));
        String idFact = message().split("N° |,")[1];
        accept();
        assertEquals(Activity.RESULT_OK, shadowOf(fact).getResultCode());

        // What reached the stand-in: the FATC, its photos, a TIF per removed equipment and the TOA record.
        JsonObject sent = null;
        for (JsonElement item : JsonParser.parseString(Files.readString(Path.of("stubs/run/data/forms_fact.json"))).getAsJsonArray()) {
            if (item.getAsJsonObject().get("idFact").getAsString().equals(idFact)) sent = item.getAsJsonObject();
        }
        assertEquals("Roberto Díaz", sent.getAsJsonObject("parameters").get("FATC.Nombre").getAsString());
        assertEquals("1234567890;0987654321", sent.getAsJsonArray("serials").get(0).getAsString());
        assertEquals(1, sent.getAsJsonArray("GuardarFotosFact").size());
        assertEquals(2, sent.getAsJsonArray("GuardarFotosTIF").size());
        assertEquals("K" + idFact, sent.getAsJsonArray("ServicioTOADosID").get(0).getAsJsonObject().get("Key").getAsString());

        List<String> after = operations();
        assertTrue(after.get(0).startsWith("FATC&true&true&La FATC de la petición"));
        assertTrue(after.get(5).startsWith("Quiebres y Soporte&true&false&"));

        Quiebres quiebres = Robolectric.buildActivity(Quiebres.class, new Intent(glob, Quiebres.class)
                .putExtra("title", "Quiebres y Soporte").putExtra("viewNum", 4)).setup().get();
        TextView header = quiebres.findViewById(R.id.tv_quiebre_fatc);
        Await.until(() -> header.getText().toString().startsWith("FATC N° " + idFact));
        quiebres.findViewById(R.id.btn_guardar_quiebre).performClick();
        assertEquals("Debe seleccionar la resolución y la subresolución", message());
        Spinner resolution = quiebres.findViewById(R.id.sp_resolucion);
        Spinner sub = quiebres.findViewById(R.id.sp_subresolucion);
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
        Intent intent = new Intent(glob, CasaCerrada.class).putExtra("title", "Casa Cerrada").putExtra("viewNum", 1).putExtra("fromLiv", true);
        CasaCerrada closed = Robolectric.buildActivity(CasaCerrada.class, intent).setup().get();
        LinearLayout fields = closed.findViewById(R.id.ll_campos_cierre);
        Await.until(() -> fields.getChildCount() == 2);
        assertEquals("Motivo *", ((TextView) fields.getChildAt(0)).getText().toString());
        closed.findViewById(R.id.btn_enviar_cierre).performClick();
        assertEquals("Debe seleccionar Motivo", message());
        ((Spinner) fields.getChildAt(1)).setSelection(2);
        closed.findViewById(R.id.btn_enviar_cierre).performClick();
        awaitMessage("Formulario Casa Cerrada guardado con N° ");
        accept();
        assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());
        assertTrue(operations().get(1).startsWith("Casa Cerrada&true&true&La petición OT" + idActivity + " ya fue cerrada"));

        // A repair petition gets its own fields; "Encontrado OK" (viewNum 2) as the menu opens it.
        glob.setToaNumber("INC" + idActivity);
        CasaCerrada found = Robolectric.buildActivity(CasaCerrada.class, new Intent(glob, CasaCerrada.class)
                .putExtra("title", "Encontrado OK").putExtra("viewNum", 2)).setup().get();
        LinearLayout foundFields = found.findViewById(R.id.ll_campos_cierre);
        Await.until(() -> foundFields.getChildCount() == 4);
        assertEquals("Falla reportada", ((TextView) foundFields.getChildAt(2)).getText().toString());
    }

    @Test
    public void dynamicFormsNeedAPetition() {
        Presentation presentation = Robolectric.buildActivity(Presentation.class, new Intent(glob, Presentation.class)
                .putExtra("title", "Formularios Dinámicos").putExtra("viewNum", 5)).setup().get();
        awaitMessage("Petición no informada");
        assertEquals(null, ((ListView) presentation.findViewById(R.id.lv_presentation_forms)).getAdapter());
    }
}
