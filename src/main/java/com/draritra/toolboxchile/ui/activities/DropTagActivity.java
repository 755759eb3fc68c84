/*
 * Shows and edits the DROP record of an NFC tag by filling in the callback methods of
 * NfcActivityBase. The form is prefilled either from the launch extras or, when launched with
 * fromMeu, from a FiberDataTask server query. textToView splits tag text on "|". A record with
 * fewer than 10 fields fills the form and triggers a commercial-status query; a longer one is
 * forwarded to CtoTagActivity. getText validates the form and rebuilds the pipe record. sendData
 * saves location, tag id and CTO data through SaveRegistroDROPTask. The static dropActivity
 * reference and the shared StatusTracker let this screen and the CTO screen find and finish each
 * other.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.tasks.EstadoComercialTask;
import com.draritra.toolboxchile.tasks.FiberDataTask;
import com.draritra.toolboxchile.tasks.SaveRegistroDROPTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.StatusTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropTagActivity extends NfcActivityBase {

    private static final String TAG = "DropActivity";
    private static final String METROS = "Metros";
    /**
     * Extra key whose string is copied into scanData when the screen starts.
     */
    public static final String NFC_DATA = "NFC_DATA";

    /**
     * Cleared in onDestroy only while it still points at this instance, so a newer instance's
     * reference survives the teardown of an older one.
     */
    public static Activity dropActivity;

    private Context mContext;

    private Globales globales;

    /**
     * Spinner positions taken from the extras, applied once the adapters exist; they stay 0 (the
     * placeholder) on the fromMeu path.
     */
    private int distanciaDrop, puertoDrop;
    /**
     * Items backing the port and metres spinners; index 0 is always the placeholder, so a position
     * of 0 means nothing was chosen.
     */
    private List<String> nroDrop, nroMetros;

    /**
     * Label of the chosen metres item, written by the spinner listener; checkIfOK compares it with
     * the "Metros" placeholder.
     */
    private  String metros;

    private TextView txtTitleNfc, txtCtoEC, txtPeloAsignado, txtEstadoComercial;

    private EditText etAni, etCalle, etComuna, etPiso, etDpto;
    private FloatingActionButton fab;

    private String scanData = "";
    /**
     * Bounds of the port list built in buildLista, so port positions run 1 to 9 and position 9 is
     * shown as "Fusionado".
     */
    private int desde = 1, hasta = 9;

    private Spinner spPuerto, spMetros;

    private LinearLayout form_drop, linearEstadoComercial;

    private EstadoComercialTask consultaEstado;

    /**
     * Selected spinner positions; both validators treat 0 as "not selected", and getText writes
     * them into the record as numbers.
     */
    private int miPuerto = 1, miMetros = 1;

    private String aniData = "";

    private String numOT = "";
    private String estadoComercial = "";
    private String addressCto = "";
    private String ctoOLT = "";
    private String ctoPON = "";
    /**
     * Picks which Globales values sendData uses, whether the next menu item shows, and whether
     * back returns RESULT_OK.
     */
    private Boolean fromMeu = false;

    /**
     * Process-wide singleton; this screen writes "DropActivity" and reads "CtoActivityTag" to
     * coordinate with the CTO screen.
     */
    private StatusTracker mStatusTracker = StatusTracker.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar myToolBar = (Toolbar) findViewById( R.id.nfcToolbar ) ;
        setSupportActionBar(myToolBar);
        ActionBar actionBar = getSupportActionBar() ;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        globales = (Globales) getApplicationContext();

        mContext = this;
        dropActivity = this;
        // A CTO tag screen left paused behind this one is finished, so the two screens are not
        // both kept on the back stack.
        String ctoStatus = mStatusTracker.getStatus("CtoActivityTag");
        if ( !ctoStatus.isEmpty() && ctoStatus.equals("Paused") && CtoTagActivity.ctoActivity != null)
            CtoTagActivity.ctoActivity.finish();

        Bundle extras = getIntent().getExtras();

        // Stays null when there are no extras or on the fromMeu path, so procesarTag below runs
        // only for normal launches that carry EXTRA_TAG.
        Tag tagFromIntent = null;

        nroDrop = new ArrayList<>();
        nroMetros = new ArrayList<>();

        txtTitleNfc     = (TextView) findViewById(R.id.txtTitleNfc);
        txtTitleNfc.setTextSize(20);
        txtTitleNfc.setTypeface(Typeface.DEFAULT);
        txtTitleNfc.setText("Tag DROP");

        form_drop       = (LinearLayout) findViewById(R.id.form_drop);
        form_drop.setVisibility(View.VISIBLE);

        spPuerto        = (Spinner) findViewById(R.id.spDrop);
        spMetros        = (Spinner) findViewById(R.id.spnMetros);
        txtCtoEC        = (TextView) findViewById(R.id.txtCtoEC);

        etAni           = (EditText) findViewById(R.id.etAni);
        etComuna        = (EditText) findViewById(R.id.etComuna);
        etCalle         = (EditText) findViewById(R.id.etCalle);
        etDpto          = (EditText) findViewById(R.id.etDpto);
        etPiso          = (EditText) findViewById(R.id.etPiso);
        txtPeloAsignado = (TextView) findViewById(R.id.txtPeloAsignado);
        txtEstadoComercial  = findViewById(R.id.txtEstadoComercial);
        linearEstadoComercial = findViewById(R.id.linearEstadoComercial);

        if (extras != null) {
            scanData = extras.getString(NFC_DATA,"");
            estadoComercial = extras.getString("estadoComercial","");
            aniData = extras.getString("phone_number","" );
            etAni.setText( aniData );
            fromMeu = extras.getBoolean("fromMeu", false);
            // Server lookup runs asynchronously; the CTO code, OLT, PON, fibre and street fill in
            // when its callback arrives.
            if (fromMeu) {
                getFiberData();
            } else {
                // parseInt throws on a non-numeric extra; a missing extra gives "0", which selects
                // the placeholder.
                distanciaDrop = Integer.parseInt(extras.getString("distancia_drop", "0"));
                puertoDrop = Integer.parseInt(extras.getString("puerto_drop", "0"));
                txtCtoEC.setText(extras.getString("ctoEquipmentCode", ""));
                ctoOLT = extras.getString("ctoOLT", "");
                ctoPON = extras.getString("ctoPON", "");
                addressCto = extras.getString("addressCto", "");
                etCalle.setText(extras.getString("calle", ""));
                etComuna.setText(extras.getString("comuna", ""));

                String dataPiso = extras.getString("piso", "");

                // Empty floor and apartment fields are hidden, and textToView shows them again
                // when a tag supplies a value.
                if (!dataPiso.isEmpty()) {
                    etPiso.setText(dataPiso);
                } else {
                    etPiso.setText("");
                    etPiso.setVisibility(View.GONE);
                }

                String dataDpto = extras.getString("dpto", "");

                if (!dataDpto.isEmpty()) {
                    etDpto.setText(dataDpto);
                } else {
                    etDpto.setText("");
                    etDpto.setVisibility(View.GONE);
                }

                txtPeloAsignado.setText(extras.getString("fiberAssigned", "0"));

                // When the caller has already read a tag, the commercial status for the phone
                // number is queried at once.
                Boolean isTagRead = extras.getBoolean("isTagRead", false);
                if (isTagRead)
                    consultarEstado(aniData);

                tagFromIntent = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

                // Keyboard "next" from the street jumps to the apartment field only when it is
                // visible; otherwise it goes to the commune.
                if (etDpto.getVisibility() == View.VISIBLE) {
                    etCalle.setNextFocusDownId(R.id.etDpto);
                } else {
                    etCalle.setNextFocusDownId(R.id.etComuna);
                }
            }
        }

        // Under NFC profile "1" the floating button is hidden; getFabView also stores it in the
        // fab field used by showSnack.
        if (globales.getNFCProfile().equals("1")) {
            FloatingActionButton fab = getFabView();
            fab.setVisibility(View.GONE);
        }

        // Order matters: the lists must be filled and the adapters attached before setSelection,
        // and each selection fires the listeners that set miMetros, miPuerto and metros.
        buildLista();
        setupSpinner();
        spMetros.setSelection(distanciaDrop);
        spPuerto.setSelection(puertoDrop);
        // The NFC_DATA text from the extras is discarded before the tag passed in the intent is
        // processed.
        if (tagFromIntent != null) {
            scanData = "";
            procesarTag(tagFromIntent);
        }

        // A status passed in the extras is shown here, after any consultarEstado call above
        // cleared the label; that query's callback overwrites it later.
        if (!estadoComercial.equals("")) {
            linearEstadoComercial.setVisibility(View.VISIBLE);
            txtEstadoComercial.setText("CLIENTE " + estadoComercial);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        MenuItem nextItem = menu.findItem(R.id.next_menu);
        // The "next" item exists only for the fromMeu flow, where selecting it goes back and so
        // returns RESULT_OK.
        nextItem.setVisible(fromMeu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next_menu) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private Cursor leerTag() {
        return null;
    }

    private void getFiberData() {
        // The progress dialog is dismissed at the start of the callback, whatever the status.
        final MaterialDialog pDialog = Funciones.createProgressDialog(mContext, "Consultando datos...");
        pDialog.show();
        new FiberDataTask(mContext, globales.getMeuCustomePhoneNumber(), globales.getMeuCustomerNumPet(), globales.getMeuCustomerIdActivity(), (status, data, message) -> {
            if (pDialog.isShowing()) pDialog.dismiss();
            switch (status) {
                case "OK": {
                    JSONObject objCtoData = (JSONObject) data;
                    try {
                        txtCtoEC.setText(objCtoData.getString("Equipment-Code"));
                        ctoOLT = objCtoData.getString("OLT");
                        ctoPON = String.valueOf(objCtoData.getInt("PON"));

                        String miPelo;

                        // A fibre id of "null", "" or "[]" is all shown as "0". For example "[]"
                        // becomes "0", while "4" is shown unchanged.
                        if (objCtoData.getString("Fiber-Id-Assigned").equals("null") || objCtoData.getString("Fiber-Id-Assigned").equals("") || objCtoData.getString("Fiber-Id-Assigned").equals("[]"))
                            miPelo = "0";
                        else
                            miPelo = objCtoData.getString("Fiber-Id-Assigned");

                        txtPeloAsignado.setText(miPelo);

                        String addCto = objCtoData.getString("Address-Cto");
                        // The server sends the text "null" for a missing address, which is shown
                        // as an empty street.
                        etCalle.setText((!addCto.equals("null")) ? addCto : "");
                    } catch (JSONException e) {
                        // A missing or mistyped key stops filling at that point, and the fields
                        // set before it keep their new values.
                        e.printStackTrace();
                    }
                    break;
                }
                case "NOK":
                    Funciones.makeAlert(mContext, null, message, false).setPositiveButton("Aceptar", (dialog, which) -> dialog.dismiss()).show();
                    break;

                case "-1":
                    // Retry calls getFiberData again, which opens a fresh progress dialog and
                    // repeats the same query.
                    Funciones.makeAlert(mContext, "Atención", message, false).setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                        dialog.dismiss();
                        getFiberData();
                    }).setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss()).create().show();
                    break;

                default:
                    Funciones.makeAlertPositive(mContext, "Error", message, false, false).show();
                    break;
            }
        }).execute();
    }

    public void sendData() {
        // Location is read once, when the save starts, so a retry reads it again.
        MyLocationListener gps = new MyLocationListener(this);
        double latitude = gps.getLatitude();
        double longitude = gps.getLongitude();
        String scanId = super.getNfcTagId();

        // Not cancelable, so the user cannot leave the wait before the callback dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Guardando información...");
        pDialog.show();

        // The MEU flow saves against the MEU customer's activity id and request number; otherwise
        // the TOA activity id and number are used.
        String idActivity = fromMeu ? globales.getMeuCustomerIdActivity() : globales.getIdActivity();
        String serviceNumber = fromMeu ? globales.getMeuCustomerNumPet() : globales.getToaNumber();

        SaveRegistroDROPTask registroTask = new SaveRegistroDROPTask(this, longitude, latitude, idActivity, serviceNumber, scanId, addressCto, this.txtCtoEC.getText().toString(), ctoOLT, ctoPON, (status, data, message) -> {
            if (pDialog.isShowing()) pDialog.dismiss();
            switch (status) {
                // Success only dismisses the progress dialog; the form is left as it is.
                case "0":

                    break;

                case "-1":
                    Funciones.makeAlert(mContext, "Atención", message, false).setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                        dialog.dismiss();
                        sendData();
                    }).setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss()).create().show();
                    break;

                default:
                    Funciones.makeErrorAlert(DropTagActivity.this, message, true).show();
                    break;
            }
        });
        registroTask.execute();
    }

    /**
     * Lists are cleared first, so calling this again rebuilds them instead of appending
     * duplicates.
     */
    private void buildLista(){
        nroDrop.clear();
        nroDrop.add("Seleccione");

        // With desde=1 and hasta=9 this adds "Puerto 1" to "Puerto 8" and then "Fusionado", giving
        // 10 items in which each position equals the port number.
        for (int x = desde; x<=hasta;x++) {
            if (x == 9) {
                nroDrop.add("Fusionado");
            } else {
                nroDrop.add("Puerto " + x);
            }
        }

        nroMetros.clear();
        nroMetros.add("Metros");

        // An empty setting uses the six built-in ranges. Otherwise the setting is parsed as a JSON
        // array of label strings; a parse error leaves only the labels added before it.
        if (globales.getListMetrosDrop().isEmpty()) {
            nroMetros.add("De 1 a 50 m.");
            nroMetros.add("De 51 a 100 m.");
            nroMetros.add("De 101 a 150 mts.");
            nroMetros.add("De 151 a 220 mts.");
            nroMetros.add("De 221 a 300 mts.");
            nroMetros.add("De 301 a 500 mts.");
        } else {
            try {
                JSONArray arrMetros = new JSONArray(globales.getListMetrosDrop());

                for (int i = 0; i<arrMetros.length(); i++) {
                    nroMetros.add(arrMetros.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private  void setupSpinner(){
        ArrayAdapter<String> adapterDrop = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, nroDrop);
        adapterDrop.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spPuerto.setAdapter(adapterDrop);

        spPuerto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Only the position is kept; getText writes it into the record, and textToView
                // restores it with setSelection.
                miPuerto = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        ArrayAdapter<String> adapterMetros = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, nroMetros);
        adapterMetros.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spMetros.setAdapter(adapterMetros);

        spMetros.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is kept for checkIfOK, and the position for getText and the saved
                // record.
                metros = nroMetros.get(position);
                miMetros = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected boolean checkIfOK() {

        String aniRaw = etAni.getText().toString().trim();
        String calle = etCalle.getText().toString().trim();
        if (aniRaw.isEmpty()) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
            etAni.setError("Debe agregar un número de línea");
        } else if (metros.isEmpty() || metros.contentEquals("Metros")) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
            Toast.makeText(mContext, "Debe seleccionar los metros de drop", Toast.LENGTH_SHORT).show();
            spMetros.requestFocus();
            spMetros.startAnimation(animation);
        } else if (calle.isEmpty()) {
            etCalle.setError("Ingrese la calle del abonado");
        }
        else {
            Animation animation;
            if (miPuerto != 0) {
                return true;
            } else {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
                Toast.makeText(mContext, "Debe seleccionar el número de puerto primero", Toast.LENGTH_SHORT).show();
                spPuerto.requestFocus();
                spPuerto.startAnimation(animation);
            }
        }

        return false;
    }

    @Override
    protected boolean dispach() {
        return true;
    }

    @Override
    protected void nfcRead(Intent intent) {

    }

    @Override
    protected void showSnack(String msg, boolean error, int duracion) {
        Snackbar.make(fab, msg, BaseTransientBottomBar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .setActionTextColor(Color.RED)
                .show();
    }

    @Override
    protected String getText() {
        String aniRaw = etAni.getText().toString().trim();
        String calle = etCalle.getText().toString().trim();

        if (aniRaw.isEmpty()) {
            etAni.setError("Debe agregar un número de línea");
            return null;
        } else if (miMetros == 0) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
            Toast.makeText(mContext, "Debe seleccionar los metros de drop", Toast.LENGTH_SHORT).show();
            spMetros.requestFocus();
            spMetros.startAnimation(animation);
            return null;
        } else if (calle.isEmpty()) {
            etCalle.setError("Ingrese la calle del abonado");
            return null;
        }
        else {
            Animation animation;
            if (miPuerto != 0) {
                String data;
                String miPelo = txtPeloAsignado.getText().toString().trim();
                // Nine fields keep the record below the 10-field limit at which textToView treats
                // tag text as a CTO record.
                data = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s", etAni.getText().toString().trim(), String.valueOf(miMetros), etCalle.getText().toString().trim(), etComuna.getText().toString().trim(), etPiso.getText().toString().trim(), etDpto.getText().toString().trim(), String.valueOf(miPuerto), miPelo, txtCtoEC.getText().toString().trim()+"#    ");
                if (data != null)
                    data.replace("#","");

                return data;
            } else {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
                Toast.makeText(mContext, "Debe seleccionar el número de puerto primero", Toast.LENGTH_SHORT).show();
                spPuerto.requestFocus();
                spPuerto.startAnimation(animation);
            }
        }
        return null;
    }

    @Override
    protected Button getButtonDropView() {
        return null;
    }

    @Override
    protected Activity getChildActivity() {
        return this;
    }

    @Override
    protected FloatingActionButton getFabView() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        return fab;
    }

    @Override
    protected void textToView(String message) {
        dismissDialog();

        // The raw text is kept even when it is forwarded to the CTO screen.
        scanData = message;
        String[] msgs = message.trim().split(Pattern.quote("|"));
        // Fewer than 10 fields is a DROP record. Anything longer is a CTO record, whose trailing
        // empty fields (dropped by split) are sent as empty.
        if (msgs.length < 10) {
            // Missing fields, including trailing empty ones dropped by split, are read as empty.
            if (msgs.length < 8) {
                // Pads a short record to 8 entries. For example "123|2|A" gives
                // ["123","2","A","","","","",""].
                String[] campos = Arrays.copyOf(msgs, 8);
                Arrays.fill(campos, msgs.length, 8, "");
                msgs = campos;
            }
            etAni.setText(msgs[0]);
            // Fields 1 and 6 are spinner positions. A non-numeric value selects the placeholder.
            spMetros.setSelection(aEntero(msgs[1]));
            etCalle.setText(msgs[2]);
            etComuna.setText(msgs[3]);

            if (!msgs[4].isEmpty()) {
                if (etPiso.getVisibility() == View.GONE)
                    etPiso.setVisibility(View.VISIBLE);

                etPiso.setText(msgs[4]);
            } else {
                etPiso.setText("");
                etPiso.setVisibility(View.GONE);
            }

            if (!msgs[5].isEmpty()) {
                if (etDpto.getVisibility() == View.GONE)
                    etDpto.setVisibility(View.VISIBLE);

                etDpto.setText(msgs[5]);
            } else {
                etDpto.setText("");
                etDpto.setVisibility(View.GONE);
            }

            spPuerto.setSelection(aEntero(msgs[6]));
            txtPeloAsignado.setText(msgs[7]);
            // After padding the array has 8 or 9 entries, so the CTO code is read only when a
            // ninth field exists.
            txtCtoEC.setText((msgs.length>8) ? msgs[8] : "");
            // Each DROP tag read refreshes the commercial status for the phone number it holds.
            consultarEstado(msgs[0]);
        } else {
            // Fields are passed by position, and fields 10 to 12 are optional. For example, a
            // 10-field record sends empty eq_co_code, cableCode and equipmenType. This screen then
            // finishes, so back does not return to it.
            Intent intent = new Intent(this, CtoTagActivity.class);
            intent.putExtra("cto_id", msgs[0]);
            intent.putExtra("cto_codigo", msgs[1]);
            intent.putExtra("cto_olt", msgs[2]);
            intent.putExtra("cto_pon", msgs[3]);
            intent.putExtra("cto_calle", msgs[4]);
            intent.putExtra("cto_num", msgs[5]);
            intent.putExtra("cto_qr", msgs[6]);
            intent.putExtra("cto_lat", msgs[7]);
            intent.putExtra("cto_long", msgs[8]);
            intent.putExtra("siteRegionCode", msgs[9]);
            intent.putExtra("eq_co_code", msgs.length > 10 ? msgs[10] : "");
            intent.putExtra("cableCode", msgs.length > 11 ? msgs[11] : "");
            intent.putExtra("equipmenType", msgs.length > 12 ? msgs[12] : "");

            startActivity(intent);
            finish();
        }
    }

    public void consultarEstado(String ani) {
        // The progress dialog is dismissed in the callback for any status.
        final MaterialDialog pDialog = Funciones.createProgressDialog(mContext, "Consultando estado comercial...");
        pDialog.show();

        consultaEstado = new EstadoComercialTask(mContext, ani, (status, data, message) -> {
            if (pDialog.isShowing()) pDialog.dismiss();
            switch (status) {
                case "OK":
                    linearEstadoComercial.setVisibility(View.VISIBLE);
                    txtEstadoComercial.setText("CLIENTE " + message);
                    break;

                case "NOK":
                    // A "NOK" answer hides the status row and shows the server's message instead.
                    linearEstadoComercial.setVisibility(View.GONE);
                    Funciones.makeResultAlert(mContext, message, false).show();
                    break;

                case "-1":
                    // Retry repeats the query with the same phone number.
                    Funciones.makeAlert(mContext, "Atención", message, false).setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                        dialog.dismiss();
                        consultarEstado(ani);
                    }).setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss()).create().show();
                    break;
            }
        });
        consultaEstado.execute();

        // Runs right after the task starts, so the previous status is blank until the callback
        // sets the new one.
        txtEstadoComercial.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored under "DropActivity", the key name used for this screen in the shared tracker.
        mStatusTracker.setStatus("DropActivity", "Paused");
    }

    /**
     * Trims and parses a field, returning 0 (the placeholder position) for text that is not a
     * number. For example " 3 " gives 3 and "x" gives 0.
     */
    private static int aEntero(String valor) {
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() empties the whole shared tracker, not only this screen's entry.
        mStatusTracker.clear();
        if (dropActivity == this)
            dropActivity = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up uses the back path, so the fromMeu result is set here too.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // In the MEU flow the caller always gets RESULT_OK with an empty intent, whether or not
        // anything was saved.
        if (fromMeu) setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
