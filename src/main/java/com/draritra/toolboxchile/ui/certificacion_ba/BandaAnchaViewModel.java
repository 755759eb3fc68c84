/*
 * Runs the broadband certification step of a guided flow and reports its outcome so the flow can
 * move to its next step. startCertification records the Wi-Fi SSID, then fetches the client IP
 * once, caching it in clientIp. It then runs CertificarDSLTask, whose result is published through
 * LiveData fields the screen observes. next turns those flags into a result code and sends it with
 * the current LivResponse through InstructionsFlowStepTask. It then opens the fragment or activity
 * that matches the returned step. The hosting context must be a LivActivity, because progress
 * dialogs, navigation and location are all reached by casting mContext.
 */
package com.draritra.toolboxchile.ui.certificacion_ba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.CertificarDSLTask;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.DiagnosticoExpressActivity;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.LivViewModel;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Holds certification state across configuration changes. Most methods use mContext and glob, so
 * startCertification must run before getIpClient, certificarDSL or next.
 */
public class BandaAnchaViewModel extends ViewModel {

    /**
     * True only after CertificarDSLTask reports "0". The other outcomes and setCertifyDslCorrecto
     * can set it back to false.
     */
    private MutableLiveData<Boolean> certifyDslCorrecto;
    /**
     * Set only when CertificarDSLTask reports "-2". next gives it priority over certifyDslCorrecto
     * when it builds the result code.
     */
    private MutableLiveData<Boolean> isTimeout;
    /**
     * Stays empty unless the Wi-Fi network was connected during some startCertification call. A
     * later call without Wi-Fi keeps the earlier SSID.
     */
    private MutableLiveData<String> wifiSSID;
    /**
     * Holds the list returned by a successful certification. It starts as an empty list, not null.
     */
    private MutableLiveData<ArrayList<String>> certificationResponse;
    /**
     * Holds the error text from the last failed or timed-out certification.
     */
    private MutableLiveData<String> messageError;
    /**
     * An empty string means the IP has not been fetched yet. Once set, it is reused by later
     * certifications and passed on to the flow step and the voice certification activity.
     */
    private MutableLiveData<String> clientIp;

    /**
     * The flow step that is being answered. next reads its workflow, liv, detail, flow and form
     * identifiers to build the step request.
     */
    private LivResponse livResponse;
    private RequestQueue mRequestQueue;
    private Globales glob;
    /**
     * Must be a LivActivity, because getIpClient, next and their callbacks cast it to reach
     * dialogs and navigation.
     */
    private Context mContext;

    /**
     * Every LiveData starts with a non-null value. next unboxes isTimeout and certifyDslCorrecto,
     * and startCertification calls isEmpty on clientIp, so a null value here would fail.
     */
    public BandaAnchaViewModel() {
        certifyDslCorrecto = new MutableLiveData<>(false);
        isTimeout = new MutableLiveData<>(false);
        wifiSSID = new MutableLiveData<>("");
        certificationResponse = new MutableLiveData<>(new ArrayList<>());
        messageError = new MutableLiveData<>("");
        clientIp = new MutableLiveData<>("");
    }

