/*
 * Backs the pelo change screen in three parts. getFiberData loads the CTO's current data into
 * LiveData fields and a fiber-status list. getPelosDisponibles loads the available terminal
 * resources into a second list, and cambioPelo opens the dialog that submits a change. Customer
 * phone, order number and activity id come from the Meu-prefixed Globales getters or the plain
 * ones; fromLiv makes that choice, except in getPelosDisponibles, where the fromMeu argument does.
 * Every request reuses one progress dialog, which its result listener dismisses first.
 */
package com.draritra.toolboxchile.ui.cambio_pelo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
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
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CambioPeloViewModel extends ViewModel implements PeloCallback{


    /**
     * Kept as a field so the listener passed into its own constructor can call
     * notifyDataSetChanged on it after a successful change.
     */
    private ListAdapterPelosDisponibles adapterPelosDisponibles;
    /**
     * isFiberAssigned becomes true after a successful change, and from then on fiber-data
     * responses no longer overwrite fiberAssigned. fromLiv selects the Meu-prefixed Globales
     * getters.
     */
    private boolean isFiberAssigned = false, fromLiv = false;
    private  Activity activity;
    private Context mContext;
    /**
     * Application object cast to Globales; construction throws ClassCastException if the
     * application is of another type.
     */
    private  Globales glob;
    /**
     * A single dialog shared by all requests; showProgressDialog only swaps its text before
     * showing it.
     */
    private  MaterialDialog  progressDialog;
    /**
     * Rebuilt on each OK fiber response whose Fiber-Status array has at least one entry.
     */
    private ArrayList<Pelo> listPelos;
    /**
     * Replaced on each OK available-pelos response and cleared after a successful change.
     */
    private ArrayList<TerminalResource> pelosArray;

    /**
     * fromLiv is unboxed into the primitive field, so passing null throws NullPointerException.
     */
    CambioPeloViewModel(Activity activity, Context context, Boolean fromLiv){
        this.activity = activity;
        this.mContext = context;
        this.glob = ((Globales) context.getApplicationContext());
        this.progressDialog = Funciones.createProgressDialog(context, "");
        this.fromLiv = fromLiv;
    }

    /**
     * Every field starts as an empty string, so observers see a non-null value before the first
     * response.
     */
    MutableLiveData<String> codigoCto = new MutableLiveData<>("");
    MutableLiveData<String> tipoNodo = new MutableLiveData<>("");
    MutableLiveData<String> fiberAssigned = new MutableLiveData<>("");
    MutableLiveData<String> addressCto = new MutableLiveData<>("");
    MutableLiveData<String> resourceInfo = new MutableLiveData<>("");
    MutableLiveData<String> msgResourceInfo = new MutableLiveData<>("");

    LiveData<String> getCodigoCto(){
        return codigoCto;
    }
    LiveData<String> getTipoNodo(){
        return tipoNodo;
    }
    LiveData<String> getFiberAssigned(){
        return fiberAssigned;
    }
    LiveData<String> getAddressCto(){
        return addressCto;
    }
    LiveData<String> getResourceInfo(){
        return resourceInfo;
    }
    LiveData<String> getMsgResourceInfo(){
        return msgResourceInfo;
    }

    /**
     * isNewData only changes the progress wording: true gives "Actualizando datos de CTO..." and
     * false gives "Consultando CTO...".
     */
    public void getFiberData(LinearLayout layoutFiber, RecyclerView listViewFiberData, Boolean isNewData) {
        String text = "Consultando";
        if (isNewData){
            text = "Actualizando datos de";
        } else {text = "Consultando";}
        text = text + " CTO...";
        showProgressDialog(text);

        // When fromLiv is set, phone, order number and activity id come from the Meu getters;
        // otherwise they come from the ordinary ones.
        FiberDataTask fiberDataTask = new FiberDataTask(mContext,
                                                        fromLiv ? glob.getMeuCustomePhoneNumber() : glob.getPhone(),
                                                        fromLiv ? glob.getMeuCustomerNumPet() : glob.getToaNumber(),
                                                        fromLiv ? glob.getMeuCustomerIdActivity() : glob.getIdActivity(),
                                                (result, object, message) -> {
            // Dismissed before the switch, so every outcome, the JSON error path included, leaves
            // the progress dialog closed.
            dismissProgressDialog();

            switch (result) {
                case "OK":
                    // A missing key or wrong type raises JSONException and ends in the generic
                    // error alert. LiveData fields set before the failing key keep their new
                    // values.
                    JSONObject Datos = (JSONObject) object;
                    try {
                        //Datos Generales
                        resourceInfo.setValue(Datos.getString("ResourceInfo"));
                        msgResourceInfo.setValue(Datos.getString("MsgResourceInfo"));

                        //Inicio de datos del Formulario
                        String equipmentCode = Datos.getString("Equipment-Code");
                        // An empty string and a literal "[]" both mean no equipment code, shown as
                        // "Sin datos".
                        codigoCto.setValue((equipmentCode.equals("") || equipmentCode.equals("[]")) ? "Sin datos" : equipmentCode);

                        String equipmentType = Datos.getString("Equipment-Type");
                        tipoNodo.setValue((equipmentType.equals("") || equipmentType.equals("[]") ? "Sin datos" : equipmentType));

                        String OLT = Datos.getString("OLT");
                        // getInt makes a missing or non-numeric PON fail the whole parse.
                        String PON = String.valueOf(Datos.getInt("PON"));

                        layoutFiber.setVisibility(View.VISIBLE);

                        // Skipped after a successful change, so the value set by the change
                        // callback survives the refresh that callback starts.
                        if (!isFiberAssigned) {
                            //Fiber Assigned
                            String FiberAssigned;
                            // The strings "null", "" and "[]" map to "0"; any other value is kept,
                            // e.g. "7" stays "7".
                            FiberAssigned = (Datos.getString("Fiber-Id-Assigned").equals("null") || Datos.getString("Fiber-Id-Assigned").equals("") || Datos.getString("Fiber-Id-Assigned").equals("[]")) ? "0" : Datos.getString("Fiber-Id-Assigned");
                            fiberAssigned.setValue(FiberAssigned);
                        }
                        //AddressCto
                        String addressCtoItem;
                        addressCtoItem = (Datos.getString("Address-Cto").equals("null") || Datos.getString("Address-Cto").equals("")) ? "Sin datos" : Datos.getString("Address-Cto");
                        addressCto.setValue(addressCtoItem);

                        // In each element, Property holds the fiber number (Name, an int) and its
                        // availability (Value). An empty array hides the list instead of drawing
                        // it.
                        JSONArray jsonArray = Datos.getJSONArray("Fiber-Status");
                        if (jsonArray.length() > 0) {
                            listPelos = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                JSONObject jsonObjectProperty = jsonObject.getJSONObject("Property");
                                int name = jsonObjectProperty.getInt("Name");
                                String statusAvailability = jsonObjectProperty.getString("Value");
                                listPelos.add(new Pelo(name, statusAvailability));
                            }
                            dibujarFiberData(listViewFiberData, listPelos);
                        } else {
                            listViewFiberData.setVisibility(View.GONE);
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Funciones.makeAlertPositive(mContext, "Error", "Ocurri\u00f3 un error inesperado", false, false).show();
                    }
                    break;
                case "NOK":
                    // "NOK" is written into resourceInfo as a marker and the server message into
                    // msgResourceInfo, so observers can show the reason.
                    resourceInfo.setValue("NOK");
                    msgResourceInfo.setValue(message);
                    Funciones.makeAlert(mContext, null, message, false)
                            .setPositiveButton("Aceptar", (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();
                    break;
                // Retry calls getFiberData again with the same views and the same isNewData flag.
                case "-1":
                    Funciones.makeAlert(mContext, "Atenci\u00f3n", message, false)
                            .setPositiveButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                getFiberData(layoutFiber, listViewFiberData,isNewData);
                            })
                            .setNegativeButton(mContext.getString(R.string.action_close), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                    break;
                default:
                    // Other codes also mark resourceInfo as NOK but leave msgResourceInfo
                    // unchanged.
                    resourceInfo.setValue("NOK");
                    Funciones.makeAlertPositive(mContext, "Error", message, false, false).show();
            }
        });
        fiberDataTask.execute();
    }

    /**
     * Made non-cancelable, so the user cannot close it with back while a request is running.
     */
    public void showProgressDialog(String text){
        progressDialog.setContent(text);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        // Guarded, so calling it when the dialog is not showing does nothing.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Builds a new adapter on each call, replacing whatever the list showed before.
     */
    public void dibujarFiberData(RecyclerView listViewFiberData, ArrayList<Pelo> pelos) {
        ListAdapterFiberData adapterFiberData = new ListAdapterFiberData(mContext, R.layout.item_pelo_disponible, pelos);
        listViewFiberData.setHasFixedSize(true);
        listViewFiberData.setNestedScrollingEnabled(false);
        listViewFiberData.setLayoutManager(new LinearLayoutManager(mContext));
        listViewFiberData.setAdapter(adapterFiberData);
    }

    /**
     * Unlike getFiberData, the Meu-versus-ordinary choice here comes from the fromMeu argument,
     * not the fromLiv field.
     */
    public void getPelosDisponibles(Boolean fromMeu, LinearLayout layoutPeloDisponible, RecyclerView listViewFiberData, RecyclerView listViewPelos) {
        String numpet = fromMeu ? glob.getMeuCustomerNumPet() : glob.getToaNumber();
        String phone = fromMeu ? glob.getMeuCustomePhoneNumber() : glob.getPhone();

        showProgressDialog("Consultando pelos disponibles...");

        PelosDisponiblesTask pelosDisponiblesTask = new PelosDisponiblesTask(mContext, numpet, phone, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object respuesta, String message) {
                dismissProgressDialog();
                switch (result) {
                    case "OK":
                        JSONObject pelosDisponiblesJSON = (JSONObject) respuesta;

                        // If Machine-Data, the array or any of its strings is missing, an alert is
                        // shown and nothing is drawn.
                        JSONArray elementosDisponibles = null;
                        // These defaults only satisfy definite assignment; the catch returns
                        // before they could be used.
                        String logicalCableCode = "", resourceName = "", cityCode = "", centralCode = "", resourceOrder = "";
                        try {
                            JSONObject machineData = pelosDisponiblesJSON.getJSONObject("Machine-Data");

                            elementosDisponibles = pelosDisponiblesJSON.getJSONArray("Related-Terminal-Resources");
                            logicalCableCode = machineData.getString("number");
                            resourceName = machineData.getString("ospCircuitID");
                            cityCode = machineData.getString("cityCode");
                            centralCode = machineData.getString("centralCode");
                            resourceOrder = machineData.getString("resourceOrder");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Funciones.makeAlertPositive(mContext, "Atenci\u00f3n", "Ocurri\u00f3 un error inesperado", false, false).show();
                            return;
                        }

                        // The array is not null here. An item exception is caught in
                        // getArrayPelosDisponibles, which returns the items read before it.
                        pelosArray = getArrayPelosDisponibles(elementosDisponibles);

                        // number is passed as the logical cable code and ospCircuitID as the
                        // resource name.
                        PelosData dataPelos = new PelosData(logicalCableCode, resourceName, cityCode, centralCode, resourceOrder);
                        dibujarPelos(layoutPeloDisponible, listViewFiberData, listViewPelos, dataPelos);

                        break;
                    // Shows the server message with one Aceptar button; nothing is drawn and
                    // pelosArray keeps its previous contents.
                    case "NOK":

                        Funciones.makeAlert(mContext, null, message, false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                        break;
                    // Retry calls getPelosDisponibles again with the same fromMeu flag and views.
                    case "-1":
                        Funciones.makeAlert(mContext, "Atenci\u00f3n", message, false)
                                .setPositiveButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    getPelosDisponibles(fromMeu,layoutPeloDisponible, listViewFiberData, listViewPelos);
                                })
                                .setNegativeButton(mContext.getString(R.string.action_close), (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .create()
                                .show();
                        break;
                    default:
                        Funciones.makeAlertPositive(mContext, "Atenci\u00f3n", message, false, false).show();
                        break;
                }
            }
        });
        pelosDisponiblesTask.execute();
    }

    /**
     * Turns each element's terminalResource object into JSON text and lets Gson map it to a
     * TerminalResource. The first failure stops the loop, so a failure at index 2 of 5 yields 2
     * items.
     */
    private ArrayList<TerminalResource> getArrayPelosDisponibles(JSONArray terminalResListJSON) {
        ArrayList<TerminalResource> listPelosDisponibles = new ArrayList<>();
        Gson gson = new Gson();

        try {
            for (int i = 0; i < terminalResListJSON.length(); i++) {
                // String.valueOf on a JSONObject gives its JSON text, which is what Gson parses.
                String json = String.valueOf(terminalResListJSON.getJSONObject(i).getJSONObject("terminalResource"));
                TerminalResource terminalResource = gson.fromJson(json, TerminalResource.class);
                listPelosDisponibles.add(terminalResource);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return listPelosDisponibles;
    }

    /**
     * The adapter gets the current fiberAssigned value and this view model as its PeloCallback.
     * The listener below reacts to a change result.
     */
    private void dibujarPelos(LinearLayout layoutPeloDisponible, RecyclerView listViewFiberData, RecyclerView listViewPelos, PelosData pelosData) {
        adapterPelosDisponibles = new ListAdapterPelosDisponibles(mContext, R.layout.item_pelos_disponibles,pelosArray, pelosData, fiberAssigned.getValue(), CambioPeloViewModel.this, (result, object, message) -> {
            switch (result) {
                case "OK":
                    // Refreshes with isNewData true and marks the fiber as assigned so fiber-data
                    // responses skip fiberAssigned. The message is then stored as the new assigned
                    // fiber.
                    getFiberData(layoutPeloDisponible, listViewFiberData, true);
                    isFiberAssigned = true;
                    fiberAssigned.setValue(message);
                    // Empties pelosArray and notifies the adapter it was built with.
                    pelosArray.clear();
                    adapterPelosDisponibles.notifyDataSetChanged();
                    break;
                // Retry rebuilds the adapter with the same views and data; other result codes are
                // not handled in this switch.
                case "-1":
                    Funciones.makeAlert(mContext, "Atenci\u00f3n", message, false)
                            .setPositiveButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                dibujarPelos(layoutPeloDisponible, listViewFiberData, listViewPelos, pelosData);
                            })
                            .setNegativeButton(mContext.getString(R.string.action_close), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                    break;
            }
        });
        listViewPelos.setHasFixedSize(true);
        listViewPelos.setNestedScrollingEnabled(false);
        listViewPelos.setLayoutManager(new LinearLayoutManager(mContext));
        listViewPelos.setAdapter(adapterPelosDisponibles);
    }

    @Override
    public void cambioPelo(PelosData data) {
        // Marks data as awaiting a response; when the task answers, the flag is set on
        // data.adapterCallback instead.
        data.setResponseService(false);
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_cambio_pelo);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Called after setContentView; the dialog spans the full width and fits its content's
        // height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = dialog.findViewById(R.id.txtTitle_cdcp);
        Spinner defecto = dialog.findViewById(R.id.tipo_defecto_cdcp);
        EditText detalle = dialog.findViewById(R.id.et_detalle_cdcp);

        TextView close = dialog.findViewById(R.id.btn_cerrar_cscp);
        TextView accept = dialog.findViewById(R.id.btn_aceptar_cscp);
        TextView btnAceptarClose = dialog.findViewById(R.id.btn_aceptar_close);

        LinearLayout progress = dialog.findViewById(R.id.progress_cdcp);
        LinearLayout causa = dialog.findViewById(R.id.linear_causa_cdcp);

        TextView resultado = dialog.findViewById(R.id.resultado_cdcp);

        // Example: with fiberAssigned "4" and pelo 9, the title reads "Cambiando el pelo 4 al pelo
        // 9 del equipment code: ...".
        String viejoPelo = fiberAssigned.getValue();
        String nuevoPelo = (String.valueOf(data.getPelo()));
        title.setText("Cambiando el pelo " + viejoPelo + " al pelo " + nuevoPelo + " del equipment code: " + data.getEquipmentCode());

        close.setOnClickListener(v -> dialog.dismiss());

        // Holder so the spinner listener can hand the selected defect type to the accept button
        String[] defectType = {""};
        defecto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Position 0 hides accept and the detail field but leaves defectType as it was.
                // Position 1 sends type 3 without detail, and position 2 sends type 2 and shows
                // the detail field.
                if (position == 0) {
                    accept.setVisibility(View.GONE);
                    detalle.setVisibility(View.GONE);
                }
                if (position == 1) {
                    detalle.setVisibility(View.GONE);
                    accept.setVisibility(View.VISIBLE);
                    defectType[0] = "3";
                } else if (position == 2) {
                    accept.setVisibility(View.VISIBLE);
                    detalle.setVisibility(View.VISIBLE);
                    defectType[0] = "2";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                detalle.setVisibility(View.GONE);
                defectType[0] = "3";
            }
        });

        accept.setOnClickListener(v -> {
            String detalleString = "";
            // The detail text is sent only while the field is visible; otherwise an empty string
            // goes to the task.
            if (detalle.getVisibility() == View.VISIBLE) {
                detalleString = detalle.getText().toString();
            }
            String tipoDefecto = defectType[0];

            Funciones.hideKeyboardFrom(mContext, v);
            String item = detalle.getText().toString().trim();
            Animation animShake = AnimationUtils.loadAnimation(mContext, R.anim.temblor);
            // An empty trimmed detail blocks submission only when the field is visible; text left
            // in a hidden field is ignored.
            if (item.isEmpty() && detalle.getVisibility() == View.VISIBLE) {
                detalle.requestFocus();
                detalle.setError("Ingrese detalle");
                detalle.startAnimation(animShake);
            } else {
                // Hides the inputs and both buttons and shows the progress view, so this dialog
                // cannot submit the request a second time.
                title.setVisibility(View.GONE);
                causa.setVisibility(View.GONE);
                detalle.setVisibility(View.GONE);

                close.setVisibility(View.GONE);
                accept.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                // The fifth argument is always an empty string; order number and activity id
                // follow the fromLiv choice.
                CambiarPeloTask cambiarPeloTask = new CambiarPeloTask(
                        mContext, data, tipoDefecto, detalleString, "", data.getType(),
                        data.getEquipmentCode(), data.getLogicalCableCode(), data.getFunction(),
                        String.valueOf(data.getPelo()),
                        fromLiv ? glob.getMeuCustomerNumPet() : glob.getToaNumber(),
                        fromLiv ? glob.getMeuCustomerIdActivity() : glob.getIdActivity(),
                        (result, respuesta, message) -> {
                    // Runs for every result before the switch: it hides progress and shows the
                    // cause section, the result text and the closing button.
                    data.adapterCallback.setResponseService(true);
                    progress.setVisibility(View.GONE);
                    causa.setVisibility(View.VISIBLE);
                    resultado.setVisibility(View.VISIBLE);
                    btnAceptarClose.setVisibility(View.VISIBLE);
                    switch (result) {
                        case "OK":
                            // On success the cause section is hidden again, and the listener
                            // receives OK with the new pelo number as its message, e.g. "9".
                            causa.setVisibility(View.GONE);
                            resultado.setText(message);
                            data.adapterCallback.setResult(true);
                            data.onTaskFinishedListener.onFinish("OK", null, String.valueOf(data.getPelo()));
                            break;
                        // Forwards the result and message, then closes the dialog if it is still
                        // showing.
                        case "-1":
                            data.onTaskFinishedListener.onFinish(result, null, message);
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            break;
                        case "NOK":
                            // NOK keeps the dialog open and prefixes the server message with
                            // "Error: ".
                            resultado.setText("Error: " + message);
                            data.onTaskFinishedListener.onFinish(result, null, message);
                            break;
                        default:
                            // Unknown codes show a generic error here but are forwarded to the
                            // listener as NOK.
                            resultado.setText("Ocurri\u00f3 un error inesperado");
                            data.onTaskFinishedListener.onFinish("NOK", null, message);
                            break;
                    }
                });
                cambiarPeloTask.execute();
            }
        });

        // Closing button shown once a result has arrived.
        btnAceptarClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
