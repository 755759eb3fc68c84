/*
 * onCreate reads the form kind and the order it belongs to, asks the server for the field list,
 * and builds one labelled spinner per field. send later walks those spinners in the same order to
 * build the form it submits. Both network calls go through SoapCallTask.run with the shared
 * progress dialog.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ClosingFormularyInfo;
import com.draritra.toolboxchile.objects.ClosingFormularyItems;
import com.draritra.toolboxchile.objects.FormularioEnvio;
import com.draritra.toolboxchile.objects.ParametrosEnvioForm;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/**
 * Closing forms of a visit: Casa Cerrada (viewNum 1), Encontrado OK (2) and No permite revisión
 * (3). The fields come from getContingencyClosingFormDataList (repair petitions, "INC", get their
 * own); the choices and the observation are sent as a form of type "title" with guardarFact.
 * RESULT_OK tells the LIV caller (fromLiv) that the closing was saved.
 */
public class CasaCerrada extends AppCompatActivity {

    private Globales glob;
    private MaterialDialog progressDialog;
    /**
     * title serves as the toolbar title, the type of the sent form and the title of the result
     * alert.
     */
    private String title, idActivity, phone;
    /**
     * Parallel lists: fields.get(i) is the field behind spinners.get(i), and both are appended to
     * only in showFields.
     */
    private final ArrayList<ClosingFormularyInfo> fields = new ArrayList<>();
    private final ArrayList<Spinner> spinners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casa_cerrada);
        glob = (Globales) getApplicationContext();
        title = getIntent().getStringExtra("title");
        // Defaults to 1, Casa Cerrada, when the extra is missing.
        int viewNum = getIntent().getIntExtra("viewNum", 1);

        Toolbar toolbar = findViewById(R.id.casaCerradaToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        progressDialog = Funciones.createProgressDialog(this, "Cargando...");

        // From a MEU flow of LIV the order is the MEU customer's; otherwise the selected order.
        boolean meu = getIntent().getBooleanExtra("fromLiv", false) && glob.getMeuCustomerActive();
        // numpet is used only to decide the repair flag below.
        String numpet = meu ? glob.getMeuCustomerNumPet() : glob.getToaNumber();
        idActivity = meu ? glob.getMeuCustomerIdActivity() : glob.getIdActivity();
        phone = meu ? glob.getMeuCustomePhoneNumber() : glob.getPhone();
        // A numpet containing "INC" gives "1"; a null numpet or any other value gives "0".
        String esReparacion = numpet != null && numpet.contains("INC") ? "1" : "0";

        // showFields gets the parsed list from the response; until it runs both lists are empty,
        // and send does nothing.
        SoapCallTask.run(this, progressDialog,
                () -> SoapRequestMovistar.getContingencyClosingFormDataList(this, esReparacion, String.valueOf(viewNum)),
                response -> showFields(XMLParser.getContingencyClosingFormDataList(response).getList()));
        findViewById(R.id.btn_enviar_cierre).setOnClickListener(v -> send());
    }

    private void showFields(ArrayList<ClosingFormularyInfo> list) {
        LinearLayout content = findViewById(R.id.ll_campos_cierre);
        for (ClosingFormularyInfo field : list) {
            TextView label = new TextView(this);
            // Required fields get a trailing asterisk.
            label.setText(field.getLabel() + (field.isRequired() == 1 ? " *" : ""));
            ArrayList<Object> items = new ArrayList<>();
            // The placeholder string is item 0, so a spinner left untouched returns a String, not
            // a ClosingFormularyItems, from getSelectedItem.
            items.add("Seleccione una opción");
            items.addAll(field.getItemsList());
            Spinner spinner = new Spinner(this);
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
            content.addView(label);
            content.addView(spinner);
            fields.add(field);
            spinners.add(spinner);
        }
    }

    private void send() {
        ArrayList<ParametrosEnvioForm> parameters = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            // A real choice is told from the placeholder by its type; only a chosen item is sent,
            // with the field's labelToa and the item's code.
            Object selected = spinners.get(i).getSelectedItem();
            if (selected instanceof ClosingFormularyItems) {
                parameters.add(new ParametrosEnvioForm(fields.get(i).getLabelToa(), ((ClosingFormularyItems) selected).getCode(), "", "Spinner", new ArrayList<>()));
            } else if (fields.get(i).isRequired() == 1) {
                Funciones.makeAlert(this, "Atención", "Debe seleccionar " + fields.get(i).getLabel(), true)
                        .setPositiveButton(R.string.action_accept, null).show();
                return;
            }
        }
        // With no fields loaded nothing is sent, not even the observation.
        if (fields.isEmpty()) return;
        String observation = ((EditText) findViewById(R.id.et_observacion_cierre)).getText().toString();
        // The observation goes after all field values and is sent even when empty.
        parameters.add(new ParametrosEnvioForm("Observacion", observation, "", "Text", new ArrayList<>()));
        ArrayList<FormularioEnvio> forms = new ArrayList<>();
        forms.add(new FormularioEnvio(title, parameters));
        // Reads false when no Contingency value has been stored.
        boolean contingency = Hawk.get("Contingency", false);
        // The reply's description (entry 1 of getReturnCode) is shown whatever the code is, and
        // accepting the alert sets RESULT_OK and closes the screen.
        SoapCallTask.run(this, progressDialog,
                () -> SoapRequestMovistar.guardarFact(this, phone, Funciones.getDeviceIMEI(this), "", forms, null, idActivity, contingency, ""),
                response -> Funciones.makeAlert(this, title, XMLParser.getReturnCode(response).get(1), false)
                        .setPositiveButton(R.string.action_accept, (dialog, which) -> {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }).show());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back, so the result is left as RESULT_CANCELED.
        onBackPressed();
        return true;
    }
}
