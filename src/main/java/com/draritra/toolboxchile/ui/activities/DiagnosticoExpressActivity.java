/*
 * Runs an express diagnostic for the technology type passed in the intent and shows its outcome. A
 * launch click requests a client IP from the URL in R.string.url_requestip, then starts
 * CertifyIPTVTask, whose listener only reports progress, errors and warnings. The outcome arrives
 * later as a "CERTIFICATION_EXPRE" broadcast. That broadcast either offers signal buttons, whose
 * click resumes certification through continuarCertificacion using the hada id and signal stored
 * in Globales, or renders the result and backend responses and records OK, NE or NOK in Globales.
 * When opened with fromLIV, a timer offers limited retries while no broadcast arrives, and leaving
 * with tech type IPTV returns ipClient and status to the caller.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.CustomExpandibleListAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Certifications;
import com.draritra.toolboxchile.objects.CyC.Result;
import com.draritra.toolboxchile.objects.CyC.Signal;
import com.draritra.toolboxchile.objects.Ip;
import com.draritra.toolboxchile.objects.MsgExt;
import com.draritra.toolboxchile.objects.SOResponse;
import com.draritra.toolboxchile.tasks.CertifyIPTVTask;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CertifyData;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.Response;
import com.draritra.volley.VolleyError;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties the launch request, the certification task, the result broadcast and the retry timer
 * together through shared fields: the progress dialog, the Globales instance and the timer state.
 */
public class DiagnosticoExpressActivity extends AppCompatActivity {

    private static String TAG = DiagnosticoExpressActivity.class.getSimpleName();

    private RelativeLayout principal_content_DE;
    private TextView txt_hadaDisplayNameDE,txtFechaEnvio,txtFechaRecibido,txtEstado,txtResultado;
    private LinearLayout content_signals_diagExpress,contentlayout;
    private ScrollView scrollViewDiagExpress;
    private ImageView icEstado,icResultado;
    private Button btLanzar;
    private ExpandableListView listView;

    /**
     * Progress dialog created anew on each launch click. The task listeners, the receiver, the
     * timer dialogs and continuarCertificacion all reuse or dismiss it.
     */
    ProgressDialog dialog;
    private Context mContext;
    /**
     * Holds the IP returned by the request; its value is sent to the task and returned to the
     * caller as ipClient.
     */
    private Ip ip = new Ip();
    /**
     * Layout inflated once per selectable signal in openCertWithSignals; its buttonSignal child
     * becomes the button.
     */
    int botonSignal = R.layout.button_signalname;
    /**
     * Application-wide store for the per-technology results, the chosen hada id and signal, the
     * retry limits and the theme flag.
     */
    private Globales glob;
    private RequestQueue mRequestQueue;

    private String apptNumber,
            IMEI,
            activityId,
            subscriberId,
            techType,
            response,
            message = "";
    /**
     * Parsed form of the MsgExt string of a final result. It stays null when that string is
     * malformed or empty.
     */
    private MsgExt messageExt = null;

    /**
     * Turns on the retry timer, the "next" menu item and the result sent back to the caller when
     * the activity finishes.
     */
    private boolean fromLIV;
    /**
     * Child lines of the group being built in initData; a new list is created for each group.
     */
    private ArrayList<String> Mensajes;
    private String[] parents;
    /**
     * One entry per backend response; initData turns each entry into one group of the expandable
     * list.
     */
    private ArrayList<SOResponse> listData = new ArrayList<>();
    private ArrayList<ArrayList<String>> childList;
    private Result dataResult = null;

    Typeface face;
    /**
     * Error dialog kept together with builderErrorShowing so repeated error broadcasts show only
     * one dialog at a time.
     */
    AlertDialog builderError;
    private boolean builderErrorShowing = false;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * count is the number of startTimer calls made so far and is compared with the try limit from
     * Globales.
     */
    private int secondsToWaitNotif,count=0;
    /**
     * timePassed flips on each timer tick. isRetryNumbersComplete marks the last allowed try, so
     * its timeout shows the end dialog instead of the retry dialog.
     */
    private boolean timePassed = false,isRetryNumbersComplete = false;

