/*
 * Drives the guided step-by-step flow screen hosted by LivActivity, together with the dialogs and
 * background services that flow needs. Each step goes through nextStep, which sends the
 * technician's answer with InstructionsFlowStepTask and then chooses the next fragment or activity
 * from the response type. Other methods start or stop the location services, query customer
 * resources and build an expandable dialog, draw a network table, and load Wifi Design settings
 * before creating an order. A network broadcast receiver is registered in the constructor and
 * updates a static flag and on-screen snackbars, so unregisterNetworChangeReceiver has to be
 * called before the activity is gone. State shared between calls includes the cached client IP,
 * the cached resource bundles in clientData and the text-input error flag.
 */
package com.draritra.toolboxchile.ui.liv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.Tabla;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.interfaces.OnNetworkStateChangeListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.GetFlowsOfToaActivityTask;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.meu_customer.GPSTracker;
import com.draritra.toolboxchile.meu_customer.gps.SendCoordsService;
import com.draritra.toolboxchile.meu_customer.tasks.GetOrderByIdTask;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.objects.WebPotenciaObject;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.tasks.ConsultaResourcesLivTask;
import com.draritra.toolboxchile.tasks.ConsultaWebPotenciaTask;
import com.draritra.toolboxchile.tasks.GetResourceToaTask;
import com.draritra.toolboxchile.tasks.OrdenarInformacionTask;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.DiagnosticoExpressActivity;
import com.draritra.toolboxchile.ui.activities.DropTagActivity;
import com.draritra.toolboxchile.ui.activities.FactActivity;
import com.draritra.toolboxchile.ui.cambio_pelo.CambioPeloFragment;
import com.draritra.toolboxchile.ui.certificacion_ba.BandaAnchaFragment;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.wifidesign.task.ConfiguracionTask;
import com.draritra.toolboxchile.wifidesign.task.CreateOrderTask;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Both mContext and activity are cast to LivActivity throughout, and selectFragment casts mContext
 * to AppCompatActivity, so the object built by the constructor only works when both refer to a
 * LivActivity; any other type fails with ClassCastException at the first such call.
 */
public class LivViewModel extends ViewModel {

    /**
     * Context used to inflate views, build dialogs and start services; it is cast to LivActivity
     * for progress dialogs and fragment swaps.
     */
    Context mContext;
    /**
     * Application object cast to Globales; it supplies the session values sent to the tasks (order
     * id, activity id, phone number, user id) and the dark-theme flag that picks dialog and text
     * colours.
     */
    Globales glob;
    /* Variables originales */
    public static final String MEU_ACTION = "meuAction";
    /**
     * Broadcast name and action keys for the MEU customer events.
     */
    public static final String BROADCAST_MEU_CUSTOMER = "BroadcastMeuCustomer";
    public static final String MEU_ACTION_TOKEN = "MEU_TOKEN";
    public static final String MEU_ACTION_REFRESH = "MEU_REFRESH";
    /**
     * Request codes passed to startActivityForResult. Their values 100 to 104 are all different,
     * so a returning result can be matched to the screen that produced it.
     */
    public static final int FATC_FORM = 102;
    public static final int CASA_CERRADA = 103;
    public static final int NO_PERMITE_REVISAR = 104;
    public static final int REQUEST_DROP_TAG = 100;
    public static final int REQUEST_CERTIFICATIONS = 101;
    /* Variables que almacenan valores */
    public MutableLiveData<ArrayList<Bundle>> clientData = new MutableLiveData<>();
    /**
     * Same host as mContext; it registers the network receiver and starts activities for a result.
     */
    final Activity activity;
    /**
     * Static, so every instance and the static getter see the value set by the last network
     * broadcast; Java leaves it false until the first broadcast arrives.
     */
    private static boolean isNetworkActive;
    /**
     * Anchor view for the connection snackbars.
     */
    private View rootView;
    /**
     * ipClient starts empty, and nextStep treats the empty string as "not fetched yet".
     * getIpClient fills it once, after which later voice certifications reuse it. nextStep stops a
     * step whose image is mandatory while b64image is still null.
     */
    private String b64image, ipClient = "";
    /**
     * Volley queue created once in the constructor; getIpClient adds its request here.
     */
    private RequestQueue mRequestQueue;
    private final String TAG = "LivViewModel";
    /**
     * textInputError is a side channel: getInputtextValue sets it and nextStep reads it right
     * after the call to decide whether to stop.
     */
    private Boolean btnImageMandatory, textInputError;
    /**
     * Location source read by getLatitude and getLongitude through its location field; it is
     * replaced on each initLocationListener call.
     */
    private MyLocationListener mL;
    /* Recepcion de eventos de Red variables */
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Starts true, so the first "connected" broadcast after start-up shows no snackbar; only a
     * return to connectivity after a recorded loss does.
     */
    private boolean oldNetworkState = true;