    // Metodo inicial para la ejecucion del proceso de certificacion de banda ancha
    public void startCertification(Context context, LivResponse livResp) {
        mContext = context;
        // Globales is the application object and supplies the customer activity id, phone number
        // and theme flag used later.
        glob = (Globales) context.getApplicationContext();
        // The request queue is created on the first startCertification call and reused afterwards.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(mContext);
        livResponse = livResp;
        // The Wi-Fi state is queried through the older NetworkInfo API. The SSID is read only when
        // that network reports CONNECTED.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi.getState() == NetworkInfo.State.CONNECTED) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            wifiSSID.setValue(wifiInfo.getSSID());
        }
        // The IP is fetched only on the first run, or after a fetch never succeeded. A non-empty
        // cached IP goes straight to certification.
        if (clientIp.getValue().isEmpty()) {
            getIpClient();
        }
        else {
            certificarDSL();
        }
    }

    // Obtener IP del cliente
    private void getIpClient() {
        ((LivActivity)mContext).showProgressDialog("Obteniendo ip del cliente..."); //Se muestra dialogProgress
        // The IP service URL comes from a string resource. Its JSON reply must contain an "ip"
        // field.
        String url = mContext.getResources().getString(R.string.url_requestip);
        JsonObjectRequest clientIpRequest = new JsonObjectRequest(url, null, response -> {
            ((LivActivity)mContext).dismissProgressDialog(); //Se oculta dialogProgress
            try {
                // When the "ip" field is present, the value is cached and certification starts in
                // the same callback. Certification therefore only begins after the IP is known.
                clientIp.setValue(response.getString("ip"));
                certificarDSL();
            } catch (JSONException e) {
                e.printStackTrace();
                ((LivActivity) mContext).dismissProgressDialog();
                // The dialog theme follows the app's dark-theme setting in Globales.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("Atención");
                builder.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
                // Because the dialog cannot be cancelled, retry is the only way out, and each
                // retry re-enters getIpClient with a new request and progress dialog.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                    // A retry after a parse failure repeats the whole request, not just the
                    // parsing.
                    getIpClient();
                    dialog.dismiss();
                });
                builder.show();
            }
        }, error -> {
            ((LivActivity)mContext).dismissProgressDialog(); //Se oculta dialogProgress
            // A network failure shows the same retry-only dialog as a parse failure.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setTitle("Atención");
            builder.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                getIpClient();
                dialog.dismiss();
            });
            builder.show();
        });
        // The request runs on the shared queue. That queue is stopped in onCleared.
        mRequestQueue.add(clientIpRequest);
    }

    // Metodo para la ejecución del proceso de certificación de DSL
    private void certificarDSL() {
        // Clears the timeout flag from any earlier run, so next cannot report TOUT left over from
        // a previous attempt.
        isTimeout.setValue(false);
        // The task is keyed by the customer activity id and phone number held in Globales. Its
        // string result code picks one of three outcomes below.
        new CertificarDSLTask(mContext, glob.getMeuCustomerIdActivity(), glob.getMeuCustomePhoneNumber()).execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String resultado, Object result, String error) {
                switch (resultado){
                    case "0":
                        // Certificacion realizada sin problema
                        certifyDslCorrecto.setValue(true);
                        // On code "0", the task's result object is treated as a list of strings
                        // and published as-is to observers.
                        ArrayList<String> response = (ArrayList<String>) result;
                        certificationResponse.setValue(response);
                        break;
                    // Code "-2" marks a timeout. The error text is still published, and isTimeout
                    // makes next send TOUT.
                    case "-2":
                        // Obtenemos un TimeOut
                        certifyDslCorrecto.setValue(false);
                        isTimeout.setValue(true);
                        messageError.setValue(error);
                        break;
                    // Any other code, including an unexpected one, counts as a failed
                    // certification and leads next to send NOK.
                    default:
                        // El proceso de certificacion no se realizo correctamente
                        certifyDslCorrecto.setValue(false);
                        messageError.setValue(error);
                        break;
                }
            }
        });
    }

    @Override
    protected void onCleared() {
        // Stopping the queue when the ViewModel is destroyed keeps pending IP requests from
        // calling back into a finished screen.
        super.onCleared();
        if (mRequestQueue != null)
            mRequestQueue.stop();
    }

    /**
     * The getters return the mutable holders, except getMessageError, so observers could also
     * change these values.
     */
    public MutableLiveData<String> getWifiSSID() {
        return wifiSSID;
    }

    public MutableLiveData<ArrayList<String>> getCertificationResponse() {
        return certificationResponse;
    }

    public MutableLiveData<Boolean> getCertifyDslCorrecto() {
        return certifyDslCorrecto;
    }

    public LiveData<String> getMessageError() {
        return messageError;
    }

    public void setCertifyDslCorrecto(Boolean correct){
        certifyDslCorrecto.setValue(correct);
    }

    // Notificacion de banda ancha
    public void showBANotification(Context context, String data){
        // The dialog body is the certificacion_ba_acs layout, with the given text put into its
        // tv_content view.
        View view = LayoutInflater.from(context).inflate(R.layout.certificacion_ba_acs, null, false);
        TextView mensaje = view.findViewById(R.id.tv_content);
        mensaje.setText(data);

        if(view!=null) {
            // The alert builder is created by Funciones.makeWaitAlert with the inflated view and
            // true, and it is shown at once.
            AlertDialog.Builder myBuild = Funciones.makeWaitAlert(context,view,true);
            myBuild.show();
        }
    }

    //Llamada a liv con el resultado de certificacion
    public void next(Activity activity){
        // Customer number, activity id, phone number and technician name for the activities
        // launched below come from the application object.
        Globales globalData = ((Globales) mContext.getApplicationContext());
        // isTimeout is checked first, so a timeout reports TOUT even if certifyDslCorrecto is
        // true. isTimeout is cleared when a new certification starts, and setCertifyDslCorrecto
        // does not touch it.
        String resultCode;

        // Depende del resultado de certificacion, se asigna el valor del resultado para el liv
        if(isTimeout.getValue())
            resultCode = "TOUT";
        else if (certifyDslCorrecto.getValue())
            resultCode = "OK";
        else
            resultCode = "NOK";
        ((LivActivity)mContext).showProgressDialog("Continuando...");
        // The step request sends the device id, the current step's identifiers, resultCode, the
        // cached client IP and the activity's latitude and longitude. The reply callback then
        // routes on the returned step.
        new InstructionsFlowStepTask(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String resultado, Object result, String error) {
                // The task reports "0" with the next LivResponse. Codes "1" and "2" lead to a
                // retryable error alert, and "-1" to a restart of the flow.
                switch(resultado) {
                    case "0":
                        ((LivActivity) mContext).dismissProgressDialog();
                        LivResponse livSiguientePaso = (LivResponse) result;
                        // Type ids 1 to 3 open a working step, and 0 opens the end screen. Any
                        // other id leaves the current screen in place, with the progress dialog
                        // already dismissed.
                        switch (livSiguientePaso.getTipoId()) {
                            case 1:
                            case 2:
                            case 3:
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("LivResponse", livSiguientePaso);
                                // The step type name is checked before the form id, so a
                                // certification type wins even if a form id is also present.
                                if (livSiguientePaso.getTipoName().equals("CERTIFICAR_BANDA_ANCHA"))
                                    ((LivActivity) activity).selectFragment(BandaAnchaFragment.newInstance(bundle), false);
                                else if (livSiguientePaso.getTipoName().equals("CERTIFICAR_IPTV") || livSiguientePaso.getTipoName().equals("CERTIFICAR_HSI")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo Corrección y Certificación...");
                                    // Maps the step name to the technology passed to the
                                    // correction and certification activity, for example
                                    // CERTIFICAR_HSI becomes "HSI".
                                    String techType = "";
                                    switch (livSiguientePaso.getTipoName()){
                                        case "CERTIFICAR_IPTV":
                                            techType = "IPTV";
                                            break;
                                        case "CERTIFICAR_HSI":
                                            techType = "HSI";
                                            break;
                                    }
                                    Intent intent = new Intent(mContext, CorreccionCertificacionActivity.class);
                                    intent.putExtra("TECH_TYPE", techType);
                                    intent.putExtra("fromLIV",true);
                                    ((LivActivity)mContext).startActivityForResult(intent,LivViewModel.REQUEST_CERTIFICATIONS);

                                    ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                }
                                else if (livSiguientePaso.getTipoName().equals("CERTIFICAR_IPTV_DIAG_EXPRESS")) {
                                    ((LivActivity) activity).showProgressDialog("Abriendo Diagnóstico Express...");
                                    // The express diagnostic activity gets the customer's
                                    // appointment number, activity id and subscriber id from
                                    // Globales, and always uses IPTV as its technology.
                                    Intent intentDiag = new Intent(mContext, DiagnosticoExpressActivity.class)
                                            .putExtra("apptNumber", globalData.getMeuCustomerNumPet())
                                            .putExtra("activityId", globalData.getMeuCustomerIdActivity())
                                            .putExtra("subscriberId", globalData.getMeuCustomePhoneNumber())
                                            .putExtra("fromLIV", true)
                                            .putExtra("TECH_TYPE","IPTV");
                                    ((LivActivity) mContext).startActivityForResult(intentDiag, LivViewModel.REQUEST_CERTIFICATIONS);
                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                }
                                else if (livSiguientePaso.getTipoName().equals("CERTIFICAR_VOZ")) {
                                    Intent intent = new Intent(mContext, CertifySTBActivity.class);
                                    // The petition for the voice certification activity is built
                                    // from the technician name and the customer's activity id,
                                    // appointment number and phone number. The other item fields
                                    // are empty strings.
                                    intent.putExtra("CurrentPetition",new Petition(globalData.getTechnicianName(), new ToaPetitionItem(globalData.getMeuCustomerIdActivity(), globalData.getMeuCustomerNumPet(), globalData.getMeuCustomePhoneNumber(), "", "", "", "",""), null));
                                    intent.putExtra("origen","liv");
                                    intent.putExtra("ipClient",clientIp.getValue());

                                    ((LivActivity) mContext).startActivityForResult(intent, LivViewModel.REQUEST_CERTIFICATIONS);
                                    // This flag tells the instructions fragment that a voice
                                    // certification was launched from this step.
                                    bundle.putBoolean("vozIsRunning", true);
                                    ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                }
                                // En este punto manejamos el identificador del formulario
                                else if(livSiguientePaso.getTipoContentFormId().equals("100"))
                                    ((LivActivity) mContext).selectFragment(SeleccionCanalFragment.newInstance(bundle), false);
                                else if(livSiguientePaso.getTipoContentFormId().equals("101"))
                                    ((LivActivity)mContext).selectFragment(HeatMapTutorialFragment.newInstance(bundle), false);
                                else if(livSiguientePaso.getTipoContentFormId().equals("102")) {
                                    // The floor label comes from tipoContent. "1" gives "piso 1",
                                    // a number n above 1 gives "piso n-1" (so "3" gives "piso 2"),
                                    // and a non-numeric or null value falls back to "piso".
                                    String floorName = "piso";
                                    try {
                                        floorName = livSiguientePaso.getTipoContent().equals("1") ? "piso 1" : "piso " + (Integer.parseInt(livSiguientePaso.getTipoContent()) - 1);
                                    } catch (Exception ex) {
                                        floorName = "piso";
                                    }
                                    bundle.putString("name", floorName);
                                    // resetData false is passed to the heat map fragment along
                                    // with the floor name.
                                    bundle.putBoolean("resetData", false);
                                    ((LivActivity) mContext).selectFragment(HeatMapFragment.newInstance(bundle), false);
                                }
                                else if(livSiguientePaso.getTipoContentFormId().equals("103"))
                                    ((LivActivity)mContext).selectFragment(SpeedTestFragment.newInstance(bundle), false);
                                else if(livSiguientePaso.getTipoContentFormId().equals("105"))
                                    ((LivActivity)mContext).selectFragment(HeatmapPlantFragment.newInstance(bundle), false);
                                else
                                    ((LivActivity) mContext).selectFragment(InstructionsFragment.newInstance(bundle), false);
                                break;
                            case 0:
                                // Type id 0 ends the flow, and the step is handed to EndFragment
                                // in its own bundle.
                                bundle = new Bundle();
                                bundle.putSerializable("LivResponse", livSiguientePaso);
                                ((LivActivity) mContext).selectFragment(EndFragment.newInstance(bundle), false);
                                break;
                        }
                        break;
                    case "1":
                        // The alert appears only while the progress dialog is still visible. If it
                        // has already been dismissed, code "1" does nothing visible.
                        if(((LivActivity) mContext).getProgressDialog().isShowing()) {
                            ((LivActivity) mContext).dismissProgressDialog();
                            Funciones.makeAlert(mContext, "Atención", error, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry),
                                    (dialog, which) -> {
                                        dialog.dismiss();
                                        // Retry repeats next from the start, recomputing
                                        // resultCode from the current flags and resending the same
                                        // step.
                                        next(activity);
                                    }
                                ).create().show();
                        }
                        break;
                    // Code "2" first clears the activity's timeout state, then offers the same
                    // retry as code "1" using the passed activity.
                    case "2":
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        // Se muestra mensaje de error con la opcion de reintentar
                        AlertDialog.Builder builderError = Funciones.makeAlert(activity, "Atención",
                                error, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    next(activity);
                                });
                        builderError.create().show();
                        break;
                    // Code "-1" offers no retry. Accepting clears the stored flow data and starts
                    // the flow again from its beginning.
                    case "-1":
                        ((LivActivity) mContext).dismissProgressDialog();
                        // Mostrar mensaje sin opcion de reintentar; al aceptar se reinicia el liv
                        AlertDialog.Builder noRetryBuilder = new AlertDialog.Builder(mContext);
                        noRetryBuilder.setMessage(error);
                        noRetryBuilder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((LivActivity) mContext).clearLivData();
                                ((LivActivity) mContext).iniciarLiv();
                            }
                        });
                        noRetryBuilder.show();
                        break;
                }
            }
        }).execute(mContext, Funciones.getDeviceId(mContext), livResponse.getIdWorkflowEvent(),
                livResponse.getIdLiv().toString(), livResponse.getIdLivDetail().toString(),
                resultCode,clientIp.getValue(), null, livResponse.getSendRequestType(),
                String.valueOf(((LivActivity)mContext).getLatitude()), String.valueOf(((LivActivity)mContext).getLongitude()),
                livResponse.getIdFlow(), null, livResponse.getTipoContentFormId(),
                ((LivActivity)mContext).getHeaderId());
    }
}