    public static final String BROADCAST_ACTION = "com.draritra.toolboxchile.diagnosticoexpress";
    private BroadcastReceiver mMessageReceiver;
    /**
     * Counts broadcasts received since the last launch or continuation, including ones with no
     * payload.
     */
    int cont_reciver = 0;

    /**
     * Sets up the toolbar, reads the intent extras, binds the views, installs the launch handler
     * and registers the result receiver, which stays registered until onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostico_express);

        Toolbar toolbar = (Toolbar) findViewById(R.id.diagExpreToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mContext = this;
        glob = (Globales)getApplicationContext();

        mRequestQueue = Volley.newRequestQueue(mContext);

        IMEI = Funciones.getDeviceIMEI(mContext);

        // When there are no extras, the string fields stay null and fromLIV stays false.
        if(getIntent()!=null) {
            if (getIntent().getExtras() != null) {
                apptNumber = getIntent().getStringExtra("apptNumber");
                activityId = getIntent().getStringExtra("activityId");
                subscriberId = getIntent().getStringExtra("subscriberId");
                techType = getIntent().getStringExtra("TECH_TYPE");
                fromLIV = getIntent().getBooleanExtra("fromLIV",false);
            }
        }

        getSupportActionBar().setSubtitle(techType);

        principal_content_DE = (RelativeLayout) findViewById(R.id.principal_content_DE);
        scrollViewDiagExpress = (ScrollView)findViewById(R.id.scrollViewDiagExpress);
        txt_hadaDisplayNameDE = (TextView)findViewById(R.id.txt_hadaDisplayNameDE);
        content_signals_diagExpress = (LinearLayout) findViewById(R.id.content_signals_diagExpress);
        contentlayout = (LinearLayout) findViewById(R.id.content_iptv_signals);

        btLanzar = (Button) findViewById(R.id.btDELanzar);
        btLanzar.setTypeface(face);

        // This handler is installed before the result views below are looked up. That works
        // because its body only runs on a click, after onCreate has finished binding them.
        btLanzar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cont_reciver = 0;

                // The pattern gives the date followed by a 24-hour time with seconds, in the
                // default locale.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date d = new Date();
                String time = s.format(d);
                txtFechaEnvio.setText(time);
                txtFechaRecibido.setText("");

                // Dims and disables the button so no second run starts while one is pending. The
                // cancel, error, warning and result paths turn it back on.
                btLanzar.setAlpha(.5f);
                btLanzar.setEnabled(false);
                icEstado.setImageResource(android.R.drawable.presence_away);
                txtEstado.setText("ENVIANDO");
                txtResultado.setText("");
                icResultado.setImageResource(0);
                listView.setVisibility(View.GONE);

                // Follows the app's dark-theme flag. Because the dialog is not cancelable, the
                // user cannot dismiss it by touching outside or pressing back.
                dialog = new ProgressDialog(mContext,(glob.isDarkTheme())?ProgressDialog.THEME_HOLO_DARK:ProgressDialog.THEME_HOLO_LIGHT);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setMessage("Obteniendo Diagnóstico Express...");
                // Puts the screen back into the "not sent" state if the dialog is ever cancelled.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        txtFechaEnvio.setText("");
                        txtFechaRecibido.setText("");

                        btLanzar.setAlpha(1f);
                        btLanzar.setEnabled(true);
                        icEstado.setImageResource(android.R.drawable.presence_offline);
                        txtEstado.setText("NO ENVIADO");
                        listView.setVisibility(View.GONE);

                        dialog.dismiss();
                    }
                });
                dialog.show();

                String urlIP = mContext.getResources().getString(R.string.url_requestip);
                // The response must be a JSON object with an "ip" field. Success continues into
                // the certification task; any request failure goes to the error listener below.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(urlIP, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A missing "ip" key throws JSONException. It is caught below
                                    // and only printed.
                                    ip.setIp(response.getString("ip"));
                                    Funciones.hideSoftKeyboard((Activity) mContext);

                                    // The timer starts only for LIV launches and only after an IP
                                    // was obtained, so a failed IP request never triggers a retry
                                    // dialog.
                                    if(fromLIV)
                                        startTimer();

                                    // The two "NULL" arguments take the place of the hada id and
                                    // signal name on the first pass. continuarCertificacion later
                                    // sends the values the user chose.
                                    CertifyData ceteData = new CertifyData(mContext, apptNumber, activityId,subscriberId, ip.getIp(),"NULL","NULL",
                                            techType, "DE");
                                    CertifyIPTVTask certifyTask = new CertifyIPTVTask(ceteData);
                                    certifyTask.execute(new OnTaskFinishedListener() {
                                        @Override
                                        public void onFinish(String taskState, Object result, String message) {
                                            // The task reports "0" for progress, "-1" for an error
                                            // and "-2" for a warning; other states are ignored.
                                            // None of these cases shows a result, since the result
                                            // arrives through the broadcast receiver.
                                            switch (taskState) {
                                                case "0":

                                                    // Shows the task's progress text with "..."
                                                    // appended, so "Enviando" is shown as "Enviando...".
                                                    dialog.setMessage(message + "...");

                                                    break;
                                                case "-1":
                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                    }
                                                    // Stops the timer so that no retry dialog appears
                                                    // over the error.
                                                    stopTimerTask();

                                                    btLanzar.setAlpha(1f);
                                                    btLanzar.setEnabled(true);
                                                    icEstado.setImageResource(R.drawable.ic_red_cancel);
                                                    txtEstado.setText("ERROR");

                                                    listView.setVisibility(View.GONE);

                                                    final AlertDialog errorAlert = new AlertDialog.Builder(mContext)
                                                            .setTitle("Error")
                                                            .setMessage(message)
                                                            .setCancelable(false)
                                                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .create();

                                                    if (!errorAlert.isShowing()) {
                                                        errorAlert.show();
                                                    }

                                                    break;
                                                case "-2":

                                                    if (dialog != null && dialog.isShowing()) {
                                                        dialog.dismiss();
                                                    }
                                                    stopTimerTask();

                                                    btLanzar.setAlpha(1f);
                                                    btLanzar.setEnabled(true);
                                                    icEstado.setImageResource(android.R.drawable.presence_offline);

                                                    // Skips the alert when the activity is finishing,
                                                    // because a dialog cannot be attached to a closing
                                                    // window.
                                                    if (!((Activity) mContext).isFinishing()) {
                                                        Funciones.makeAlert(mContext, "Aviso", "¡Vaya!\n" + message, false)
                                                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();

                                                                    }
                                                                })
                                                                .show();
                                                    }

                                                    break;
                                            }
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The UI is reset to "NO ENVIADO" only when the user accepts the alert, so
                        // the button stays disabled until then.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Error");
                        builder.setMessage("Hubo un error al obtener la IP, intente nuevamente");
                        builder.setCancelable(false);

                        builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                txtFechaEnvio.setText("");
                                txtFechaRecibido.setText("");

                                btLanzar.setAlpha(1f);
                                btLanzar.setEnabled(true);
                                icEstado.setImageResource(android.R.drawable.presence_offline);
                                txtEstado.setText("NO ENVIADO");

                                listView.setVisibility(View.GONE);

                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                });

                // Enqueues the IP request. Everything else in the launch happens inside its
                // callbacks.
                mRequestQueue.add(jsObjRequest);
            }
        });

        txtFechaEnvio = (TextView) findViewById(R.id.txtFechaEnvio);
        txtFechaRecibido = (TextView) findViewById(R.id.txtFechaRecibido);
        txtEstado = (TextView) findViewById(R.id.txtEstado);
        txtResultado = (TextView) findViewById(R.id.txtResultado);
        icEstado = (ImageView) findViewById(R.id.icEstado);
        icResultado = (ImageView) findViewById(R.id.icResultado);
        listView = (ExpandableListView) findViewById(R.id.rv_de);
        listView.setVisibility(View.GONE);

        // Handles each certification broadcast. The "response" extra holds JSON with Return.Code
        // and Return.Description, and a Data object with statusCert, Signals, MsgExt, hadaId,
        // hadaDisplayName and result.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                response = intent.getStringExtra("response");

                // A broadcast without a payload is ignored, although it still counts in
                // cont_reciver.
                if (response != null) {
                    try {
                        // Any payload, even an intermediate status, stops the timer, because a
                        // reply has arrived.
                        stopTimerTask();
                        JSONObject jObj = new JSONObject(response);

                        JSONObject jObjRetorno = jObj.getJSONObject("Return");
                        String codeRes = jObjRetorno.getString("Code");
                        // Code "0" means the Data object is valid. Any other code takes the error
                        // branch with Return.Description as its message.
                        if (codeRes.equals("0")) {
                            JSONObject jData = jObj.getJSONObject("Data");
                            String statusCert = jData.getString("statusCert");
                            // A non-empty statusCert is an intermediate state: the progress text
                            // is updated and the receiver waits for the next broadcast. The else
                            // branch runs when statusCert is empty or no progress dialog exists.
                            if (!statusCert.equals("") && dialog != null) {
                                dialog.setMessage(statusCert);
                            } else {
                                // Any of these keys missing throws JSONException, which is only
                                // printed; the progress dialog and UI are left as they were.
                                JSONArray jsonArraySignals = jData.getJSONArray("Signals");
                                final String msgExtIP = jData.getString("MsgExt");
                                final String hadaId = jData.getString("hadaId");
                                String hadaDisplayName = jData.getString("hadaDisplayName");

                                // Signals present with an empty MsgExt ("" or "[]") means the user
                                // must pick a signal before certification can finish. Every other
                                // combination is treated as a final result.
                                if(jsonArraySignals.length() > 0 && (msgExtIP.equals("") || msgExtIP.equals("[]"))){
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    // Hides the main result panel so that the signal chooser takes
                                    // over the screen.
                                    if (principal_content_DE.getVisibility() == View.VISIBLE) {
                                        principal_content_DE.setVisibility(View.GONE);
                                    }

                                    ArrayList<Signal> listSignals = new ArrayList<>();

                                    for (int i = 0; i < jsonArraySignals.length(); i++) {
                                        // Each array element is serialized back to a string and
                                        // mapped onto Signal by Gson.
                                        Signal signal = new Gson().fromJson(jsonArraySignals.getString(i), Signal.class);
                                        listSignals.add(signal);
                                    }
                                    // Builds one button per signal; a button click sends the
                                    // chosen signal through continuarCertificacion.
                                    openCertWithSignals(hadaDisplayName, listSignals, hadaId);
                                }else{
                                    // Brings the result panel back in case an earlier signal
                                    // chooser had hidden it.
                                    if(principal_content_DE.getVisibility() == View.GONE)
                                        principal_content_DE.setVisibility(View.VISIBLE);

                                    // Clears the chosen hada and signal, so that a later run
                                    // starts from the "0"/"NULL" defaults.
                                    resetValues();
                                    // result is a JSON document held inside a string, so it is
                                    // parsed a second time with Gson.
                                    final String result = jData.getString("result");

                                    dataResult = new Gson().fromJson(result, Result.class);

                                    // Maps the status onto a stored code: "OK" gives "OK",
                                    // "NOT_DONE" gives "NE", and anything else, including a null
                                    // status, gives "NOK". The code goes to the IPTV, HSI or TOIP
                                    // slot in Globales, and any other techType stores nothing. For
                                    // example, status "FAIL" with techType "HSI" stores "NOK"
                                    // through setBaDE.
                                    if (dataResult.getStatus() != null && dataResult.getStatus().equals("OK")) {
                                        icResultado.setImageResource(R.drawable.ic_green_check);
                                        if(techType.equals("IPTV"))
                                            glob.setIptvDE("OK");
                                        if(techType.equals("HSI"))
                                            glob.setBaDE("OK");
                                        if(techType.equals("TOIP"))
                                            glob.setToipDE("OK");
                                    }else if(dataResult.getStatus() != null && dataResult.getStatus().equals("NOT_DONE")){
                                        icResultado.setImageResource(R.drawable.ic_red_cancel);
                                        if(techType.equals("IPTV"))
                                            glob.setIptvDE("NE");
                                        if(techType.equals("HSI"))
                                            glob.setBaDE("NE");
                                        if(techType.equals("TOIP"))
                                            glob.setToipDE("NE");
                                    }else{
                                        icResultado.setImageResource(R.drawable.ic_red_cancel);
                                        if(techType.equals("IPTV"))
                                            glob.setIptvDE("NOK");
                                        if(techType.equals("HSI"))
                                            glob.setBaDE("NOK");
                                        if(techType.equals("TOIP"))
                                            glob.setToipDE("NOK");
                                    }

                                    // A missing message is shown as "Sin resultado".
                                    txtResultado.setText((dataResult.getMsg() != null) ? dataResult.getMsg() : "Sin resultado");

                                    // Malformed MsgExt JSON leaves messageExt null. Gson also
                                    // returns null for an empty string.
                                    try {
                                        messageExt = new Gson().fromJson(msgExtIP, MsgExt.class);
                                    } catch (JsonSyntaxException e) {
                                        messageExt = null;
                                    }
                                    // When messageExt is null, listData keeps its previous
                                    // contents, which are empty on the first run.
                                    if (messageExt != null) {
                                        listData = messageExt.getSOResponses();
                                    }

                                    // Stamps the receive time in the same format as the send time.
                                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    Date d = new Date();
                                    String time = s.format(d);
                                    txtFechaRecibido.setText(time);

                                    initData();
                                }
                            }
                        } else {
                            // Error branch: the code is recorded as "NE" for the technology, the
                            // button is enabled again and the status shows ERROR.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            String msjErr = jObjRetorno.getString("Description");

                            icResultado.setImageResource(R.drawable.ic_red_cancel);
                            if(techType.equals("IPTV"))
                                glob.setIptvDE("NE");
                            if(techType.equals("HSI"))
                                glob.setBaDE("NE");
                            if(techType.equals("TOIP"))
                                glob.setToipDE("NE");

                            btLanzar.setAlpha(1f);
                            btLanzar.setEnabled(true);
                            icEstado.setImageResource(R.drawable.ic_red_cancel);

                            txtResultado.setText("");
                            icResultado.setImageResource(0);
                            txtEstado.setText("ERROR");

                            listView.setVisibility(View.GONE);

                            // Only one error dialog is built and shown at a time. While it is
                            // open, later error broadcasts change the screen but their message is
                            // not shown. The flag is cleared when the user accepts.
                            if (!((Activity) mContext).isFinishing()) {
                                if(!builderErrorShowing) {
                                    builderError = Funciones.makeErrorAlert(mContext, msjErr, false)
                                            .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    builderErrorShowing = false;
                                                }
                                            })
                                            .create();
                                }

                                if(builderError != null && !builderErrorShowing) {
                                    builderErrorShowing = true;
                                    builderError.show();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cont_reciver++;
            }
        };

        // The receiver listens only for "CERTIFICATION_EXPRE" and is not exported, so other apps
        // cannot deliver to it. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("CERTIFICATION_EXPRE"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /**
     * Marks the run as received and builds the expandable list: one group per backend response,
     * titled by its backend name. Children are the backend's response lines followed by its
     * set-top-box certification lines.
     */
    public void initData(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        btLanzar.setAlpha(1f);
        btLanzar.setEnabled(true);
        icEstado.setImageResource(R.drawable.ic_green_check);
        txtEstado.setText("RECIBIDO");

        // parents and childList are filled in parallel, so group i of the adapter pairs parents[i]
        // with childList.get(i).
        parents = new String[listData.size()];
        childList = new ArrayList<>();

        // The list is shown even when listData is empty. In that case no new adapter is set and
        // the previous adapter, if any, stays in place.
        listView.setVisibility(View.VISIBLE);

        if (!listData.isEmpty()){
            for (int i=0; i<listData.size(); i++){
                parents[i] = listData.get(i).getBackend();
                Mensajes = new ArrayList<>();
                for (int j=0; j<listData.get(i).getResponse().size(); j++){
                    Mensajes.add(listData.get(i).getResponse().get(j));
                }

                // Structured STB certifications take precedence; the plain STBCertificationsText
                // is used only when they are absent.
                if(listData.get(i).getSTBCertifications() != null){
                    for (int j=0; j<listData.get(i).getSTBCertifications().getCertifications().size(); j++) {
                        String strMac="",strIdStb="";

                        // Empty IDs and MACs become placeholders. For example, STBID "" with
                        // STBMAC "X1" and an empty result gives "ID: Sin ID / MAC: X1;NOK"
                        // followed by the "SinDetalle" line.
                        if (listData.get(i).getSTBCertifications().getCertifications().get(j).getSTBID().isEmpty()) {
                            strIdStb = "Sin ID";
                        } else {
                            strIdStb = listData.get(i).getSTBCertifications().getCertifications().get(j).getSTBID();
                        }

                        if (listData.get(i).getSTBCertifications().getCertifications().get(j).getSTBMAC().isEmpty()) {
                            strMac = "Sin MAC";
                        } else {
                            strMac = listData.get(i).getSTBCertifications().getCertifications().get(j).getSTBMAC();
                        }

                        if(listData.get(i).getSTBCertifications().getCertifications().get(j).getCertificationResult().isEmpty()){
                            Mensajes.add("ID: "+strIdStb+" / MAC: "+strMac+";"+"NOK");
                            Mensajes.add("SinDetalle;"+"Sin detalles de certificación");
                        }else {
                            // With a result present, a header line "ID / MAC;result" is followed
                            // by nine labelled detail lines taken from getDetails().
                            Mensajes.add("ID: "+strIdStb+" / MAC: "+strMac+";"+listData.get(i).getSTBCertifications().getCertifications().get(j).getCertificationResult());
                            Mensajes.add("Bit rate: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getBit_rate());
                            Mensajes.add("Bit rate total: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getBit_rate_total());
                            Mensajes.add("Num fix by ret bursts: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_fix_by_ret_bursts());
                            Mensajes.add("Num fix by ret pkts: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_fix_by_ret_pkts());
                            Mensajes.add("Num loss bursts: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_loss_bursts());
                            Mensajes.add("Num pkt lost: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getNum_pkt_lost());
                            Mensajes.add("Size downloaded: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getSize_downloaded());
                            Mensajes.add("Size total: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getSize_total());
                            Mensajes.add("Rssi: "+listData.get(i).getSTBCertifications().getCertifications().get(j).getDetails().getRssi());
                        }
                    }
                }else if(listData.get(i).getSTBCertificationsText() != null){
                    // The text is added as a single "STBCertificationsText;..." line only when it
                    // is not empty.
                    if(!listData.get(i).getSTBCertificationsText().isEmpty()){
                        Mensajes.add("STBCertificationsText;"+listData.get(i).getSTBCertificationsText());
                    }
                }

                childList.add(Mensajes);
            }
            CustomExpandibleListAdapter adapter = new CustomExpandibleListAdapter(mContext, childList, parents);
            listView.setAdapter(adapter);
        }
    }

    public void continuarCertificacion() {
        // Restarts the broadcast count for the continued run.
        cont_reciver = 0;

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage("Esperando respuesta...");
        dialog.show();

        String toaNumber = glob.getToaNumber();
        String idActivity = glob.getIdActivity();
        String phone = glob.getPhone();
        String hadaId = glob.getHadaId();
        String signalName = glob.getSignalName();

        CertifyData ceteData = new CertifyData(mContext, toaNumber, idActivity, phone, "127.0.0.1", hadaId, signalName,
                techType, "DE");
        CertifyIPTVTask certifyTask = new CertifyIPTVTask(ceteData);
        certifyTask.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String taskState, Object result, String message) {
                // Same states as the first pass, plus "-3", which only shows a toast and leaves
                // the progress dialog open.
                switch (taskState){
                    case "0":
                        dialog.setMessage(message + "...");

                        break;
                    case "-3":
                        Toasty.normal(mContext, message).show();

                        break;
                    case "-1":
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("Error");
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For a LIV IPTV run, returns the IP and a status that is "OK"
                                // only when the stored IPTV code is "OK"; "NE" and "NOK" are both
                                // sent as "NOK".
                                if (fromLIV&&techType.equals("IPTV")) {
                                    setResult(Activity.RESULT_OK, new Intent().putExtra("ipClient", (ip.getIp() != null) ? ip.getIp() : "")
                                            .putExtra("status", (glob.getIptvDE().equals("OK") ? glob.getIptvDE() : "NOK")));
                                }
                                // An error at this stage closes the activity once the user
                                // accepts.
                                finish();
                                dialog.dismiss();
                            }
                        });

                        if (!((Activity) mContext).isFinishing()) {
                            builder.show();
                        }
                        break;
                    case "-2":
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // The signal click hid the chooser. A warning shows it again so that the
                        // user can pick another signal.
                        if (scrollViewDiagExpress.getVisibility() == View.GONE) {
                            scrollViewDiagExpress.setVisibility(View.VISIBLE);
                        }

                        if (!((Activity) mContext).isFinishing()) {
                            Funciones.makeAlert(mContext, "Aviso", "¡Vaya!\n" + message, false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fills the signal chooser with one button per signal, skipping any signal named "next".
     */
    private void openCertWithSignals(String hadaDisplayName, final ArrayList<Signal> signals, final String hadaId) {
        Button btn;

        scrollViewDiagExpress.setVisibility(View.VISIBLE);
        txt_hadaDisplayNameDE.setVisibility(View.VISIBLE);
        // Html.fromHtml turns the display name's markup into plain text.
        txt_hadaDisplayNameDE.setText(Html.fromHtml(hadaDisplayName).toString());
        content_signals_diagExpress.setVisibility(View.VISIBLE);

        // Removes the buttons of any earlier chooser so that they do not pile up.
        contentlayout.removeAllViews();

        for (int i = 0; i < signals.size(); i++) {
            if (!signals.get(i).getName().equals("next")) {
                LinearLayout mLinearLayout;
                View view = LayoutInflater.from(mContext).inflate(botonSignal, null, false);
                mLinearLayout = (LinearLayout) view;
                btn = (Button) mLinearLayout.findViewById(R.id.buttonSignal);

                btn.setText(signals.get(i).getDisplayName());
                // The button id is the signal's index in the full list, skipped entries included,
                // so the click reads the right signal. For example, [A, next, B] gives buttons
                // with ids 0 and 2, and the second button reads signals.get(2), which is B.
                btn.setId(i);
                final int id_ = btn.getId();
                // The inflated button still belongs to its wrapper layout. Adding a view that has
                // a parent throws IllegalStateException, so the button is detached first.
                if (btn.getParent() != null) {
                    ((ViewGroup) btn.getParent()).removeView(btn);
                }
                contentlayout.addView(btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String signal = signals.get(id_).getName();
                        // Stores the choice in Globales, where continuarCertificacion reads it.
                        glob.setHadaId(hadaId);
                        glob.setSignalName(signal);
                        continuarCertificacion();
                        scrollViewDiagExpress.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Restores the defaults for the chosen hada and signal: "0" and the same "NULL" used on the
     * first pass.
     */
    public void resetValues(){
        glob.setHadaId("0");
        glob.setSignalName("NULL");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        // The "next" item is shown only for LIV launches.
        menu.findItem(R.id.next_menu).setVisible(fromLIV);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "next" skips the diagnostic: it clears the selection, returns the current IPTV status to
        // a LIV caller and closes the activity.
        if (item.getItemId() == R.id.next_menu) {
            resetValues();
            if (fromLIV&&techType.equals("IPTV")) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("ipClient", (ip.getIp() != null) ? ip.getIp() : "")
                        .putExtra("status", (glob.getIptvDE().equals("OK") ? glob.getIptvDE() : "NOK")));
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar's up arrow asks for confirmation instead of closing directly.
     */
    @Override
    public boolean onSupportNavigateUp() {
        makeExitAlert();
        return true;
    }

    /**
     * super is not called, so back never closes the screen without the confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        makeExitAlert();
    }

    /**
     * "Si" clears the selection and returns "OK" or "NOK" to a LIV IPTV caller, like the "next"
     * item, and then finishes; "No" only closes the dialog.
     */
    public void makeExitAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,(glob.isDarkTheme())?AlertDialog.THEME_DEVICE_DEFAULT_DARK:AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Salir");
        builder.setMessage("¿Desea salir?");
        builder.setCancelable(false);
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetValues();
                if (fromLIV&&techType.equals("IPTV")) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("ipClient", (ip.getIp() != null) ? ip.getIp() : "")
                            .putExtra("status", (glob.getIptvDE().equals("OK") ? glob.getIptvDE() : "NOK")));
                }
                finish();
                dialog.dismiss();
            }
        })
        .show();
    }

    /**
     * Unregisters the receiver registered in onCreate and stops the timer so that no tick opens a
     * dialog after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
        stopTimerTask();
    }

    /**
     * Arms the reply timeout for one try. With countHadaTries 2, the calls made with count 0 and 1
     * lead to the retry dialog, count 2 leads to the end dialog, and a later call schedules
     * nothing. count grows on every call.
     */
    private void startTimer(){
        int countHadaTries = glob.getCountHadaTries();
        isRetryNumbersComplete = (count==countHadaTries);

        timePassed = false;

        // secondsToWaitNotif must be positive here, because Timer.schedule rejects a non-positive
        // period with IllegalArgumentException.
        if (count<=countHadaTries) {
            secondsToWaitNotif = glob.getSecondsToWaitNotif();

            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on a background thread, so the dialog work is posted to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first tick, at delay 0, only sets timePassed. The second tick,
                            // one period later, finds it set and opens a dialog, so the dialog
                            // appears secondsToWaitNotif seconds after the start unless a
                            // broadcast or an error stops the timer first.
                            if (timePassed && !isRetryNumbersComplete) {
                                showRetryDialog();
                            } else if (timePassed && isRetryNumbersComplete) {
                                showEndTimeOutDialog();
                            }
                            timePassed = !timePassed;
                        }
                    });
                }
            };
            // Both the period and the initial delay come from Globales, converted to milliseconds.
            timer.schedule(timerTask, 0, secondsToWaitNotif * 1000);
        }
        count++;
    }

    private void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Cancelling stops future ticks. Clearing the field makes later calls do nothing.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shown when a try times out and more tries remain. "No" returns status "TOUT" to a LIV IPTV
     * caller and closes the activity; "Si" starts a new launch.
     */
    private void showRetryDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Stops the timer so the next tick cannot open a second dialog.
        stopTimerTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,(glob.isDarkTheme())?AlertDialog.THEME_DEVICE_DEFAULT_DARK:AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Atención");
        builder.setMessage("Parece que no hemos podido obtener respuesta, ¿Desea reintentar?");
        builder.setCancelable(false);
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                resetValues();
                if (fromLIV&&techType.equals("IPTV")) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("ipClient", (ip.getIp() != null) ? ip.getIp() : "")
                            .putExtra("status", "TOUT"));
                }
                finish();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // performClick calls the launch listener directly, even though the button is still
                // disabled. That sends a new IP request, which calls startTimer again with the
                // higher count.
                btLanzar.performClick();
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Shown when the last allowed try times out; its only button returns "TOUT" to a LIV IPTV
     * caller and closes the activity.
     */
    private void showEndTimeOutDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Stops the timer so that this dialog is shown only once.
        stopTimerTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,(glob.isDarkTheme())?AlertDialog.THEME_DEVICE_DEFAULT_DARK:AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Atención");
        builder.setMessage("Se terminaron el numero de reintentos, presione Aceptar para continuar.");
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                resetValues();
                if (fromLIV&&techType.equals("IPTV")) {
                    setResult(Activity.RESULT_OK, new Intent().putExtra("ipClient", (ip.getIp() != null) ? ip.getIp() : "")
                            .putExtra("status", "TOUT"));
                }
                finish();
                dialog.dismiss();
            }
        })
                .show();
    }
}
