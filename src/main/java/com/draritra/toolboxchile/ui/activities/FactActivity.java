/*
 * Collects a customer's acceptance (FATC) of a petition and sends it through a chain of SOAP
 * calls. onCreate picks the petition number, activity id and phone from a Petition extra, the MEU
 * customer or the current TOA data in Globales, and fills the form from intent extras. Camera
 * results fill the photos slots by request code, and the Signing view's draw events set signed.
 * send checks the required fields, photo and signature, builds the form parameters and decoder
 * materials, then runs guardarFact, subirFoto, one guardarTif per removed item and guardarTOA.
 * Each call starts only when the previous reply's code is "0".
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.helpers.Signing;
import com.draritra.toolboxchile.objects.FormularioEnvio;
import com.draritra.toolboxchile.objects.MATERIAL_;
import com.draritra.toolboxchile.objects.ParametrosEnvioForm;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * FATC, the customer's acceptance of the work: who receives (name, RUT, email from the extras
 * rutCliente, nombreCliente, correoCliente), the order's customer data (CLIENTE) and decoders
 * (DECOS, "Modelo&x;Serie&y;Tarjeta&z", sent as serials), photos and the customer's signature.
 * Sending runs guardarFact, then subirFoto (modem, signature, speed test); when the reply lists
 * equipment to remove, guardarTif for each one and guardarTOA with the reply's key, date and
 * phone. RESULT_OK tells the LIV caller that the FATC was saved.
 */
public class FactActivity extends AppCompatActivity {

    /**
     * These request codes are also indexes into photos and into the buttons array in onCreate.
     * Slot 0 is not used.
     */
    private static final int PHOTO_MODEM = 1, PHOTO_SPEED = 2, PHOTO_REMOVED = 3;

