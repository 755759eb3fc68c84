/*
 * Shows the state of one optical terminal box (CTO) and lets the user move the client to another
 * fibre ("pelo"). onCreate calls getFiberData, which fills the header fields and the per-fibre
 * status list and records whether available fibres may be requested. The button calls
 * getPelosDisponibles, which turns the reply into TerminalResource items through
 * getArrayPelosDisponibles and hands them to dibujarPelos, passing this activity as the
 * PeloCallback. cambioPelo opens the change dialog, and handleCambioPeloClick runs CambiarPeloTask
 * and reports through the listener held by pelosData. The fields ctoEquipmentCode, fiberAssigned
 * and isFiberAssigned are shared by every callback and are read when DropTagActivity is opened.
 */
package com.draritra.toolboxchile.ui.cambio_pelo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ListAdapterFiberData;
import com.draritra.toolboxchile.adapter.ListAdapterPelosDisponibles;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Pelo;
import com.draritra.toolboxchile.objects.PelosData;
import com.draritra.toolboxchile.objects.TerminalResource;
import com.draritra.toolboxchile.tasks.CambiarPeloTask;
import com.draritra.toolboxchile.tasks.FiberDataTask;
import com.draritra.toolboxchile.tasks.PelosDisponiblesTask;
import com.draritra.toolboxchile.ui.activities.DropTagActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CambioPeloActivity extends AppCompatActivity implements PeloCallback {

    /**
     * The activity itself, set in onCreate. Every task, dialog and toast here uses it, so it must
     * not be used before onCreate runs.
     */
    private Context mContext;
    /**
     * The application object, cast in onCreate. It supplies the phone, TOA number and activity id
     * that every task sends.
     */
    Globales glob;
    //**************************************************************************//
    private ListAdapterFiberData listAdapterFiberData;   // "Fiber Data" adapter.
    /**
     * Rebuilt on each dibujarPelos call. Its result listener calls notifyDataSetChanged on this
     * field, so the field must hold the adapter that is on screen.
     */
    private ListAdapterPelosDisponibles adapterPelosDisponibles;
    /**
     * The header views are written by both getFiberData and updateFiberDataView. An empty or "[]"
     * code or type is shown as "Sin datos".
     */
    private TextView txtTipoNodo;
    private TextView txtCodigoCTO;
    private TextView txtDireccionCTO;
    private TextView txtPeloAsignado;
    /**
     * Gets a new ListAdapterFiberData on each dibujarFiberData call. That only happens when
     * Fiber-Status has entries, so an empty array leaves the previous list on screen.
     */
    private RecyclerView listViewFiberData;
    private RecyclerView listViewPelos;    // Lista de pelos disponibles.
    /**
     * Opens DropTagActivity with the client data and the current CTO values.
     */
    private LinearLayout btnCTO;
    private Button btnPelosDisponibles;
    /**
     * Made visible only when a CTO response is parsed up to the PON field in getFiberData.
     */
    private LinearLayout layoutPeloDisponible;
    /**
     * Replaced by each successful available-fibres reply and cleared after a successful change.
     */
    private ArrayList<TerminalResource> pelosArray;
    /**
     * Rebuilt as a new list for each CTO response that has a non-empty Fiber-Status array.
     */
    private ArrayList<Pelo> listPelos;
    /**
     * Stays false until a change succeeds. After that, FiberDataTask responses no longer overwrite
     * fiberAssigned, so the fibre chosen here wins over the value the service reports.
     */
    private boolean isFiberAssigned = false;
    /**
     * The client fields come from the Intent extras, default to "", and are forwarded to
     * DropTagActivity unchanged.
     */
    private String comunaCliente = "";
    private String calleCliente = "";
    private String pisoCliente = "";
    private String dptoCliente = "";
    private String estadoComercial = "";
    /**
     * Remains null until a CTO response is parsed. Only the value "NOK" blocks the
     * available-fibres request, so null lets the request through.
     */
    private String ResourceInfo;
    /**
     * The text shown in the toast when ResourceInfo is "NOK".
     */
    private String MsgResourceInfo;
    /**
     * These CTO values start empty and are filled by getFiberData. A click on btnCTO before the
     * reply arrives forwards the empty strings.
     */
    private String ctoEquipmentCode = "";
    private String ctoOLT = "";
    /**
     * Holds the PON number as a string, for example 3 becomes "3".
     */
    private String ctoPON = "";
    private String addressCto = "";
    /**
     * For example, a "Fiber-Id-Assigned" of "[]" becomes "0", and "12" stays "12".
     */
    private String fiberAssigned = ""; // Si nunca se ha asignado pelo para la actividad, usar "0".
    private String codeCNL = "";
    private String provCode = "";
    /**
     * A single dialog is reused by every task. It must exist before showProgressDialog is called.
     */
    private MaterialDialog progressDialog;

    //**************************************************************************//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caja_terminal_optica);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cto);
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mContext = this;

        // Requires the application class to be Globales; any other class throws
        // ClassCastException.
        glob = (Globales) getApplicationContext();
        // Created before getFiberData runs, because getFiberData calls showProgressDialog right
        // away.
        progressDialog = Funciones.createProgressDialog(this, "");

        // Se capturan los datos pasados en el Intent que llama a esta Activity.
        Bundle extras = getIntent().getExtras();

        // Views de la vista principal, e Item de "Pelos disponibles".
        listViewPelos = (RecyclerView) findViewById(R.id.list_pelos_disponibles);
        listViewFiberData = (RecyclerView) findViewById(R.id.lvPelos);
        txtTipoNodo = (TextView) findViewById(R.id.txtTipoNodo);
        txtDireccionCTO = (TextView) findViewById(R.id.txtDireccionCTO);
        txtCodigoCTO = (TextView) findViewById(R.id.txtCodigoCTO);
        layoutPeloDisponible = (LinearLayout) findViewById(R.id.layoutPeloDisponible);
        txtPeloAsignado = (TextView) findViewById(R.id.txtPeloAsignado);
        // The views are found before getFiberData is started, since its callback writes to them.
        btnCTO = (LinearLayout) findViewById(R.id.btn_cto);
        btnPelosDisponibles = (Button) findViewById(R.id.btn_pelos_disponibles);

        // Si hay datos pasados por el Intent que llama esta Activity se cargan en las variables.
        if (extras != null) {
            // Each key falls back to "", so a missing extra never leaves a null in these fields.
            estadoComercial = extras.getString("estadoComercial", "");
            comunaCliente = extras.getString("comuna", "");
            calleCliente = extras.getString("calle", "");
            pisoCliente = extras.getString("piso", "");
            dptoCliente = extras.getString("dpto", "");
        }

// SE INVOCA SOLO AL INGRESAR A ESTA PANTALLA *************************************************

        // Se consulta el estado actual de la CTO y sus pelos.
        // *NOTA: En esta respuesta viene si estan disponibles o no los pelos de la CTO ("ResourceInfo").
        getFiberData();

// ********************************************************************************************

        btnCTO.setOnClickListener(view -> startActivity(new Intent(mContext, DropTagActivity.class)
                .putExtra("phone_number", glob.getPhone())
                .putExtra("ot_number", glob.getToaNumber())
                .putExtra("comuna", comunaCliente)
                .putExtra("calle", calleCliente)
                .putExtra("piso", pisoCliente)
                .putExtra("dpto", dptoCliente)
                .putExtra("estadoComercial", estadoComercial)
                .putExtra("ctoEquipmentCode", ctoEquipmentCode)
                .putExtra("ctoOLT", ctoOLT)
                .putExtra("ctoPON", ctoPON)
                .putExtra("addressCto", addressCto)
                .putExtra("fiberAssigned", fiberAssigned)));

        // "Pelos disponibles" button.
        btnPelosDisponibles.setOnClickListener(view -> {
            // The literal is written first, so a null ResourceInfo (no CTO reply yet, or a failed
            // one) does not throw and takes the else branch.
            if ("NOK".equals(ResourceInfo)) {
                Toast.makeText(mContext, MsgResourceInfo, Toast.LENGTH_LONG).show();
            } else {
                // Invocar servicio de "Pelos disponibles".
                getPelosDisponibles();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user waits until the task callback dismisses it.
     */
    public void showProgressDialog(String msg) {
        progressDialog.setContent(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    /**
     * Does nothing when the dialog is already hidden, so callbacks may call it without checking.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Consumir servicio de "Pelos disponibles"
     * y se llama al metodo que dibuja la lista de "Pelos disponibles".
     */
    private void getPelosDisponibles() {
        // Every branch of the callback below dismisses this spinner first.
        showProgressDialog("Consultando pelos disponibles...");

        new PelosDisponiblesTask(
                mContext,
                glob.getToaNumber(),
                glob.getPhone(),
                new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String responseStatus, Object serviceResponse, String exceptionMsg) {
                        // These start as "" so the compiler sees them assigned. They are only used
                        // when all five reads succeed.
                        String machine_number, ospCircuitId, cityCode, centralCode, resourceOrder;
                        machine_number = ospCircuitId = cityCode = centralCode = resourceOrder = "";
                        JSONObject jsonObject;
                        JSONArray jsonArray = null;    // "Related-Terminal-Resources"
                        // The spinner is dismissed before the switch, so no branch leaves it
                        // showing. The retry branch shows a new one by calling this method again.
                        dismissProgressDialog();
                        // responseStatus must not be null, because a switch on a null String
                        // throws NullPointerException. "OK" draws the list, "NOK" shows the
                        // service message, "-1" offers a retry, and anything else shows a plain
                        // error.
                        switch (responseStatus) {
                            case "OK":
                                JSONObject jObject = (JSONObject) serviceResponse;
                                try {
                                    // If Machine-Data, the array or any machine field is
                                    // missing, an alert is shown and nothing is drawn.
                                    jsonObject = jObject.getJSONObject("Machine-Data");
                                    jsonArray = jObject.getJSONArray("Related-Terminal-Resources");
                                    machine_number = jsonObject.getString("number");
                                    ospCircuitId = jsonObject.getString("ospCircuitID");
                                    cityCode = jsonObject.getString("cityCode");
                                    centralCode = jsonObject.getString("centralCode");
                                    resourceOrder = jsonObject.getString("resourceOrder");
                                } catch (JSONException e) {
                                    // Se informa el error al usuario.
                                    e.printStackTrace();
                                    Funciones.makeAlertPositive(mContext, "Error", "No se pudo procesar la respuesta de pelos disponibles.", false, false)
                                            .show();
                                    // Leaves the switch without drawing, so any list already shown
                                    // stays as it was.
                                    break;
                                }
                                // Get data and return ArrayList of TerminalResource.
                                pelosArray = getArrayPelosDisponibles(jsonArray);
                                // Se llama al metodo que dibuja la lista de "Pelos disponibles".
                                // Se crea un objeto PelosData con todos los datos.
                                PelosData pelosData = new PelosData(machine_number,
                                                                    ospCircuitId,
                                                                    cityCode,
                                                                    centralCode,
                                                                    resourceOrder);
                                // Draws the list; its items call cambioPelo on this activity.
                                dibujarPelos(pelosData);
                                break;
                            case "NOK":
                                // Shows the service's own message, untitled, with a single button.
                                Funciones.makeAlert(mContext, null, exceptionMsg, false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                            // A retry calls getPelosDisponibles again, which shows the spinner and
                            // repeats the whole request.
                            case "-1":
                                Funciones.makeAlert(mContext, "Atención", exceptionMsg, false)
                                        .setPositiveButton(mContext.getString(R.string.action_retry), (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            getPelosDisponibles();
                                        })
                                        .setNegativeButton(mContext.getString(R.string.action_close), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).create().show();
                                break;
                            default:
                                Funciones.makeAlertPositive(mContext, "Error", exceptionMsg, false, false)
                                        .show();
                                break;
                        }
                    }
                }).execute();
    }

    /**
     * Consulta los datos de la CTO
     * y se llama al metodo que dibuja la lista de fibras Fiber Data.
     * En este servicio se sabe si el caso esta disponible o no.
     */
    private void getFiberData() {
        // The callback below dismisses this spinner before it branches on the status.
        showProgressDialog("Consultando CTO...");
        // Sends the phone, TOA number and activity id. The same request is repeated by
        // updateFiberDataView after a change.
        new FiberDataTask(
                mContext,
                glob.getPhone(),
                glob.getToaNumber(),
                glob.getIdActivity(),
                (responseStatus, serviceResponse, exceptionMsg) -> {
                    dismissProgressDialog();
                    switch (responseStatus) {
                        case "OK":
                            JSONObject jObject = (JSONObject) serviceResponse;
                            try {
                                // Read first. If the key is missing, getString throws, no other
                                // field is updated and the error alert is shown.
                                ResourceInfo = jObject.getString("ResourceInfo");
                                MsgResourceInfo = jObject.getString("MsgResourceInfo");
                                // Only greys the button. The click is still blocked by the
                                // ResourceInfo check in the click listener.
                                if (ResourceInfo.equals("NOK")) {
                                    btnPelosDisponibles.setBackgroundColor(Color.LTGRAY);
                                }
                                ctoEquipmentCode = jObject.getString("Equipment-Code");
                                // For example, "" or "[]" shows "Sin datos", while "ABC01" shows
                                // as is.
                                txtCodigoCTO.setText((ctoEquipmentCode.equals("") || ctoEquipmentCode.equals("[]")) ? "Sin datos" : ctoEquipmentCode);
                                String tipoNodo = jObject.getString("Equipment-Type");
                                txtTipoNodo.setText((tipoNodo.equals("") || tipoNodo.equals("[]")) ? "Sin datos" : tipoNodo);

                                ctoOLT = jObject.getString("OLT");
                                // PON must be readable as an int. Otherwise a JSONException skips
                                // the rest and layoutPeloDisponible stays hidden.
                                ctoPON = String.valueOf(jObject.getInt("PON"));
                                layoutPeloDisponible.setVisibility(View.VISIBLE);
                                // For example, if a change already set fiberAssigned to "7", a
                                // response saying "3" is ignored.
                                if (!isFiberAssigned) {    // Aun no se ha asignado un pelo desde esta pantalla.
                                    fiberAssigned = jObject.getString("Fiber-Id-Assigned").equals("null")    ||
                                                    jObject.getString("Fiber-Id-Assigned").equals("")        ||
                                                    jObject.getString("Fiber-Id-Assigned").equals("[]") ? "0" : jObject.getString("Fiber-Id-Assigned");
                                }
                                txtPeloAsignado.setText(fiberAssigned);
                                addressCto = jObject.getString("Address-Cto");
                                // The address check treats "null" and "" as empty, while the code
                                // and type checks use "" and "[]".
                                txtDireccionCTO.setText((addressCto.equals("null") || addressCto.equals("")) ? "Sin datos" : addressCto);
                                JSONArray jsonArray = jObject.getJSONArray("Fiber-Status");
                                // An empty array keeps the current listPelos and fibre-status
                                // list.
                                if (jsonArray.length() > 0) {
                                    listPelos = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each entry must look like {"Property": {"Name": 4,
                                        // "Value": "..."}}. A non-integer Name throws and ends
                                        // parsing with the error alert.
                                        JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("Property");
                                        Pelo pelo = new Pelo(jsonObject.getInt("Name"),
                                                jsonObject.getString("Value"));
                                        listPelos.add(pelo);
                                    }
                                    dibujarFiberData(listPelos);
                                }
                            } catch (JSONException e) {
                                // A parse failure part way through keeps the fields already
                                // written and shows a generic alert.
                                e.printStackTrace();
                                Funciones.makeAlertPositive(mContext, "Error", "No se pudo procesar la respuesta de la CTO.", false, false)
                                        .show();
                            }
                            break;
                        case "NOK":
                            Funciones.makeAlert(mContext, null, exceptionMsg, false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                        // A retry repeats the whole CTO request, including the ResourceInfo check.
                        case "-1":
                            Funciones.makeAlert(mContext, "Atención", exceptionMsg, false)
                                    .setPositiveButton(getString(R.string.action_retry), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        getFiberData();
                                    })
                                    .setNegativeButton(getString(R.string.action_close), (dialog, which) -> {
                                        dialog.dismiss();
                                    }).create().show();
                            break;
                        default:
                            Funciones.makeAlertPositive(mContext, "Error", exceptionMsg, false, false)
                                    .show();
                            break;
                    }
                }).execute();
    }

    /**
     * Muestra el dialogo de cambio de pelo e invoca la tarea que lo realiza.
     * Responde con el resultado de cada tarea realizada dentro del servicio.
     * @param pelosData
     */
    @Override
    public void cambioPelo(PelosData pelosData) {
        // Marks the service response as not yet received before the dialog opens.
        // handleCambioPeloClick sets it through adapterCallback once CambiarPeloTask answers.
        pelosData.setResponseService(false);

        // A new dialog is built on each call, so no selection or text carries over from an earlier
        // attempt.
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_cambio_pelo);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Stretches the dialog to the full window width; its height follows the content.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle_cdcp);
        Spinner spinnerTipo = (Spinner) dialog.findViewById(R.id.tipo_defecto_cdcp);
        EditText etDetalle = (EditText) dialog.findViewById(R.id.et_detalle_cdcp);
        TextView txtCerrar = (TextView) dialog.findViewById(R.id.btn_cerrar_cscp);
        TextView btnAceptar = (TextView) dialog.findViewById(R.id.btn_aceptar_cscp);
        TextView btnAceptarClose = (TextView) dialog.findViewById(R.id.btn_aceptar_close);
        LinearLayout layoutProgress = (LinearLayout) dialog.findViewById(R.id.progress_cdcp);
        LinearLayout layoutCausa = (LinearLayout) dialog.findViewById(R.id.linear_causa_cdcp);
        TextView txtResultado = (TextView) dialog.findViewById(R.id.resultado_cdcp);

        // Uses fiberAssigned as it is now, for example "Cambiando el pelo 0 al pelo 7 del
        // equipment code: X".
        txtTitle.setText("Cambiando el pelo " + fiberAssigned + " al pelo " + pelosData.getPelo() + " del equipment code: " + pelosData.getEquipmentCode());
        txtCerrar.setOnClickListener((View v) -> {
            dialog.dismiss();
        });

        // A one-slot array lets the spinner listener write the defect code and the accept listener
        // read it, because a captured local cannot be reassigned.
        final String[] defectType = {""};
        spinnerTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The first spinner entry hides the accept button, so nothing can be sent from it.
                if (pos == 0) {
                    btnAceptar.setVisibility(View.GONE);
                    etDetalle.setVisibility(View.GONE);
                }
                // The second entry sends code "3" with no detail. The third sends code "2" and
                // shows the detail field, which handleCambioPeloClick then requires.
                if (pos == 1) {
                    etDetalle.setVisibility(View.GONE);
                    btnAceptar.setVisibility(View.VISIBLE);
                    defectType[0] = "3";
                } else if (pos == 2) {
                    etDetalle.setVisibility(View.VISIBLE);
                    btnAceptar.setVisibility(View.VISIBLE);
                    defectType[0] = "2";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                etDetalle.setVisibility(View.GONE);
                defectType[0] = "3";
            }
        });

        // The listener receives every view it must toggle, plus pelosData and the shared
        // defectType slot.
        btnAceptar.setOnClickListener(new CambioPeloActivityClickListener(this, etDetalle, defectType, txtTitle, layoutCausa,
                txtCerrar, btnAceptar, layoutProgress, pelosData, txtResultado, btnAceptarClose));

        // This close button stays hidden until the task answers, when handleCambioPeloClick shows
        // it.
        btnAceptarClose.setOnClickListener((View v) -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Accept of the fibre change dialog (CambioPeloActivityClickListener): checks the detail and runs
     * CambiarPeloTask with the chosen defect type.
     */
    void handleCambioPeloClick(EditText etDetalle, String[] defectType, TextView txtTitle, LinearLayout layoutCausa,
                               TextView txtCerrar, TextView btnAceptar, LinearLayout layoutProgress, PelosData pelosData,
                               TextView txtResultado, TextView btnAceptarClose, View v) {
        // Si el campo editText no es visible se manda vacio.
        String detalle = (etDetalle.getVisibility() == View.VISIBLE) ? etDetalle.getText().toString() : "";
        // Read when the button is clicked. It stays "" if the spinner never reported a selection.
        String defecto = defectType[0];

        // The keyboard is hidden before validating, so the shake and error are visible.
        Funciones.hideKeyboardFrom(mContext, v);
        // The check uses trimmed text, but detalle is sent untrimmed. For example, "  " fails the
        // check, while " a " is sent with its spaces.
        String txtCampo = etDetalle.getText().toString().trim();
        Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.temblor);

        // Detail is required only when the field is visible, which is the third spinner entry.
        if (txtCampo.isEmpty() && etDetalle.getVisibility() == View.VISIBLE) {
            etDetalle.requestFocus();
            etDetalle.setError("Ingrese detalle");
            etDetalle.startAnimation(shake);
        } else {
            // Hiding the title, cause, detail and buttons while the task runs keeps the change
            // from being submitted twice.
            txtTitle.setVisibility(View.GONE);
            layoutCausa.setVisibility(View.GONE);
            etDetalle.setVisibility(View.GONE);
            txtCerrar.setVisibility(View.GONE);
            btnAceptar.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);

            // Arguments in order: defect code, detail, an empty string, then type, equipment code,
            // logical cable code and function from pelosData, the target fibre as a string, the
            // TOA number and the activity id.
            new CambiarPeloTask(
                    mContext,
                    pelosData,
                    defecto,
                    detalle,
                    "",
                    pelosData.getType(),
                    pelosData.getEquipmentCode(),
                    pelosData.getLogicalCableCode(),
                    pelosData.getFunction(),
                    String.valueOf(pelosData.getPelo()),
                    glob.getToaNumber(),
                    glob.getIdActivity(),
                    (responseStatus, serviceResponse, exceptionMsg) -> {
                        // Runs for every status. It marks the response as received, hides the
                        // progress view and shows the result and close button.
                        pelosData.adapterCallback.setResponseService(true);
                        layoutProgress.setVisibility(View.GONE);
                        layoutCausa.setVisibility(View.VISIBLE);
                        txtResultado.setVisibility(View.VISIBLE);
                        btnAceptarClose.setVisibility(View.VISIBLE);
                        switch (responseStatus) {
                            // On success the message is shown as the result, and the listener gets
                            // the target fibre number as its third argument, which the
                            // dibujarPelos listener stores as the new fiberAssigned.
                            case "OK":
                                layoutCausa.setVisibility(View.GONE);
                                txtResultado.setText(exceptionMsg);
                                pelosData.adapterCallback.setResult(true);
                                pelosData.onTaskFinishedListener.onFinish("OK", null, String.valueOf(pelosData.getPelo()));
                                break;
                            case "NOK":
                                // The service message is prefixed with "Error: " and passed on
                                // unchanged with its status.
                                txtResultado.setText("Error: " + exceptionMsg);
                                pelosData.onTaskFinishedListener.onFinish(responseStatus, null, exceptionMsg);
                                break;
                            // Any other status, "-1" included, is shown as is and reported to the
                            // listener as "NOK".
                            default:
                                txtResultado.setText(exceptionMsg);
                                pelosData.onTaskFinishedListener.onFinish("NOK", null, exceptionMsg);
                                break;
                        }
                    }).execute();
        }
    }

    /**
     * Convierte la respuesta de "Pelos disponibles" en objetos TerminalResource.
     * @param pelosDisponibles
     * @return list of TerminalResource type.
     */
    private ArrayList<TerminalResource> getArrayPelosDisponibles(JSONArray pelosDisponibles) {
        // A list is returned even on failure, so callers never get null.
        ArrayList<TerminalResource> pelosDisponiblesList = new ArrayList<>();
        Gson gson = new Gson();
        TerminalResource terminalResource;

        try {
            // Each element must hold a "terminalResource" object, which Gson maps onto
            // TerminalResource by field name.
            for (int i = 0; i < pelosDisponibles.length(); i++) {
                // String.valueOf gives the object's JSON text, which Gson then parses.
                terminalResource = gson.fromJson(String.valueOf(pelosDisponibles.getJSONObject(i)
                        .getJSONObject("terminalResource")), TerminalResource.class);
                pelosDisponiblesList.add(terminalResource);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pelosDisponiblesList;
    }

    /**
     * Metodo para dibujar la lista de "Pelos disponibles".
     */
    private void dibujarPelos(final PelosData pelosData) {
        // Los parametros que recibe el Adapter son: Context, layout, pelos disponibles, datos del equipo, pelo asignado, callback de cambio de pelo y listener del resultado.
        adapterPelosDisponibles = new ListAdapterPelosDisponibles(
                mContext,
                R.layout.item_pelos_disponibles,
                pelosArray,
                pelosData,
                fiberAssigned,
                this,
                new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String responseStatus, Object serviceResponse, String newFiberAssigned) {
                        // Only "OK" and "-1" are handled here. Other statuses need nothing more,
                        // because the dialog already shows the message.
                        switch (responseStatus) {
                            case "OK":
                                // Starts a CTO refresh. isFiberAssigned is set just after, so
                                // later FiberDataTask responses keep newFiberAssigned instead of
                                // the service value.
                                updateFiberDataView();
                                isFiberAssigned = true;
                                fiberAssigned = newFiberAssigned;
                                txtPeloAsignado.setText(fiberAssigned);
                                // Empties the available list after a change. The button must be
                                // pressed again to fetch a fresh list.
                                pelosArray.clear();
                                adapterPelosDisponibles.notifyDataSetChanged();
                                break;
                            // A retry rebuilds the adapter with the same pelosData and the current
                            // pelosArray.
                            case "-1":
                                Funciones.makeAlert(mContext, "Atención", newFiberAssigned, false)
                                        .setPositiveButton(getString(R.string.action_retry), (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                            dibujarPelos(pelosData);
                                        })
                                        .setNegativeButton(getString(R.string.action_close), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).create().show();
                                break;
                        }
                    }
                }
        );
        // Fixed size and disabled nested scrolling are set each time, before the new adapter is
        // attached.
        listViewPelos.setHasFixedSize(true);
        listViewPelos.setNestedScrollingEnabled(false);
        listViewPelos.setLayoutManager(new LinearLayoutManager(this));
        listViewPelos.setAdapter(adapterPelosDisponibles);
    }

    /**
     * Actualiza la vista "Fiber Data"
     * con la nueva informacion obtenida al invocar la Task de Fiber Data.
     */
    private void updateFiberDataView() {
        // Reads the same global values that getFiberData sends.
        String toaNumber = glob.getToaNumber();
        String phoneNumber = glob.getPhone();
        String idActivity = glob.getIdActivity();
        // The callback below dismisses this spinner first.
        showProgressDialog("Actualizando datos de CTO...");

        // Repeats the CTO request. Unlike getFiberData, it does not update ResourceInfo,
        // MsgResourceInfo, OLT or PON, and it does not change layoutPeloDisponible.
        new FiberDataTask(
                mContext,
                phoneNumber,
                toaNumber,
                idActivity,
                new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String responseStatus, Object serviceResponse, String exceptionMsg) {
                        dismissProgressDialog();
                        switch (responseStatus) {
                            case "OK":
                                JSONObject jObject = (JSONObject) serviceResponse;
                                try {
                                    ctoEquipmentCode = jObject.getString("Equipment-Code");
                                    txtCodigoCTO.setText((ctoEquipmentCode.equals("") || ctoEquipmentCode.equals("[]")) ? "Sin datos" : ctoEquipmentCode);
                                    String tipoNodo = jObject.getString("Equipment-Type");
                                    txtTipoNodo.setText((tipoNodo.equals("") || tipoNodo.equals("[]")) ? "Sin datos" : tipoNodo);
                                    // After a successful change this block is skipped, so the
                                    // label keeps the chosen fibre.
                                    if (!isFiberAssigned) {    // Aun no se ha asignado un pelo desde esta pantalla.
                                        fiberAssigned = jObject.getString("Fiber-Id-Assigned").equals("null") || jObject.getString("Fiber-Id-Assigned").equals("") || jObject.getString("Fiber-Id-Assigned").equals("[]") ? "0" : jObject.getString("Fiber-Id-Assigned");
                                    }
                                    txtPeloAsignado.setText(fiberAssigned);
                                    String direccion = jObject.getString("Address-Cto");
                                    // Shows "Sin datos" for "" or "null", the same way
                                    // getFiberData does.
                                    txtDireccionCTO.setText((direccion.equals("") || direccion.equals("null")) ? "Sin datos" : direccion);

                                    // An empty Fiber-Status array leaves the current status list
                                    // on screen.
                                    JSONArray jsonArray = jObject.getJSONArray("Fiber-Status");
                                    if (jsonArray.length() > 0) {
                                        listPelos = new ArrayList<>();

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i).getJSONObject("Property");
                                            Pelo pelo = new Pelo(jsonObject.getInt("Name"),
                                                    jsonObject.getString("Value"));
                                            listPelos.add(pelo);
                                        }
                                        dibujarFiberData(listPelos);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A parse error keeps whatever was already updated and shows a
                                    // generic alert.
                                    Funciones.makeAlertPositive(mContext, "Error", "No se pudo actualizar los datos de la CTO.", false, false)
                                            .show();
                                }
                                break;
                            case "NOK":
                                Funciones.makeAlert(mContext, null, exceptionMsg,false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                            // A retry calls updateFiberDataView again, with a new spinner.
                            case "-1":
                                Funciones.makeAlert(mContext, "Atención", exceptionMsg, false)
                                        .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                            dialog.dismiss();
                                            updateFiberDataView();
                                        })
                                        .setNegativeButton(getString(R.string.action_close), (dialog, which) -> {
                                            dialog.dismiss();
                                        }).create().show();
                                break;
                            default:
                                Funciones.makeAlertPositive(mContext, "Error", exceptionMsg, false, false)
                                        .show();
                                break;
                        }
                    }
                }).execute();
    }

    /**
     * Metodo para dibujar la lista de fibras Fiber Data.
     */
    private void dibujarFiberData(ArrayList<Pelo> pelos) {
        // Los parametros que recibe el Adapter son: Context, layout y la lista de pelos.
        listAdapterFiberData = new ListAdapterFiberData(
                mContext,
                R.layout.item_pelo_disponible,
                pelos);
        // A new adapter replaces the old one each time, so the list always shows the latest
        // response.
        listViewFiberData.setHasFixedSize(true);
        listViewFiberData.setNestedScrollingEnabled(false);
        listViewFiberData.setLayoutManager(new LinearLayoutManager(this));
        listViewFiberData.setAdapter(listAdapterFiberData);
    }

    /**
     * The toolbar's up arrow does the same as back, and returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * Only delegates to the default back handling, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