    /**
     * Sets up the application object and request queue, then the location listener, then the
     * network receiver. Registration comes last, so a broadcast delivered at once finds every
     * field already set.
     */
    LivViewModel(Context mContext, Activity activity, View rootView) {
        this.mContext = mContext;
        this.activity = activity;
        this.rootView = rootView;
        glob = (Globales) mContext.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(mContext);
        initLocationListener();

        /* Configuramos el recepto para los eventos de cambio de red */
        networkChangeReceiver = new NetworkChangeReceiver(mContext, new OnNetworkStateChangeListener() {
            // Called for every connectivity broadcast. The static flag is updated first, then a
            // green short snackbar is shown on reconnection or a red indefinite one on loss.
            @Override
            public void onStateChange(boolean isConnected) {
                setNetworkActive(isConnected);
                // Mostramos en pantalla una modal para indicar estado de la red
                if (isConnected) {
                    // The snackbar is built on every connected event but shown only when the
                    // previous event was a disconnect, so repeated "connected" broadcasts stay
                    // silent.
                    Snackbar snackbar = Snackbar.make(rootView, mContext.getResources().getString(R.string.msg_conectado_internet), Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.success_color));
                    snackbar.getView().setClickable(false);
                    if (!oldNetworkState) {
                        snackbar.show();
                    }
                } else {

                    // LENGTH_INDEFINITE keeps the warning on screen until the "Ocultar" action
                    // dismisses it or another snackbar replaces it.
                    Snackbar snackbar = Snackbar.make(rootView, mContext.getResources().getString(R.string.msg_sin_internet), Snackbar.LENGTH_INDEFINITE);
                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(mContext, R.color.error_color));
                    snackbar.getView().setClickable(true);
                    snackbar.setAction("Ocultar", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            }
                    );
                    snackbar.show();
                    // Al perder la conexion se detiene el timeout y se cierra el dialogo de progreso
                    ((LivActivity) activity).setTimeout(false);
                    ((LivActivity) activity).dismissProgressDialog();
                }
                // Stored after the UI work so the next event can compare against this one; for
                // example false then true shows the green snackbar once.
                oldNetworkState = isConnected;
            }
        });
        // The receiver is tied to the activity; unregisterNetworChangeReceiver must undo this
        // before the activity is destroyed.
        registerNetworChangeReceiver();
    }

    /* ------------------------------------- OBTENER INFORMACION GENERAL ---------------------------------------------*/

    /**
     * Metodo para saltar de un fragmento a otro
     */
    public void selectFragment(Fragment f, boolean addTobackStack) {
        // Replaces whatever is in fragment_place with f. With addTobackStack true the transaction
        // goes on the back stack under the name "Toolbox", so Back restores the previous fragment;
        // with false the old fragment is simply dropped. The action bar is shown again on every
        // swap.
        FragmentManager fragmentManager = ((AppCompatActivity) mContext).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (addTobackStack) ft.addToBackStack("Toolbox");
        ((AppCompatActivity) mContext).getSupportActionBar().show();
        ft.replace(R.id.fragment_place, f).commit();
    }

    /**
     * Realiza un query a la última respuesta guardada del flujo
     */
    public LivResponse getLivResponse() {
        // Reads the newest stored flow answer in two queries. "LIMIT 1" is appended to the sort
        // order so only the highest _id of the Liv table comes back. That id then selects the
        // newest LivDetail row, whose "response" JSON is turned into a LivResponse by Gson.
        Cursor cursor = activity.getContentResolver().query(Contract.Liv.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC LIMIT 1");
        // The result of moveToFirst is ignored here; getCount below decides whether a row exists.
        cursor.moveToFirst();
        LivResponse livResponse = null;
        // With no Liv row, or no detail row for it, the method returns null, so callers must
        // handle null.
        if (cursor.getCount() > 0) {
            long idLiv = cursor.getInt(cursor.getColumnIndex("_id"));
            // The first cursor is closed before the variable is reused for the second query, so no
            // cursor is left open.
            cursor.close();
            cursor = activity.getContentResolver().query(Contract.LivDetail.CONTENT_URI, new String[]{"response"}, "id_liv_app = ?", new String[]{String.valueOf(idLiv)}, "_id DESC LIMIT 1");
            if (cursor.moveToFirst()) {
                String response = cursor.getString(cursor.getColumnIndex("response"));
                livResponse = new Gson().fromJson(response, LivResponse.class);
            }
        }
        // Closes whichever cursor is current: the detail cursor when a Liv row existed, otherwise
        // the empty first cursor.
        cursor.close();
        return livResponse;
    }

    /* --------------------------------------------------------------------------------------------------------------*/
    /* ----------------------------------------- RELACIONADOS CON MENU CUSTOMER ----------------------------------------------*/
    /**
     * Inicia el listener de ubicación
     */
    public void initLocationListener() {
        // Called from the constructor, so mL is set before any coordinate getter can run.
        mL = new MyLocationListener(mContext);
    }

    /**
     * Converts the last known latitude of the listener's location to text with String.valueOf, for
     * example 33.45 becomes "33.45".
     */
    public String getLatitude() {
        return String.valueOf(mL.location.getLatitude());
    }

    public String getLongitude() {
        return String.valueOf(mL.location.getLongitude());
    }

    /* ------------------------------------- CONTROL / RECEPCION DE EVENTOS DE RED --------------------------------------*/
/**
 * Funciones y metodos para controlar el estado de la red y reaccionar de forma correcta cuando exista alguna
 * Alguna desconexión.
 */

    /**
     * Determinamos estado de la red en todo momento de la ejecución de la APP.
     *
     * @return True el dispositivo tiene conexion a internet / False el dispositivo no tiene conexion a internet.
     */
    public static boolean isNetworkActive() {
        return isNetworkActive;
    }

    /**
     * Instance setter for a static field: the value it writes is seen by every instance and by
     * isNetworkActive().
     */
    public void setNetworkActive(boolean networkActive) {
        isNetworkActive = networkActive;
    }

    /**
     * Método para registrar el BroadcastReceiver de caídas de red.
     */
    private void registerNetworChangeReceiver() {
        // Listens for the system connectivity broadcast by its action string;
        // NetworkChangeReceiver turns each one into an onStateChange call.
        final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        activity.registerReceiver(this.networkChangeReceiver, filter);
    }

    /**
     * Método para desregistrar el BroadcastReceiver de los eventos de red
     */
    public void unregisterNetworChangeReceiver() {
        // Android throws IllegalArgumentException if the receiver is not registered at this point,
        // so this should run once per constructor call.
        activity.unregisterReceiver(networkChangeReceiver);
    }

    /**
     * The GPSTracker instance exists only to get its class for the Intent and the running check.
     * The service is started only when it is not already running, so repeated calls do not start a
     * second one.
     */
    public void iniciarGpsTracker() {
        GPSTracker g = new GPSTracker();
        Intent intent = new Intent(mContext, g.getClass());
        if (!Funciones.isMyServiceRunning(mContext, g.getClass()))
            mContext.startService(intent);
    }

    /**
     * Mirror of iniciarGpsTracker: stopService is called only when the service is found running.
     */
    public void detenerGpsTracker() {
        GPSTracker g = new GPSTracker();
        Intent intent = new Intent(mContext, g.getClass());
        if (Funciones.isMyServiceRunning(mContext, g.getClass()))
            mContext.stopService(intent);
    }

    /**
     * Same start pattern for SendCoordsService. The global MEU-active flag is set only when this
     * call actually starts the service, not when it was already running.
     */
    public void iniciarGeoReferenciacion() {
        SendCoordsService g = new SendCoordsService();
        Intent intent = new Intent(mContext, g.getClass());
        if (!Funciones.isMyServiceRunning(mContext, g.getClass())) {
            glob.setMeuCustomerActive(true);
            mContext.startService(intent);
        }
    }

    /**
     * Clears the MEU-active flag and stops the coordinate service, both only when the service is
     * running.
     */
    public void detenerGeoReferenciacion() {
        SendCoordsService g = new SendCoordsService();
        Intent intent = new Intent(mContext, g.getClass());
        if (Funciones.isMyServiceRunning(mContext, g.getClass())) {
            glob.setMeuCustomerActive(false);
            mContext.stopService(intent);
        }
    }

    /**
     * Realiza el siguiete paso en el nodo del flujo y ejecuta la acción según el tipo de respuesta obtenida
     */
    public void nextStep(final LivResponse mLivResponse, final ViewGroup contentLayout) {
        // Completes the current step and routes to the next one. When an image is mandatory and
        // none was captured, the input field is still checked (to show its error) and a dialog
        // blocks the step. Otherwise the answer is read, a progress dialog opens and
        // InstructionsFlowStepTask sends "OK" with the input value. Result "0" chooses the next
        // screen, "1" and "2" offer a retry that calls nextStep again with the same arguments, and
        // "-1" restarts the flow.
        btnImageMandatory = mLivResponse.getTipoContentImageMandatory();
        // Verificar que sea obligatoria la imagen, que exista una imagen para enviar y obtener la información del textInput dependiendo del caso.
        if (btnImageMandatory && b64image == null) {
            // The return value is ignored here; the call only marks a required but empty field
            // with its error text before the image dialog appears.
            if (contentLayout != null) getInputtextValue(contentLayout);
            final AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
            builder2.setMessage("Debe capturar una imagen para continuar");
            builder2.setPositiveButton(R.string.action_accept, (dialogInterface, which) -> dialogInterface.dismiss());
            builder2.show();
            return;
        }
        // Reset before reading, because getInputtextValue leaves the flag untouched when it finds
        // no question field; a true left over from an earlier step would otherwise block this one.
        textInputError = false;
        // Yields null when there is no layout or no filled question field, "" when a required
        // field is empty (and the flag is set), otherwise the typed text.
        final String inputValue = contentLayout != null ? getInputtextValue(contentLayout) : null;
        // A required field was empty; its error is already shown on the field, so the step is not
        // sent.
        if (textInputError) {
            return;
        }
        ((LivActivity) mContext).showProgressDialog("Continuando...");

        InstructionsFlowStepTask task = new InstructionsFlowStepTask(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                // The task's result code picks the branch; a code not listed here leaves the
                // progress dialog open.
                switch (result) {
                    case "0":
                        ((LivActivity) mContext).dismissProgressDialog();
                        // The new response travels to the next fragment in a Bundle under the key
                        // "LivResponse"; several branches add more keys before the swap.
                        LivResponse livResponse = (LivResponse) response;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("LivResponse", livResponse);

                        // tipoId 0 ends the flow; 1, 2, 3 and 6 share one routing chain; any other
                        // tipoId only dismisses the progress dialog.
                        switch (livResponse.getTipoId()) {
                            // Both closed-house names only add a progress message; every tipoId 0
                            // response opens EndFragment without a back stack entry.
                            case 0:
                                //Cerrar el LIV
                                if (livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo Casa Cerrada");
                                }
                                ((LivActivity) activity).selectFragment(EndFragment.newInstance(bundle), false);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                                // The chain checks tipoName values first and only then the form id
                                // ("100" to "105"), so a known tipoName wins over a form id;
                                // anything unmatched shows InstructionsFragment.
                                if (livResponse.getTipoName().equals("MSG_AL_TECNICO")) {
                                    // Con tipo de procesamiento TBX se vuelve a Toolbox y se reinicia el LIV
                                    if (glob.getMeuCustomerProcessingType().equals("TBX")) {
                                        // With processing type "TBX", control goes back to
                                        // MainActivity and the flow data is cleared and restarted;
                                        // other types stay here and show the message as an
                                        // instruction.
                                        mContext.startActivity(new Intent(mContext, MainActivity.class));
                                        ((LivActivity) activity).clearLivData();
                                        ((LivActivity) activity).iniciarLiv();
                                    } else {
                                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                    }
                                } else if (livResponse.getTipoName().equals("QUIEBRE")) {
                                    // Comienza el flujo de FIBRA
                                    getOnlyFlowOfFibra();
                                } else if (livResponse.getTipoName().equals("COMPLETAR_FORMULARIO_ACEPTACION") || livResponse.getTipoName().equals("ENVIAR_FATC_NO_PERMITE_REVISAR")) {
                                    // Obtiene los datos de la orden y abre el formulario FATC
                                    Boolean noPermiteRevisar = false;
                                    // Only ENVIAR_FATC_NO_PERMITE_REVISAR sets the flag.
                                    // getOrderById inverts it into modemPhotoIsRequired, so this
                                    // name opens FATC with the modem photo optional and
                                    // COMPLETAR_FORMULARIO_ACEPTACION with it required.
                                    if (livResponse.getTipoName().equals("ENVIAR_FATC_NO_PERMITE_REVISAR")) {
                                        noPermiteRevisar = true;
                                    }
                                    // form=true makes getOrderById open FactActivity rather than
                                    // the dynamic form.
                                    getOrderById(bundle, true, noPermiteRevisar);
                                } else if (livResponse.getTipoName().equals("VIAJE_INICIADO")) {
                                    //Debe iniciarse el proceso geo referenciados y el fragmento muestra el menu para interacturar en Menu Customer...
                                    ((LivActivity) activity).iniciarGpsTracker();

                                    ((LivActivity) activity).iniciarGeoReferenciacion();
                                    // Set here without condition, whether or not the coordinate
                                    // service had to be started, before MeuMainFragment is shown.
                                    glob.setMeuCustomerActive(true);
                                    ((LivActivity) activity).selectFragment(MeuMainFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                    //Debe cerrarse al META-LIV y comenzar el flujo Toolbox.
                                    //Para ello se debe ejecutar el WS de getResourceToa y con la respuesta decidir si puede (o no) cerrarse.
                                    ((LivActivity) activity).getResourceToaAndGoToToolbox();
                                } else if (livResponse.getTipoName().equals("CAMBIAR_PELO")) {
                                    ((LivActivity) activity).selectFragment(CambioPeloFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("NO_PERMITE_REVISAR") || livResponse.getTipoName().equals("FORM_NO_PERMITE_REVISAR")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo No permite revisión");

                                    // CasaCerrada opens for a result with viewNum 3 and fromLiv.
                                    // InstructionsFragment is swapped in underneath so the flow is
                                    // already on screen when that activity returns.
                                    activity.startActivityForResult(new Intent(mContext, CasaCerrada.class).putExtra("title", "No permite revisión").putExtra("viewNum", 3).putExtra("fromLiv", true), NO_PERMITE_REVISAR);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("REGISTRAR_DROP_NFC")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo NFC Drop...");
                                    // The drop tag screen receives the customer phone number from
                                    // the global session and reports back under REQUEST_DROP_TAG.
                                    activity.startActivityForResult(new Intent(mContext, DropTagActivity.class).putExtra("phone_number", glob.getMeuCustomePhoneNumber()).putExtra("fromMeu", true), REQUEST_DROP_TAG);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("CERTIFICAR_BANDA_ANCHA")) {
                                    ((LivActivity) activity).selectFragment(BandaAnchaFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("CERTIFICAR_IPTV")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo Corrección y Certificación...");
                                    // IPTV correction and certification is opened in LIV mode; its
                                    // result comes back as REQUEST_CERTIFICATIONS, the same code
                                    // as the other certification screens.
                                    Intent intent = new Intent(mContext, CorreccionCertificacionActivity.class);
                                    intent.putExtra("TECH_TYPE", "IPTV");
                                    intent.putExtra("fromLIV", true);
                                    ((LivActivity) mContext).startActivityForResult(intent, REQUEST_CERTIFICATIONS);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("CERTIFICAR_IPTV_DIAG_EXPRESS")) { // FLOW IPTV CERTIFICACION DIAGNOSTICO EXPRESS

                                    ((LivActivity) activity).showProgressDialog("Abriendo Diagnóstico Express...");
                                    ((LivActivity) mContext).startActivityForResult(new Intent(mContext, DiagnosticoExpressActivity.class)
                                            .putExtra("apptNumber", glob.getMeuCustomerNumPet())
                                            .putExtra("activityId", glob.getMeuCustomerIdActivity())
                                            .putExtra("subscriberId", glob.getMeuCustomePhoneNumber())
                                            .putExtra("fromLIV", true)
                                            .putExtra("TECH_TYPE", "IPTV"), REQUEST_CERTIFICATIONS);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoName().equals("CERTIFICAR_VOZ")) {
                                    // The client IP is fetched only once per instance. While
                                    // ipClient is empty, getIpClient requests it and opens
                                    // CertifySTBActivity itself; afterwards the cached value is
                                    // used directly below.
                                    if (ipClient.isEmpty()) {
                                        getIpClient(bundle);
                                    } else {
                                        Intent intent = new Intent(mContext, CertifySTBActivity.class);
                                        // The petition carries the technician name plus activity
                                        // id, petition number and phone number from the session;
                                        // the remaining five item fields are sent as empty
                                        // strings.
                                        intent.putExtra("CurrentPetition", new Petition(
                                                glob.getTechnicianName(),
                                                new ToaPetitionItem(glob.getMeuCustomerIdActivity(), glob.getMeuCustomerNumPet(), glob.getMeuCustomePhoneNumber(), "", "", "", "", ""),
                                                null));
                                        intent.putExtra("origen", "liv");
                                        intent.putExtra("ipClient", ipClient);
                                        ((LivActivity) mContext).startActivityForResult(intent, REQUEST_CERTIFICATIONS);
                                        // Marks the instruction screen as showing a voice
                                        // certification that is still running.
                                        bundle.putBoolean("vozIsRunning", true);
                                        ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                    }
                                } else if (livResponse.getTipoContentFormId().equals("100")) {
                                    ((LivActivity) activity).selectFragment(SeleccionCanalFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoContentFormId().equals("101")) {
                                    ((LivActivity) activity).selectFragment(HeatMapTutorialFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoContentFormId().equals("102")) {
                                    // Builds the floor label from tipoContent: "1" gives "piso 1",
                                    // "3" gives "piso 2" and "2" gives "piso 1". A non-numeric or
                                    // null value ends in the empty catch and keeps "piso".
                                    String heatmapPiso = "piso";
                                    try {
                                        heatmapPiso = livResponse.getTipoContent().equals("1") ? "piso 1" : "piso " + (Integer.parseInt(livResponse.getTipoContent()) - 1);
                                    } catch (Exception e) {
                                    }
                                    bundle.putString("name", heatmapPiso);
                                    // resetData false is passed to HeatMapFragment with the floor
                                    // name.
                                    bundle.putBoolean("resetData", false);
                                    ((LivActivity) activity).selectFragment(HeatMapFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoContentFormId().equals("103")) {
                                    ((LivActivity) activity).selectFragment(SpeedTestFragment.newInstance(bundle), false);
                                } else if (livResponse.getTipoContentFormId().equals("104")) {
                                    // Form id "104" uses the same order lookup as the FATC path
                                    // but with form=false, so FormActivity opens instead.
                                    getOrderById(bundle, false, false);
                                } else if (livResponse.getTipoContentFormId().equals("105")) {
                                    ((LivActivity) mContext).selectFragment(HeatmapPlantFragment.newInstance(bundle), false);
                                } else {
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                }
                                break;
                        }

                        break;
                    // The retry alert appears only while the progress dialog is still showing. If
                    // something else has closed it, for example the network-loss handler, this
                    // error passes without a message.
                    case "1":
                        if (((LivActivity) mContext).getProgressDialog().isShowing()) {
                            ((LivActivity) mContext).dismissProgressDialog();
                            Funciones.makeAlert(mContext, "Atención", message, false)
                                    .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                        dialog.dismiss();
                                        nextStep(mLivResponse, contentLayout);
                                    }).create().show();
                        }
                        break;
                    // Unlike "1", this code always closes the progress dialog and shows the retry
                    // alert.
                    case "2":
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    nextStep(mLivResponse, contentLayout);
                                }).create().show();
                        break;
                    // The flow cannot continue: accepting clears the stored flow data and starts
                    // it again. The holo theme follows the global dark-theme setting.
                    case "-1":
                        ((LivActivity) mContext).dismissProgressDialog();
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.action_accept, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();

                        });
                        builder.show();
                        break;
                }
            }
        });

        // The step is always answered "OK". The identifiers come from the current response, the
        // coordinates from LivActivity, and the input value may be null when no question field was
        // found.
        task.execute(mContext, Funciones.getDeviceIMEI(mContext), mLivResponse.getIdWorkflowEvent(), mLivResponse.getIdLiv().toString(), mLivResponse.getIdLivDetail().toString(), "OK", "", null, mLivResponse.getSendRequestType(), String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), mLivResponse.getIdFlow(), inputValue, mLivResponse.getTipoContentFormId(), null);
    }

    /**
     * Asks the configured URL for the client's public IP. Volley's JsonObjectRequest with a null
     * body sends a GET and delivers both callbacks on the main thread. On success the IP is cached
     * and the voice certification opens exactly as in nextStep. A missing "ip" key or a request
     * error shows a non-cancelable dialog whose only button calls this method again.
     */
    private void getIpClient(Bundle bundle) {
        ((LivActivity) mContext).showProgressDialog("Obteniendo ip del cliente...");
        String url = mContext.getResources().getString(R.string.url_requestip);
        JsonObjectRequest req = new JsonObjectRequest(url, null, response -> {
            ((LivActivity) mContext).dismissProgressDialog();
            try {
                // ipClient is assigned before the activity starts; if the key is missing the
                // JSONException skips the launch and the cache stays empty.
                ipClient = response.getString("ip");
                Intent intent = new Intent(mContext, CertifySTBActivity.class);
                intent.putExtra("CurrentPetition", new Petition(
                        glob.getTechnicianName(),
                        new ToaPetitionItem(glob.getMeuCustomerIdActivity(), glob.getMeuCustomerNumPet(), glob.getMeuCustomePhoneNumber(), "", "", "", "", ""),
                        null));
                intent.putExtra("origen", "liv");
                intent.putExtra("ipClient", ipClient);
                ((LivActivity) mContext).startActivityForResult(intent, REQUEST_CERTIFICATIONS);
                bundle.putBoolean("vozIsRunning", true);
                ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
            } catch (JSONException e) {
                e.printStackTrace();
                ((LivActivity) mContext).dismissProgressDialog();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alertDialogBuilder.setTitle("Atención");
                alertDialogBuilder.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                    // The retry starts a new request before this dialog closes, so the progress
                    // dialog and the new request do not wait on it.
                    getIpClient(bundle);
                    dialog.dismiss();
                });
                alertDialogBuilder.show();
            }
        }, error -> {
            ((LivActivity) mContext).dismissProgressDialog();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialogBuilder.setTitle("Atención");
            alertDialogBuilder.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                getIpClient(bundle);
                dialog.dismiss();
            });
            alertDialogBuilder.show();
        });
        // Nothing is sent until the request is added to the queue.
        mRequestQueue.add(req);
    }

    /**
     * Obtiene el valor ingresado en el campo de texto de la pregunta y valida si es requerido
     **/
    public String getInputtextValue(ViewGroup contentLayout) {
        /* Recorremos todas las etiquetas de nuestro formulario */
        for (int i = 0, il = contentLayout.getChildCount(); i < il; i++) {
            // Only direct children of contentLayout are examined. The first child tagged
            // tag_question that is a TextInputLayout with text returns that text and clears its
            // error. A required empty one sets the error, raises textInputError and returns "". An
            // optional empty one is skipped and the scan goes on. When nothing matches, the result
            // is null.
            View v = contentLayout.getChildAt(i);
            String tag = (String) v.getTag();
            // The tag is compared with the tag_question string resource, so question fields are
            // recognised by that tag, not by view type alone.
            if (tag != null && tag.equals(mContext.getString(R.string.tag_question))) {
                // The required flag is a second tag keyed by the resource id R.string.tag_required
                // and holds a Boolean.
                final Boolean tagRequired = (Boolean) v.getTag(R.string.tag_required);
                if (v instanceof TextInputLayout) {
                    TextInputLayout textInput = (TextInputLayout) v;
                    String value = textInput.getEditText().getText().toString();
                    if (!value.isEmpty()) {
                        // Clears any error left on the field by an earlier failed attempt.
                        textInput.setError(null);
                        textInputError = false;
                        return value;
                    } else {
                        if (tagRequired) {
                            textInput.setError("Valor requerido");
                            textInputError = true;
                            return "";
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Obtiene los datos de la orden y abre el formulario FATC o el formulario dinámico
     **/
    public void getOrderById(Bundle bundle, boolean form, boolean noPermiteRevisar) {
        ((LivActivity) activity).showProgressDialog("Cargando datos...");
        // Fetches the customer data of the global MEU order, then opens FactActivity (form true)
        // or FormActivity (form false) and shows InstructionsFragment under it. Result "1" offers
        // a retry only while the progress dialog is showing. Any other failure offers a retry with
        // the same arguments, or a close that clears the flow and restarts it.
        new GetOrderByIdTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                switch (result) {
                    case "0":
                        ((LivActivity) activity).dismissProgressDialog();
                        // The list is read by position: 0 phone, 1 email, 2 name, 3 RUT. The FATC
                        // path needs at least four entries and the form path at least two.
                        List<String> customerData = (List<String>) response;
                        if (form) {
                            ((LivActivity) activity).showProgressDialog("Abriendo Fatc");
                            // modemPhotoIsRequired is the opposite of noPermiteRevisar, so the "no
                            // permite revisar" path opens FATC without requiring the modem photo.
                            activity.startActivityForResult(new Intent(mContext, FactActivity.class)
                                    .putExtra("fromMeu", true)
                                    .putExtra("modemPhotoIsRequired", !noPermiteRevisar)
                                    .putExtra("correoCliente", customerData.get(1))
                                    .putExtra("nombreCliente", customerData.get(2))
                                    .putExtra("rutCliente", customerData.get(3)), FATC_FORM);
                        } else {
                            // The dynamic form is keyed by the global order id and gets the phone
                            // number and email from the fetched list.
                            Intent intent = new Intent(mContext, FormActivity.class)
                                    .putExtra("idOrder", glob.getMeuCustomerOrderId())
                                    .putExtra("phoneCustomer", customerData.get(0))
                                    .putExtra("emailCustomer", customerData.get(1))
                                    .putExtra("fromMEU", true);
                            // REQUEST_DINAMIC_FORM does not clash with the request codes above.
                            activity.startActivityForResult(intent, LivActivity.REQUEST_DINAMIC_FORM);
                        }
                        ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                        break;
                    case "1":
                        // As in nextStep, a "1" result is reported only while the progress dialog
                        // is still open.
                        if (((LivActivity) activity).getProgressDialog().isShowing()) {
                            ((LivActivity) activity).dismissProgressDialog();
                            Funciones.makeAlert(activity, "Atención", message, false)
                                    .setPositiveButton(activity.getString(R.string.action_retry), (dialog, which) -> {
                                        dialog.dismiss();
                                        getOrderById(bundle, form, noPermiteRevisar);
                                    }).create().show();
                        }
                        break;
                    default:
                        ((LivActivity) activity).dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                            dialog.dismiss();
                            getOrderById(bundle, form, noPermiteRevisar);
                        });
                        // Closing gives up on the order: the flow data is cleared and the flow
                        // restarts from its first step.
                        builder.setNegativeButton(R.string.action_close, (dialog, which) -> {
                            dialog.dismiss();
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();
                        });
                        builder.show();
                        break;
                }
            }
        }).execute(glob.getUserIdMeu(), glob.getMeuCustomerOrderId(), glob.isDarkTheme());
    }

    /**
     * Two chained requests. First the flows of the current activity are listed and the one named
     * "FLUJO FIBRA" is chosen; then StartFlowStepTask starts it and the first step is shown.
     * Unlike nextStep, these fragment swaps go on the back stack. When no flow has that name, the
     * progress dialog closes and nothing else happens.
     */
    public void getOnlyFlowOfFibra() {
        ((LivActivity) activity).showProgressDialog("Obteniendo flujo fibra...");
        GetFlowsOfToaActivityTask task = new GetFlowsOfToaActivityTask(false, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                switch (result) {
                    case "0":
                        ((LivActivity) activity).dismissProgressDialog();
                        List<FlowsData> flowsData = (List<FlowsData>) response;
                        FlowsData flow = null;
                        // The loop does not stop at a match, so when several flows share the name
                        // the last one in the list is used.
                        for (FlowsData fd : flowsData) {
                            if (fd.getFlowName().equals("FLUJO FIBRA")) {
                                flow = fd;
                            }
                        }
                        if (flow != null) {
                            // The progress dialog was already dismissed above, so this callback
                            // opens no dialog for its own success.
                            StartFlowStepTask task = new StartFlowStepTask("flujo fibra", false, new OnTaskFinishedListener() {
                                @Override
                                public void onFinish(String result, Object response, String message) {
                                    switch (result) {
                                        case "0":
                                            LivResponse livResponse = (LivResponse) response;
                                            // Only tipoId 0 to 3 are handled here; any other
                                            // tipoId, 6 included, leaves the screen as it is.
                                            switch (livResponse.getTipoId()) {
                                                case 0:
                                                    //Cerrar el LIV
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("LivResponse", livResponse);
                                                    ((LivActivity) activity).selectFragment(EndFragment.newInstance(bundle), true);
                                                    break;
                                                case 1:
                                                case 2:
                                                case 3:
                                                    bundle = new Bundle();
                                                    bundle.putSerializable("LivResponse", livResponse);
                                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), true);
                                                    break;
                                            }
                                            break;
                                        // On "-1" the flow is restarted without clearLivData,
                                        // unlike the failure branch of the flow list.
                                        case "-1":
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setMessage(message);
                                            builder.setPositiveButton(R.string.action_accept, (dialogInterface, i) -> {
                                                dialogInterface.dismiss();
                                                ((LivActivity) activity).iniciarLiv();

                                            });
                                            builder.show();
                                            break;
                                    }

                                }
                            });

                            // The flow is started for the global petition number, activity id and
                            // order id with the current coordinates and the chosen flow's id.
                            task.execute(mContext, Funciones.getDeviceIMEI(mContext), glob.getMeuCustomerNumPet(), glob.getMeuCustomerIdActivity(), glob.getMeuCustomerOrderId(), String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), flow.getFlowId());

                        }
                        break;
                    // Any result other than "0" from the flow list clears the flow data and
                    // restarts it once the message is accepted.
                    default:
                        ((LivActivity) activity).dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.action_accept, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            ((LivActivity) activity).clearLivData();
                            ((LivActivity) activity).iniciarLiv();

                        });
                        builder.show();
                        break;
                }

            }
        });
        // The flow list is requested by device IMEI and the global MEU activity id.
        task.execute(mContext, Funciones.getDeviceIMEI(mContext), glob.getMeuCustomerIdActivity());
    }

    /* ------------------------------------------------------------------------------------------------------------*/
    /* ---------------------------------------  METODOS RELACIONADOS CON Resource-Liv --------------------------------------------------*/
    public void getResources() {
        // clientData caches the parsed resources for the life of this object. When it is set, the
        // dialog is rebuilt from the cache with no request. Otherwise ConsultaResourcesLivTask
        // fetches the raw data and OrdenarInformacionTask turns it into bundles, which are cached
        // and displayed.
        if (clientData.getValue() != null) {
            showClientDataDialog(clientData.getValue());
        } else {
            // This progress dialog is local to the call and closes as soon as the first task
            // answers, before parsing begins.
            MaterialDialog progressD = Funciones.createProgressDialog(mContext, "Cargando...");
            progressD.show();

            ConsultaResourcesLivTask task = new ConsultaResourcesLivTask(mContext, glob.getMeuCustomePhoneNumber(), glob.getMeuCustomerNumPet(), glob.getMeuCustomerIdActivity(), "1", "0", (result, response, message) -> {
                if (progressD.isShowing()) {
                    progressD.dismiss();
                }
                switch (result) {
                    case "0":
                        try {
                            // The raw payload arrives in the message argument, not in response,
                            // and is what OrdenarInformacionTask parses.
                            OrdenarInformacionTask orden = new OrdenarInformacionTask(message, (result1, response1, message1) -> {
                                switch (result1) {
                                    case "0":
                                        ArrayList<Bundle> data = (ArrayList<Bundle>) response1;
                                        // postValue stores the list on the main thread later, so a
                                        // call made before that happens still finds clientData
                                        // empty and fetches again.
                                        clientData.postValue(data);
                                        showClientDataDialog(data);
                                        break;
                                }
                            });
                            // Only a parse result of "0" shows the dialog; other parse results
                            // show nothing.
                            orden.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // The fetch failed; the message is shown in an error alert and nothing is
                        // cached.
                        Funciones.makeErrorAlert(mContext, message, true).create().show();
                        break;
                }
            });
            task.execute();
        }
    }

    /**
     * Asks the server whether the technician may leave the flow for Toolbox, with the progress
     * dialog and LivActivity's timeout active while waiting. Both are switched off before any
     * branch runs. Only result "2" leaves the flow: MainActivity opens with the selected MEU order
     * and the flow data is cleared and restarted. "-1" offers a retry.
     */
    public void getResourceToaAndGoToToolbox() {
        ((LivActivity) mContext).showProgressDialog("Cargando...");
        ((LivActivity) mContext).setTimeout(true);
        GetResourceToaTask getResourceToaTask = new GetResourceToaTask(mContext, (result, response, message1) -> {
            ((LivActivity) mContext).setTimeout(false);
            ((LivActivity) mContext).dismissProgressDialog();
            switch (result) {
                case "2": // Meu customer
                    //Cerrar el LIV
                    mContext.startActivity(new Intent(mContext, MainActivity.class).putExtra("orderSelectedMeu", glob.getMeuOrderSelected()));
                    ((LivActivity) activity).clearLivData();
                    ((LivActivity) activity).iniciarLiv();
                    break;
                case "-1":
                    Funciones.makeAlert(activity, "Atención", message1, false)
                            .setNegativeButton(activity.getString(R.string.action_retry), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                // Retrying runs the whole method again, so the progress dialog and
                                // timeout are switched back on.
                                getResourceToaAndGoToToolbox();
                            })
                            .setPositiveButton(activity.getString(R.string.action_accept), (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                            }).create().show();
                    break;
                default: // caso de borde
                    Funciones.makeErrorAlert(mContext, message1, true).create().show();
                    break;
            }
        });
        getResourceToaTask.execute(glob.getUserIdMeu(), glob.getMeuCustomePhoneNumber(), glob.getMeuCustomerIdActivity());
    }

    /* ------------------------------------------WEB POTENCIA-----------------------------------------------------*/
    public void consultarWebPotencia(String area, String number) {
        // Queries the network table for an area and number. "0" opens the table dialog, "-2"
        // offers a retry with the same arguments, and any other code only shows the message.
        ConsultaWebPotenciaTask task = new ConsultaWebPotenciaTask(mContext, area, number);
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                switch (result) {
                    case "0":
                        showResultadoWebPotencia((ArrayList<WebPotenciaObject>) response);
                        break;
                    case "-2":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton("Reintentar", (dialog, which) -> {
                                    consultarWebPotencia(area, number);
                                    dialog.dismiss();
                                })
                                .setNegativeButton("Cerrar", (dialog, which) -> {
                                    dialog.dismiss();
                                }).create().show();
                        break;
                    default:
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton("Aceptar", (dialog, which) -> {
                                    dialog.dismiss();
                                }).create().show();
                        break;
                }
            }
        });
    }

    /**
     * Shows one table row per result. Each value must hold at least five ";"-separated fields,
     * read as vals[0] to vals[4], and the columns are placed as name, vals[3], vals[2], vals[1],
     * vals[4]. For example the value "T;2;5;1;R" gives the cells name, 1, 5, 2, R. The last cell
     * uses the object's colour as its background, so getColor must be a string that
     * Color.parseColor accepts, such as "#FF0000".
     */
    private void showResultadoWebPotencia(ArrayList<WebPotenciaObject> resultadoWebPotencia) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_resultado_web_potencia);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // The window animation style and the transparent background take effect when the dialog is
        // shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout LLtableContent = dialog.findViewById(R.id.ll_tab_view);

        // Cell text is white in dark theme and the secondary text colour otherwise; the range
        // column is always white on its colour.
        int textColor = glob.isDarkTheme() ? mContext.getResources().getColor(android.R.color.white) : mContext.getResources().getColor(R.color.secondary_text);

        TableLayout myLayout = new TableLayout(mContext);
        myLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Add header
        addTableHeader(myLayout, R.array.cabecera_tabla_estado_vecinos);
        String tipoCTO = "";
        for (WebPotenciaObject ret : resultadoWebPotencia) {
            TableRow row = new TableRow(mContext);
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            TextView nroCTO = new TextView(mContext);
            nroCTO.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            nroCTO.setTextColor(textColor);
            nroCTO.setText(ret.getName());
            nroCTO.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView tablaPuertoAdmi = new TextView(mContext);
            String puertoAdmi = null;
            // Fewer than five fields in a value throws ArrayIndexOutOfBoundsException when that
            // row is built.
            String[] vals = ret.getValue().split(";");
            // Overwritten by each row, so the CTO type label below shows the last row's first
            // field; with an empty list it shows only "Tipo CTO: ".
            tipoCTO = vals[0];
            puertoAdmi = vals[1];
            tablaPuertoAdmi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tablaPuertoAdmi.setTextColor(textColor);
            tablaPuertoAdmi.setText(puertoAdmi != null ? puertoAdmi : "");
            tablaPuertoAdmi.setGravity(Gravity.CENTER_HORIZONTAL);


            TextView tablaPuertosLibres = new TextView(mContext);
            String libres = null;
            libres = vals[2];
            tablaPuertosLibres.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tablaPuertosLibres.setTextColor(textColor);
            tablaPuertosLibres.setText(libres != null ? libres : "");
            tablaPuertosLibres.setGravity(Gravity.CENTER_HORIZONTAL);


            TextView tablaPuertoNokia = new TextView(mContext);
            String nokia = null;
            nokia = vals[3];
            tablaPuertoNokia.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tablaPuertoNokia.setTextColor(textColor);
            tablaPuertoNokia.setText(nokia != null ? nokia : "");
            tablaPuertoNokia.setGravity(Gravity.CENTER_HORIZONTAL);


            TextView tablaPesoRangoCTO = new TextView(mContext);
            String textoRango = null;
            textoRango = vals[4];
            tablaPesoRangoCTO.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tablaPesoRangoCTO.setTextColor(Color.WHITE);
            tablaPesoRangoCTO.setText(textoRango != null ? textoRango : "");
            tablaPesoRangoCTO.setGravity(Gravity.CENTER_HORIZONTAL);
            tablaPesoRangoCTO.setBackgroundColor(Color.parseColor(ret.getColor()));

            // The order of addView fixes the column order, which has to match the header array
            // cabecera_tabla_estado_vecinos.
            row.addView(nroCTO);
            row.addView(tablaPuertoNokia);
            row.addView(tablaPuertosLibres);
            row.addView(tablaPuertoAdmi);
            row.addView(tablaPesoRangoCTO);

            myLayout.addView(row);
        }
        // The table is built in memory first and attached to the dialog's container in one step.
        LLtableContent.addView(myLayout);
        ((TextView) dialog.findViewById(R.id.tipo_cto_webpotencia)).setText("Tipo CTO: " + tipoCTO);

        dialog.findViewById(R.id.btn_cerrar_resultado_web_potencia).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Adds one header row with a cell for each string of the given array resource, white text on
     * the header cell drawable, so the column count follows the array's length.
     */
    private void addTableHeader(TableLayout myLayout, int cabeceraParam) {
        TableRow row = new TableRow(mContext);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        String[] title = mContext.getResources().getStringArray(cabeceraParam);
        for (int i = 0; i < title.length; i++) {
            TextView textView = new TextView(mContext);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            textView.setText(title[i]);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.tabla_celda_cabecera);
            textView.setLayoutParams(rowParams);
            row.addView(textView);
        }
        myLayout.addView(row);
    }

    /**
     * Builds an accordion dialog from the resource bundles. Each kept bundle becomes a button
     * (labelled with VALUE) followed by a hidden panel of label/value rows taken from
     * IDENTIFICATION. Tapping a button opens its panel and closes every other one. Button and
     * panel ids come from str2int over TYPE plus VALUE, so entries with the same TYPE and VALUE
     * get the same id.
     */
    private void showClientDataDialog(ArrayList<Bundle> datosDelCliente) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_client_data);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout contenido = (LinearLayout) dialog.findViewById(R.id.contenido_client_data);

        // Parallel lists: position i in idBotones and position i in idContenidos belong to the
        // same entry, which the click handler relies on.
        ArrayList<Integer> idBotones = new ArrayList<>();
        ArrayList<Integer> idContenidos = new ArrayList<>();
        for (Bundle data : datosDelCliente) {
            String tiporesource = data.getString("TYPE");
            String idresource = data.getString("ID");
            // These TYPE values and, further down, the VALUE values "MODULO LIV", "CENTRAL
            // VIRTUAL" and "SERVICIO TELEVISION" are left out of the dialog.
            if (tiporesource.equals("DIAGEXPRE")) {
                continue;
            }

            if (tiporesource.equals("cajaTerminalOptica")) {
                continue;
            }
            if (tiporesource.equals("CAJA")) {
                continue;
            }
            Drawable imagenButton = null;

            // Checks that come later overwrite earlier ones, so a VALUE of SERVICIO TELEFONIA or
            // SERVICIO BANDA ANCHA replaces any icon chosen from TYPE; a TYPE with no match keeps
            // a null icon.
            if (tiporesource.equals("DIRECCION")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.cc_direct1);
            }

            if (tiporesource.equals("PRODUCTOS")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_prod2);
            }
            if (tiporesource.equals("PLANTA INTERNA")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_planta1);
            }
            if (tiporesource.equals("reclamosTecnico")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.ic_announcement_black_24dp);
            }
            if (tiporesource.equals("PLANTA EXTERNA")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_pe1);
            }
            if (tiporesource.equals("MASIVAS")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_masiva);
            }
            if (data.getString("VALUE").equals("SERVICIO TELEFONIA")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_stb1);
            }

            if (data.getString("VALUE").equals("SERVICIO BANDA ANCHA")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.vt_baf1);
            }
            if (data.getString("VALUE").equals("MODULO LIV")) {
                continue;
            }

            if (data.getString("VALUE").equals("CENTRAL VIRTUAL")) {
                continue;
            }
            if (data.getString("VALUE").equals("SERVICIO TELEVISION")) {
                continue;
            }
            if (tiporesource.equals("CAJA")) {
                continue;
            }
            if (tiporesource.equals("OLT")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.ic_logo_olt);
            }

            if (tiporesource.equals("ONT")) {
                imagenButton = mContext.getResources().getDrawable(R.drawable.ic_logo_ont);

            }
            Drawable imagenEncolerado = null;
            // For the ENCOLERAMIENTO entry, TYPE carries a code ("1", "2" or "3") that picks a
            // face icon; any other code leaves the icon null.
            if (data.getString("VALUE").equals("ENCOLERAMIENTO")) {
                switch (tiporesource) {
                    case "1":  //FELIZ
                        imagenEncolerado = mContext.getResources().getDrawable(R.drawable.feliz_verde);
                        break;
                    case "2": //SERIUS
                        imagenEncolerado = mContext.getResources().getDrawable(R.drawable.serius_client);
                        break;
                    case "3": //INSATISFECHO
                        imagenEncolerado = mContext.getResources().getDrawable(R.drawable.insatisfecho_client);
                        break;
                }
            }
            // The button and panel ids are derived from these strings through str2int, so the
            // "Boton" and "Contenido" prefixes keep the two ids of one entry apart in most cases.
            String nombre = "Boton" + data.getString("TYPE") + data.getString("VALUE");
            final String contenidoID = "Contenido" + data.getString("TYPE") + data.getString("VALUE");

            // inflar el layout
            LayoutInflater inflater;
            inflater = LayoutInflater.from(mContext);
            // Both layouts are inflated without a parent and are attached to the dialog's
            // container only after they are filled.
            LinearLayout contenidoDatalayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.contenidolayout, null, false);
            LinearLayout buttonlayout = (LinearLayout) inflater.inflate(R.layout.layoutbuttontopologica, null, false);
            Button boton = (Button) buttonlayout.findViewById(R.id.button1);
            boton.setText(data.getString("VALUE"));
            boton.setId(str2int(nombre));


            ArrayList<String> valores = data.getStringArrayList("BOTONES");
            ArrayList<String> arrayclientid = data.getStringArrayList("IDENTIFICATION");
            // Each IDENTIFICATION string holds ";"-separated fields of the form "label&value";
            // with no list the panel stays empty but the button is still added.
            if (arrayclientid != null) {
                for (String identification : arrayclientid) {
                    Boolean encolerado = false, repetido = false, pelos = false;
                    if (tiporesource.equals("CAJA") || tiporesource.equals("CAJA")) {
                        if (tiporesource.equals("cajaTerminalOptica")) {
                            pelos = true;
                            identification = identification + ";" + "btn&pelos";
                        }
                    }

                    // For example "Plan&Basico;Estado&Activo" splits into two fields and becomes
                    // two rows, "Plan" with "Basico" and "Estado" with "Activo".
                    String[] principal = identification.split(";");
                    String personalizacionDatos = "";
                    for (int i = 0; i < principal.length; i++) {
                        String[] info = principal[i].split("&");
                    /*logica de addtableRow*/
                        String textovalor = "";
                        // One inflated label/value row per field; the colours below depend on the
                        // dark-theme flag.
                        final LinearLayout tableRow = (LinearLayout) inflater.inflate(R.layout.layouttextotexto, null, false);
                        TextView labelView = (TextView) tableRow.findViewById(R.id.textView1);
                        labelView.setTextColor(mContext.getResources().getColor(R.color.primary_text));
                        if (glob.isDarkTheme()) {
                            labelView.setTextColor(Color.WHITE);
                        }
                        String tiposervicio = data.getString("VALUE");
                        TextView valueView = (TextView) tableRow.findViewById(R.id.textView2);
                        valueView.setTextColor(mContext.getResources().getColor(R.color.information_color));
                        if (glob.isDarkTheme()) {
                            valueView.setTextColor(mContext.getResources().getColor(R.color.information_color2));
                        }
                        if (i == 0 && data.getString("VALUE").equals("SERVICIO TELEVISION")) {
                            int colorAzul = Color.BLUE;
                            valueView.setBackgroundColor(colorAzul);
                            labelView.setBackgroundColor(colorAzul);
                            valueView.setTextColor(Color.WHITE);
                            labelView.setTextColor(Color.WHITE);


                        }
                        // A field with an empty label, such as "&X", is labelled " DECO :  ".
                        if (info[0].equalsIgnoreCase("")) {
                            labelView.setText(" DECO :  ");
                        } else {
                            labelView.setText(" " + info[0] + ":  ");
                        }
                        if (info[0].equals("Código COF")) {
                            labelView.setTextSize(18);
                            valueView.setTextSize(18);
                            valueView.setText("\n" + info[1]);
                        }
                        if (info[0].equals("Descripción COF")) {
                            labelView.setVisibility(View.GONE);
                            valueView.setTextSize(15);
                            valueView.setText("\n" + info[1]);

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(10, 10, 10, 10);
                            valueView.setLayoutParams(layoutParams);

                        }
                        // A field with no "&", such as "Plan", has one part and its value shows as
                        // "---"; otherwise the value text is info[1] followed by a space.
                        if (info.length == 1) {
                            valueView.setText("---");
                        } else {
                            valueView.setText(info[1] + " ");
                        }
                        if (tiposervicio.equals("SERVICIO TELEVISION")) {
                            String nVales = info[0] + ";" + info[1];
                            if (textovalor.compareTo("") == 0) {
                                textovalor = textovalor + nVales;
                            } else {
                                textovalor = textovalor + "&" + nVales;

                            }
                        }

                        // Telephony rows show a copy button. The trailing space added above is
                        // trimmed, so a row showing "22 " copies "22" to the clipboard and
                        // announces it in a toast.
                        if (tiposervicio.equals("SERVICIO TELEFONIA")) {
                            ImageButton imgButton = tableRow.findViewById(R.id.imageButton2);
                            final String phoneServ = valueView.getText().toString().trim();

                            imgButton.setVisibility(View.VISIBLE);
                            imgButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("phone", phoneServ);
                                    clipboard.setPrimaryClip(clip);
                                    String infomsg = String.format(Locale.getDefault(), "¡N° %s copiado al portapapeles!", phoneServ);
                                    Toasty.info(mContext, infomsg).show();
                                }
                            });
                        }
                        if (tiporesource.equals("DIRECCION")) {
                            String nVales = null;

                            if (info.length <= 1) {
                                nVales = info[0];
                            } else {
                                nVales = info[0] + ";" + info[1];
                            }
                            if (textovalor.compareTo("") == 0) {
                                textovalor = textovalor + nVales;
                            } else {
                                textovalor = textovalor + "&" + nVales;
                            }
                        }
                        if (tiposervicio.equals("SERVICIO TELEVISION")) {
                            tableRow.setVisibility(View.GONE);
                        } else {
                            tableRow.setVisibility(View.VISIBLE);
                        }

                        // Rows are appended in field order to this entry's panel.
                        contenidoDatalayout.addView(tableRow);

                        // When a row's label is REITERADAS or HISTORICAS and its value is not "0",
                        // a table is added under that row. It is built from the bundle's list
                        // stored under the same key, and each list entry is split on "//" into
                        // cells, so "a//b//c" gives a three-cell row.
                        if (info[0].equalsIgnoreCase("REITERADAS") && !info[1].equalsIgnoreCase("0")) {
                            ArrayList<String> messagesArray = data.getStringArrayList("REITERADAS");
                            TableLayout resultTableReiteradas = new TableLayout(mContext);
                            Tabla tabla = new Tabla(activity, resultTableReiteradas);
                            tabla.agregarCabecera(R.array.cabecera_tabla_reiteradas);
                            for (String trans : messagesArray) {
                                String[] vector = trans.split("//");

                                ArrayList<String> textviews = new ArrayList<String>();
                                for (int v = 0; v < vector.length; v++) {
                                    textviews.add(vector[v]);
                                }
                                tabla.agregarFilaTabla(textviews);
                            }
                            contenidoDatalayout.addView(resultTableReiteradas);
                        } else if (info[0].equalsIgnoreCase("HISTORICAS") && !info[1].equalsIgnoreCase("0")) {
                            // Same building steps as the REITERADAS table, using the HISTORICAS
                            // list and its own header.
                            ArrayList<String> messagesArray = data.getStringArrayList("HISTORICAS");

                            TableLayout resultTableHistoricas = new TableLayout(mContext);
                            Tabla tabla = new Tabla(activity, resultTableHistoricas);
                            tabla.agregarCabecera(R.array.cabecera_tabla_historicas);
                            for (String trans : messagesArray) {
                                String[] vector = trans.split("//");

                                ArrayList<String> textviews = new ArrayList<String>();
                                for (int v = 0; v < vector.length; v++) {
                                    textviews.add(vector[v]);
                                }
                                tabla.agregarFilaTabla(textviews);
                            }
                            contenidoDatalayout.addView(resultTableHistoricas);
                        }
                    }
                }
            }

            // Every panel starts collapsed; only a button tap opens one.
            contenidoDatalayout.setVisibility(View.GONE);
            // These hold the same list objects, so ids added for later entries are visible when a
            // button is tapped.
            final ArrayList<Integer> finalIdBotones = idBotones;
            final ArrayList<Integer> finalIdContenidos = idContenidos;
            final LinearLayout finalContenido = contenido;
            // Al mostrar un contenido se ocultan los contenidos de los demás botones
            boton.setOnClickListener(v -> {
                // The tapped button's position in the id list is skipped, and every other panel is
                // collected. If the tapped panel is hidden it is shown and the others are hidden;
                // if it is open it is only hidden. With three entries and the second open, tapping
                // the first shows the first and hides the second and third.
                int posicion;
                ArrayList<View> contenidos = new ArrayList<>();
                ArrayList<Button> botones = new ArrayList<>();
                // Ids are looked up by value, so if two buttons share an id the first position is
                // treated as the tapped one.
                posicion = finalIdBotones.indexOf(v.getId());
                for (int i = 0; i < finalIdBotones.size(); i++) {
                    if (i != posicion) {
                        Button botoncito = finalContenido.findViewById(finalIdBotones.get(i));
                        View contenidoni = finalContenido.findViewById(finalIdContenidos.get(i));
                        botones.add(botoncito);
                        contenidos.add(contenidoni);
                    }
                }
                if (contenidoDatalayout.getVisibility() == View.GONE) {
                    contenidoDatalayout.setVisibility(View.VISIBLE);
                    for (int j = 0; j < botones.size(); j++) {
                        contenidos.get(j).setVisibility(View.GONE);
                    }
                } else {
                    contenidoDatalayout.setVisibility(View.GONE);
                }
            });

            // The ENCOLERAMIENTO button gets only its face icon on the right; every other button
            // gets its type icon on the left and a down arrow on the right.
            if (data.getString("VALUE").equals("ENCOLERAMIENTO")) {
                boton.setCompoundDrawablesWithIntrinsicBounds(null, null, imagenEncolerado, null);
            } else {
                boton.setCompoundDrawablesWithIntrinsicBounds(imagenButton, null, mContext.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp), null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && glob.isDarkTheme()) {
                    // Color.WHITE is 0xFFFFFFFF, opaque white, which matches the white text
                    // used in dark theme. Drawable tinting is only called on API 23 (M) and up.
                    boton.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                }
            }


            // Button and panel are appended as a pair, so the dialog keeps the data order minus
            // the skipped entries.
            contenido.addView(buttonlayout);
            contenidoDatalayout.setId(str2int(contenidoID));
            contenido.addView(contenidoDatalayout);
            // White button text in dark theme is applied only on API 23 and up, the same condition
            // as the icon tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && glob.isDarkTheme()) {
                boton.setTextColor(Color.WHITE);

            }
            // The ids are registered only after the views are added, so the click handlers find
            // this pair in the container by id.
            idContenidos.add(str2int(contenidoID));
            idBotones.add(boton.getId());

        }
        ((Button) dialog.findViewById(R.id.btn_close_data_client)).setOnClickListener(v -> dialog.dismiss());

        // The dialog can be closed by its button, by Back or by touching outside it.
        dialog.show();

    }

    /**
     * ***************************************************************************************************
     */
    // FLUJO IPTV WIFI DESIGN: CREAR UNA ORDEN Y OBTENER EL FOLIO INTERNO DE TOOLBOX

    /**
     * Obtiene la configuración de Wifi Design y luego crea la orden
     */
    public void loadWifiConfigurations(final Fragment fragment, final int idLiv) {
        ((LivActivity) mContext).showProgressDialog("Cargando Configuraciones de Wifi Design...");
        ((LivActivity) mContext).setTimeout(true);
        // Loads the Wifi Design configuration for this device with the progress dialog and timeout
        // active. On "0" the timeout stops and createOrder runs for the same idLiv, so the order
        // is created only after a successful load. Any other code ends in a dialog whose close
        // button finishes LivActivity.
        ConfiguracionTask task = new ConfiguracionTask(mContext, Funciones.getDeviceId(mContext));
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                switch (result) {
                    case "0":
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        createOrder(idLiv);
                        break;
                    case "-1":
                        // A "-1" result is reported only when LivActivity's isTimeout check for
                        // this fragment returns true and the progress dialog is still open;
                        // otherwise it is dropped.
                        if (((LivActivity) activity).isTimeout(fragment)) {
                            if (((LivActivity) activity).getProgressDialog().isShowing()) {
                                ((LivActivity) activity).setTimeout(false);
                                ((LivActivity) activity).dismissProgressDialog();
                                Funciones.makeAlert(activity, activity.getString(R.string.title_aviso), message, false)
                                        .setPositiveButton(activity.getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Retrying calls the whole method again, which
                                                // switches the progress dialog and timeout back on.
                                                loadWifiConfigurations(fragment, idLiv);
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.action_close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((LivActivity) activity).finish();
                                            }
                                        }).show();
                            }
                        }
                        break;
                    // Any other code stops the timeout and offers only a close button, which
                    // finishes the activity.
                    default:
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, mContext.getString(R.string.title_aviso), message, false)
                                .setPositiveButton(mContext.getString(R.string.action_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((LivActivity) activity).finish();
                                    }
                                }).show();
                        break;
                }
            }
        });

    }

    /**
     * Crea una orden y guarda el "workOrderInternalID" obtenido
     */
    public void createOrder(int idLiv) {
        // Creates the Wifi Design order for the global MEU phone number and the given idLiv. On
        // success the returned internal order id is stored in the global state. "1" offers retry
        // or close while the progress dialog is showing, and any other code finishes the activity
        // once acknowledged.
        String phone = glob.getMeuCustomePhoneNumber();
        ((LivActivity) mContext).showProgressDialog("Cargando información...");
        // The phone number fills two arguments; the literals "0", "TEST" and "0" and the idLiv
        // text complete the request.
        CreateOrderTask task = new CreateOrderTask(mContext, Funciones.getDeviceId(mContext), phone, phone, "0", "TEST", "0", String.valueOf(idLiv));
        task.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object response, String message) {
                switch (result) {
                    case "0":
                        ((LivActivity) mContext).dismissProgressDialog();
                        String workOrderInternalID = (String) response;
                        // Stored on the application object so that other screens of the Wifi
                        // Design flow can read it.
                        glob.setWifiInternalOrder(workOrderInternalID);
                        break;
                    case "1":
                        if (((LivActivity) mContext).getProgressDialog().isShowing()) {
                            ((LivActivity) mContext).dismissProgressDialog();
                            Funciones.makeAlert(mContext, "Atención", message, false)
                                    .setPositiveButton(mContext.getString(R.string.action_retry), (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        createOrder(idLiv);
                                    })
                                    .setNegativeButton(mContext.getString(R.string.action_close), (dialogInterface, i) -> {
                                                dialogInterface.dismiss();
                                                ((LivActivity) mContext).finish();
                                            }
                                    ).create().show();
                        }
                        break;
                    default:
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, mContext.getString(R.string.title_aviso), message, false)
                                .setPositiveButton(mContext.getString(R.string.action_close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((LivActivity) mContext).finish();
                                    }
                                }).show();
                        break;
                }
            }
        });
    }

    /**
     * Método que cambia un STRING a numero entero
     */
    public static int str2int(String str) {
        // Turns a string into a view id. Each character's Character.getNumericValue (digits 0-9,
        // letters 10-35 in either case, -1 for characters without a value such as spaces) is
        // multiplied by a weight of 1, 11, 21 and so on. For example "Ab" gives 10×1 + 11×11 =
        // 131. Different strings can give the same number: "B0" and "01" both give 11.
        char[] chars = str.toCharArray();
        int res = 0, factor = 1;
        for (char aChar : chars) {
            res += Character.getNumericValue(aChar) * factor;
            // The weight grows by 10 per character, not by a power of ten, so each position does
            // not get its own range of values.
            factor += 10;
        }
        // int arithmetic wraps silently on overflow, and the sum can be zero or negative when many
        // characters have no numeric value.
        return res;
    }
}