    private Globales glob;
    private MaterialDialog progressDialog;
    private String idActivity, phone;
    /**
     * Base64 photos indexed by request code. "" means that photo was not taken.
     */
    private final String[] photos = {"", "", "", ""};
    /**
     * Follows the Signing view's draw events. send requires it to be true.
     */
    private boolean signed = false;
    private Signing signing;
    private EditText name, rut, email, observation;
    /**
     * Kept so that send can turn each decoder entry into a MATERIAL_.
     */
    private ArrayList<String> decos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fact);
        glob = (Globales) getApplicationContext();
        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.factToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("FATC");
        progressDialog = Funciones.createProgressDialog(this, "Enviando FATC...");

        Petition petition = (Petition) intent.getSerializableExtra("Petition");
        String numpet;
        // A Petition extra takes precedence. Without one, fromMeu selects the MEU customer kept in
        // Globales, and otherwise the current TOA petition from Globales is used.
        if (petition != null) {
            numpet = petition.getPetitionItem().getPetitionNumber();
            idActivity = petition.getPetitionItem().getIdActivity();
            phone = petition.getPetitionItem().getPhone();
        } else if (intent.getBooleanExtra("fromMeu", false)) {
            numpet = glob.getMeuCustomerNumPet();
            idActivity = glob.getMeuCustomerIdActivity();
            phone = glob.getMeuCustomePhoneNumber();
        } else {
            numpet = glob.getToaNumber();
            idActivity = glob.getIdActivity();
            phone = glob.getPhone();
        }
        ((TextView) findViewById(R.id.tv_fact_peticion)).setText("Petición " + numpet + " - Teléfono " + phone);

        name = findViewById(R.id.et_fact_nombre);
        rut = findViewById(R.id.et_fact_rut);
        email = findViewById(R.id.et_fact_correo);
        observation = findViewById(R.id.et_fact_observacion);
        name.setText(intent.getStringExtra("nombreCliente"));
        rut.setText(intent.getStringExtra("rutCliente"));
        email.setText(intent.getStringExtra("correoCliente"));

        LinearLayout datos = findViewById(R.id.ll_fact_datos);
        // Customer rows and decoder rows go into the same layout, customer rows first.
        addRows(datos, intent.getStringArrayListExtra("CLIENTE"));
        decos = intent.getStringArrayListExtra("DECOS");
        addRows(datos, decos);

        // buttons[i] is the button for request code i. The 0 placeholder lets the loop start at 1
        // so index and code match.
        int[] buttons = {0, R.id.btn_fact_foto_modem, R.id.btn_fact_foto_velocidad, R.id.btn_fact_foto_retiro};
        for (int i = 1; i < buttons.length; i++) {
            final int request = i;
            findViewById(buttons[i]).setOnClickListener(v -> startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), request));
        }
        signing = findViewById(R.id.fact_signing);
        // drawEnable reports whether the canvas holds a signature, so clearing the canvas can set
        // signed back to false.
        signing.setOnDrawEventListener(drawEnable -> signed = drawEnable);
        findViewById(R.id.btn_fact_borrar_firma).setOnClickListener(v -> signing.clearCanvas());
        findViewById(R.id.btn_fact_enviar).setOnClickListener(v -> send());
    }

    /** Rows "label: value" of "label&value;label&value" entries. */
    private void addRows(LinearLayout layout, ArrayList<String> entries) {
        // A missing extra adds no rows.
        if (entries == null) return;
        for (String entry : entries) {
            // "Modelo&X1;Serie&123" gives two rows, "Modelo: X1" and "Serie: 123". An item without
            // '&' shows its text as the label and "---" as the value.
            for (String item : entry.split(";")) {
                String[] info = item.split("&", 2);
                View row = LayoutInflater.from(this).inflate(R.layout.layouttextotexto, layout, false);
                ((TextView) row.findViewById(R.id.textView1)).setText(" " + info[0] + ":  ");
                ((TextView) row.findViewById(R.id.textView2)).setText(info.length > 1 ? info[1] : "---");
                layout.addView(row);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bitmap in the "data" extra of the capture result is used. A cancelled capture
        // leaves the slot as it was.
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            // A retake of the same photo overwrites its slot.
            photos[requestCode] = Funciones.encodeTobase64((Bitmap) data.getExtras().get("data"));
            Button button = findViewById(requestCode == PHOTO_MODEM ? R.id.btn_fact_foto_modem
                    : requestCode == PHOTO_SPEED ? R.id.btn_fact_foto_velocidad : R.id.btn_fact_foto_retiro);
            button.setText(button.getText() + " ✓");
        }
    }

    /**
     * Name and RUT are checked first, and both get an error mark if empty. Next comes the modem
     * photo, which is required unless modemPhotoIsRequired is false, and then the signature. Only
     * the first failing message is shown, and nothing is sent.
     */
    private void send() {
        String missing = null;
        for (EditText field : new EditText[]{name, rut}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Campo requerido");
                missing = "Complete los campos requeridos";
            }
        }
        if (missing == null && photos[PHOTO_MODEM].isEmpty() && getIntent().getBooleanExtra("modemPhotoIsRequired", true)) {
            missing = "Debe tomar la foto del módem";
        } else if (missing == null && !signed) {
            missing = "Falta la firma del cliente";
        }
        if (missing != null) {
            Funciones.makeAlert(this, "Atención", missing, true).setPositiveButton(R.string.action_accept, null).show();
            return;
        }
        // The signature is saved before its bitmap is read and encoded.
        signing.save();
        String firma = Funciones.encodeTobase64(signing.getBitmap());
        String imei = Funciones.getDeviceIMEI(this);

        ArrayList<FormularioEnvio> forms = new ArrayList<>();
        forms.add(new FormularioEnvio("FATC", Arrays.asList(
                parameter("Nombre", name), parameter("Rut", rut), parameter("Correo", email), parameter("Observacion", observation))));
        ArrayList<MATERIAL_> materials = new ArrayList<>();
        // Without DECOS no materials are sent.
        for (String deco : decos == null ? new ArrayList<String>() : decos) {
            // "Modelo&x;Serie&y;Tarjeta&z": the serial travels as "deco¬¬card".
            String[] fields = deco.split(";");
            MATERIAL_ material = new MATERIAL_();
            material.setType("DigitalTelevision");
            material.setName(value(fields, 0));
            // "Modelo&A;Serie&B;Tarjeta&C" gives name "A" and serial "B¬¬C". Without a card field
            // the serial becomes "B¬¬".
            material.addSerie(value(fields, 1) + "¬¬" + value(fields, 2));
            materials.add(material);
        }
        // The Contingency flag read from Hawk defaults to false and is sent with guardarFact.
        boolean contingency = Hawk.get("Contingency", false);
        String iptv = getIntent().getStringExtra("IPTVCOMP");
        String powerSupply = ((CheckBox) findViewById(R.id.cb_fact_fuente)).isChecked() ? "SI" : "NO";

        SoapCallTask.run(this, progressDialog, () -> {
            String fact = SoapRequestMovistar.guardarFact(this, phone, imei, "", forms, materials, idActivity, contingency, iptv == null ? "" : iptv);
            ArrayList<String> formReply = XMLParser.getReturnCodeForm(fact);
            // A non-zero code from guardarFact ends the chain and returns its reply unchanged.
            if (!formReply.get(0).equals("0")) return fact;
            // formReply layout: index 2 holds the count of removed items, and those items sit at 3
            // to 2+removed. The three guardarTOA values follow them, then idFact, idRemove and two
            // more values. With removed=2: items at 3 and 4, TOA values at 5 to 7, idFact at 8,
            // idRemove at 9, and the extras at 10 and 11. With removed=0, idFact is at index 3.
            int removed = Integer.parseInt(formReply.get(2));
            int idFactIndex = removed > 0 ? 6 + removed : 3;
            String idFact = formReply.get(idFactIndex), idRemove = formReply.get(idFactIndex + 1);
            // The signature, modem photo and speed photo go up together under idFact.
            String reply = SoapRequestMovistar.subirFoto(this, idFact, firma, photos[PHOTO_MODEM], photos[PHOTO_SPEED], imei);
            // Each loop pass saves one removed item, formReply[3+i], with the removal photo passed
            // twice. The loop stops at the first reply whose code is not "0".
            for (int i = 0; i < removed && XMLParser.getReturnCode(reply).get(0).equals("0"); i++) {
                reply = SoapRequestMovistar.guardarTif(this, glob.getTechnicianRUT(), imei, "", idRemove, idFact, "Retiro",
                        formReply.get(3 + i), powerSupply, observation.getText().toString(), photos[PHOTO_REMOVED], photos[PHOTO_REMOVED]);
            }
            // guardarTOA runs only when something was removed and the last reply succeeded. It
            // uses the three values after the removed items, the RUT and the two values after
            // idRemove.
            if (removed > 0 && XMLParser.getReturnCode(reply).get(0).equals("0")) {
                reply = SoapRequestMovistar.guardarTOA(this, formReply.get(5 + removed), imei, idActivity, formReply.get(3 + removed), formReply.get(4 + removed),
                        "", rut.getText().toString(), formReply.get(idFactIndex + 2), formReply.get(idFactIndex + 3));
            }
            // The FATC's reply (its number and what to remove) is what the technician reads.
            return XMLParser.getReturnCode(reply).get(0).equals("0") ? fact : reply;
        }, response -> Funciones.makeAlert(this, "FATC", XMLParser.getReturnCode(response).get(1), false)
                .setPositiveButton(R.string.action_accept, (dialog, which) -> {
                    // RESULT_OK is set only when the alert's accept button is pressed, and the
                    // activity then closes.
                    setResult(Activity.RESULT_OK);
                    finish();
                }).show());
    }

    private static ParametrosEnvioForm parameter(String attribute, EditText field) {
        // Each field is sent trimmed, as type "Text" with an empty list.
        return new ParametrosEnvioForm(attribute, field.getText().toString().trim(), "", "Text", new ArrayList<>());
    }

    /** The value of "label&value" at index, "" when missing. */
    private static String value(String[] fields, int index) {
        // A field past the end of the array gives "", so a short decoder entry still builds a
        // material.
        if (index >= fields.length) return "";
        String[] info = fields[index].split("&", 2);
        // A field without '&' returns its whole text, so "A" gives "A".
        return info.length > 1 ? info[1] : info[0];
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back.
        onBackPressed();
        return true;
    }
}
