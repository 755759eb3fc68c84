/*
 * Lets the user record a resolution and sub-resolution for the current petition through three SOAP
 * operations, each run by SoapCallTask. On creation it loads the FATC id and the resolution list
 * into the first spinner. Picking a resolution clears the second spinner and loads that
 * resolution's sub-resolutions. The save button sends both choices with an optional observation,
 * and the screen closes with RESULT_OK once the reply is accepted. The two id lists are parallel
 * to the spinner items, so spinner position n maps to ids.get(n), with position 0 as the
 * placeholder.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "Quiebres y Soporte" (viewNum 4): a resolution and sub-resolution for the FATC of the selected
 * petition, through getResolutions (operations getResolutions, getSubResolutions and
 * saveResolutionData). Its map is value -> property name; the save keys carry a 3-character
 * prefix that keeps them distinct.
 */
public class Quiebres extends AppCompatActivity {

    private Globales glob;
    private MaterialDialog progressDialog;
    /**
     * Null until the getResolutions reply contains an IdFatc entry; save refuses to send while it
     * is null.
     */
    private String idFatc;
    /**
     * Parallel to the resolution spinner's items: index 0 is an empty placeholder id, and only
     * fill writes to it.
     */
    private final ArrayList<String> resolutionIds = new ArrayList<>();
    private final ArrayList<String> subResolutionIds = new ArrayList<>();
    private Spinner resolution, subResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiebres);
        glob = (Globales) getApplicationContext();

        Toolbar toolbar = findViewById(R.id.quiebresToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        progressDialog = Funciones.createProgressDialog(this, "Cargando...");
        resolution = findViewById(R.id.sp_resolucion);
        subResolution = findViewById(R.id.sp_subresolucion);

        // Each petition value is the key and its property name is the map value, the reverse of
        // the usual layout, so two equal values would collapse into one entry.
        HashMap<String, String> petition = new HashMap<>();
        petition.put(glob.getToaNumber(), "NumPeticion");
        petition.put(glob.getIdActivity(), "IdActivity");
        // Each entry of the parsed reply is one property map. The one with IdFatc sets idFatc, the
        // one echoing NumPeticion is skipped, and any other fills the resolution spinner; a later
        // one replaces an earlier one because fill clears first.
        SoapCallTask.run(this, progressDialog, () -> SoapRequestMovistar.getResolutions(this, "getResolutions", petition), response -> {
            for (LinkedHashMap<String, String> property : XMLParser.getResolutions(response)) {
                if (property.containsKey("IdFatc")) {
                    idFatc = property.get("IdFatc");
                } else if (!property.containsKey("NumPeticion")) {
                    fill(resolution, resolutionIds, property);
                }
            }
            ((TextView) findViewById(R.id.tv_quiebre_fatc)).setText("FATC N° " + idFatc + " - Petición " + glob.getToaNumber());
        });

        resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first means a sub-resolution from an earlier resolution cannot be saved
                // with a new one, even if the request below fails.
                fill(subResolution, subResolutionIds, new LinkedHashMap<>());
                // Position 0 is the placeholder, so no sub-resolution request is sent for it.
                if (position == 0) return;
                HashMap<String, String> selected = new HashMap<>();
                selected.put(resolutionIds.get(position), "IdResolution");
                // Only the first property map of the reply is used; if the reply has none, get(0)
                // throws inside the listener and SoapCallTask shows its generic error alert.
                SoapCallTask.run(Quiebres.this, progressDialog, () -> SoapRequestMovistar.getResolutions(Quiebres.this, "getSubResolutions", selected),
                        response -> fill(subResolution, subResolutionIds, XMLParser.getResolutions(response).get(0)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.btn_guardar_quiebre).setOnClickListener(v -> save());
    }

    /** "Seleccione una opción" then the names; ids keeps the id of each position. */
    private void fill(Spinner spinner, ArrayList<String> ids, Map<String, String> idToName) {
        // Example: a map {"12" -> "A"} gives ids ["", "12"] and items ["Seleccione una opción",
        // "A"], so spinner position 1 maps to id "12". The order follows the map's iteration
        // order, which is insertion order for a LinkedHashMap.
        ids.clear();
        ids.add("");
        ids.addAll(idToName.keySet());
        ArrayList<String> names = new ArrayList<>();
        names.add("Seleccione una opción");
        names.addAll(idToName.values());
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    }

    private void save() {
        int res = resolution.getSelectedItemPosition();
        int sub = subResolution.getSelectedItemPosition();
        // Position 0 (placeholder) and -1 (a spinner with no items) both fail the <= 0 check.
        if (idFatc == null || res <= 0 || sub <= 0) {
            Funciones.makeAlert(this, "Atención", "Debe seleccionar la resolución y la subresolución", true)
                    .setPositiveButton(R.string.action_accept, null).show();
            return;
        }
        // Example: idFatc "77" becomes the key "00177", and an empty observation becomes the key
        // "005", so the observation always produces an entry.
        HashMap<String, String> data = new HashMap<>();
        data.put("001" + idFatc, "IdFatc");
        data.put("002" + glob.getToaNumber(), "NumPeticion");
        data.put("003" + resolutionIds.get(res), "IdResolution");
        data.put("004" + subResolutionIds.get(sub), "IdSubResolution");
        data.put("005" + ((EditText) findViewById(R.id.et_observacion_quiebre)).getText(), "Observacion");
        // Shows the reply's description, which is element 1 of the return code list. Only
        // accepting that alert sets RESULT_OK and finishes the screen; a non-zero code never
        // reaches this listener.
        SoapCallTask.run(this, progressDialog, () -> SoapRequestMovistar.getResolutions(this, "saveResolutionData", data),
                response -> Funciones.makeAlert(this, "Quiebres y Soporte", XMLParser.getReturnCode(response).get(1), false)
                        .setPositiveButton(R.string.action_accept, (dialog, which) -> {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }).show());
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
