/*
 * Runs an interactive correction and certification flow for one technology type, taken from the
 * TECH_TYPE extra, as a series of steps decided by the server. A run first fetches the public IP
 * with Volley, then hands the request data to a broadcast receiver whose LiveData results come
 * back here. Progress codes go to certResultCode. Step responses go to abrirCertificacion, which
 * shows a status, offers signal buttons, shows the extended message and diagnostics tabs, or ends
 * the flow through endCertification. The step in progress travels between requests in the shared
 * Globales object as hadaId and signalName, and resetValues puts them back to "0" and "NULL". A
 * run launched with fromLIV is guarded by a retry timer and returns the client IP and a status of
 * OK, NOK or TOUT to its caller.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.DiagnosticRecyclerViewAdapter;
import com.draritra.toolboxchile.adapter.FragmentStatePagerAdapterCustom;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.RestClient;
import com.draritra.toolboxchile.objects.CyC.Result;
import com.draritra.toolboxchile.objects.CyC.Signal;
import com.draritra.toolboxchile.objects.Diagnostics;
import com.draritra.toolboxchile.objects.Ip;
import com.draritra.toolboxchile.ui.activities.CertificarIPTV;
import com.draritra.toolboxchile.ui.fragments.CorrCertDiagnosticFragment;
import com.draritra.toolboxchile.ui.fragments.CorrCertMsgExtFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.wifidesign.network.API;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The tab and fragment listener interfaces are implemented only to satisfy them; their overrides
 * at the end of the class do nothing.
 */
public class CorreccionCertificacionActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        CorrCertDiagnosticFragment.OnFragmentInteractionListener, CorrCertMsgExtFragment.OnFragmentInteractionListener {

    ViewPager mViewPager;
    TabLayout tab_layout_iptv;
    private SectionsPagerAdapter pagerAdapter;

    /**
     * Latest step response from the receiver; the observer in registerMyReceiver stores it here
     * before processing it.
     */
    private HadaCertResponse hadaCertResponse;
    /**
     * Volley queue used only for the public IP request in iniciarCertificacion.
     */
    private RequestQueue mRequestQueue;

    TextView txt_hadaDisplayName;
    Button btn_cancelar_interactivo, btn_next_signal;
    LinearLayout layout_include_diagnostics;
    CoordinatorLayout layout_interactivo;
    ScrollView scrollViewIptv;
    LinearLayout contenido_certificacion_scroll, Contenido, contentlayout;

    private Context mContext;

    /**
     * Single progress dialog shared by every request; abrirCertificacion and certResultCode update
     * its message while waiting and dismiss it when a step or an error arrives.
     */
    private ProgressDialog dialog;

    Globales glob;
    /**
     * Holds the request input and exposes two LiveData streams, one for step responses and one for
     * progress codes; the concrete BroadCastCertification is also a BroadcastReceiver, hence the
     * casts when registering and unregistering.
     */
    CertifyService myBroadCastReceiver;
    /**
     * Only action the receiver is registered for; the registration is not exported, so only
     * broadcasts sent from this app reach it.
     */
    public static final String BROADCAST_ACTION = "com.draritra.toolboxchile.correccionycertificacion";
    int cont_reciver = 0;

    /**
     * Filled by the IP request; its value goes back to the caller as ipClient, or an empty string
     * if no IP was fetched.
     */
    private Ip ip = new Ip();

    /**
     * Extended message of the current step. Empty means none, which makes openDetailCert list the
     * diagnostics instead of showing tabs, and makes endCertification move to page 1.
     */
    private String MensajeExtendido = "";
    /**
     * Diagnostics of the current step as JSON array text; openDetailCert parses it and the summary
     * fragment receives it as is.
     */
    private String Diagnostics = "";

    /**
     * techType selects which Globales status field and which caller result are written; certType
     * is sent unchanged with every request.
     */
    private String techType, certType = "CYC";
    /**
     * When true, customer data comes from the getMeuCustomer getters of Globales, the retry timer
     * runs, and a result Intent is set for the caller on exit.
     */
    private Boolean fromLIV = false;

    /**
     * Appended to error texts to send the user to an express diagnostic.
     */
    static final String EXPRESS_DIAGNOSTIC_HINT = "(Realizar Diagnóstico Express)";

    /**
     * Layout inflated once for each selectable signal in openCertWithSignals.
     */
    int botonSignal = R.layout.button_signalname;
    /**
     * Non-null only while a timeout is scheduled; stopTimerTask cancels it and sets it back to
     * null.
     */
    private Timer timer;
    /**
     * Response code of the last step; checkIPTVCompatibility later overwrites it with the device
     * check result so that the logout callback can report that result.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views use it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correccion_certificacion);

        Toolbar toolbar_bundle = (Toolbar) findViewById(R.id.toolbar_CyC);
        setSupportActionBar(toolbar_bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mContext = this;
        mRequestQueue = Volley.newRequestQueue(this);

        // Globales is the Application object; its fields carry the step state, the customer data
        // and the per-technology status across requests and screens.
        glob = (Globales)getApplicationContext();

        dialog = new ProgressDialog(mContext, glob.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        // Clears any step left over from an earlier screen; this stores hadaId "0", the value
        // tested further down.
        resetValues();

        // TECH_TYPE is read only when extras exist; otherwise techType stays null.
        if(getIntent() != null && getIntent().getExtras() != null){
            techType = getIntent().getStringExtra("TECH_TYPE");
        }

        fromLIV = getIntent().getBooleanExtra("fromLIV", false);

        getSupportActionBar().setSubtitle(techType);

        tab_layout_iptv = findViewById(R.id.tab_layout_iptv);
        tab_layout_iptv.setTabGravity(TabLayout.GRAVITY_FILL);
        mViewPager = findViewById(R.id.vp_container_iptv);

        txt_hadaDisplayName = findViewById(R.id.txt_hadaDisplayName);
        scrollViewIptv = findViewById(R.id.scrollViewIptv);
        contenido_certificacion_scroll = findViewById(R.id.contenido_certificacion_scroll);
        btn_cancelar_interactivo = findViewById(R.id.btn_cancelar_interactivo);
        btn_next_signal = findViewById(R.id.btn_next_signal);
        Contenido = findViewById(R.id.contenido_topologica1);
        contentlayout = findViewById(R.id.content_iptv_signals);
        layout_interactivo = findViewById(R.id.layout_interactivo);
        layout_include_diagnostics = findViewById(R.id.layout_include_diagnostics);

        // The receiver must be registered, with its step observer attached, before the first
        // request is sent; otherwise an early response would be missed.
        myBroadCastReceiver = new BroadCastCertification();
        registerMyReceiver();

        // Cancel goes through the same confirmation as back and up.
        btn_cancelar_interactivo.setOnClickListener(v -> makeExitAlert());

        // A hadaId of "0" means no step is in progress, so a new run starts with the IP request.
        if (glob.getHadaId().equals("0")) {
            iniciarCertificacion();
        } else {
            abrirCertificacion(hadaCertResponse);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps a pending timeout from opening dialogs on a dead screen, and
        // the receiver registered in onCreate must be unregistered here to avoid leaking it.
        super.onDestroy();
        stopTimerTask();
        unregisterReceiver((BroadcastReceiver) myBroadCastReceiver);
    }

    @Override
    public boolean onSupportNavigateUp() {
        makeExitAlert();
        return true;
    }

    /**
     * Back is handled the same way as up.
     */
    @Override
    public void onBackPressed() {
        makeExitAlert();
    }

    /**
     * Asks before cancelling. Si clears the step and ends with the NOK result type; No only closes
     * the alert.
     */
    public void makeExitAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Salir");
        builder.setMessage("¿Desea cancelar la certificación?");
        builder.setCancelable(false);
        builder.setNegativeButton("No", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton("Si", (dialog, which) -> {
            resetValues();
            endActivityNOKType(dialog); //NOK
        }).show();

    }

    /**
     * Function responsible to end the activity
     * */
    private void endActivityNOKType( DialogInterface dialog){
        //LIV
        if(fromLIV && techType.equals("IPTV")){
            // For IPTV and HSI runs launched from LIV, returns the client IP and the status stored
            // for that type when it is "OK", and "NOK" otherwise. For example, a stored HSI status
            // of "NE" is returned as "NOK". Every other case sets no result.
            setResult(RESULT_OK, new Intent()
                    .putExtra("ipClient", (ip.getIp() != null ? ip.getIp() : ""))
                    .putExtra("status", (glob.getIptvCYC().equals("OK") ? glob.getIptvCYC() : "NOK")));
        }
        if(fromLIV && techType.equals("HSI")){
            setResult(RESULT_OK, new Intent()
                    .putExtra("ipClient", (ip.getIp() != null ? ip.getIp() : ""))
                    .putExtra("status", (glob.getBaCYC().equals("OK") ? glob.getBaCYC() : "NOK")));
        }
        // dialog is the alert passed in, not the progress dialog field; it is null when the call
        // does not come from a dialog.
        if(dialog != null){
            dialog.dismiss();
        }
        // finish is skipped when the activity is already finishing, because both a dialog and a
        // callback can reach this method.
        if (!((Activity) mContext).isFinishing())
        finish();
    }

    /**
     * Function responsible to end the activity
     * */
    private void endActivityToutType( DialogInterface dialog){
        //LIV
        if(fromLIV && techType.equals("IPTV")){
            // Same as endActivityNOKType, except that it always reports "TOUT"; the timeout
            // dialogs use it to end the run.
            setResult(RESULT_OK, new Intent()
                    .putExtra("ipClient", (ip.getIp() != null ? ip.getIp() : ""))
                    .putExtra("status", "TOUT"));
        }
        if(fromLIV && techType.equals("HSI")){
            setResult(RESULT_OK, new Intent()
                    .putExtra("ipClient", (ip.getIp() != null ? ip.getIp() : ""))
                    .putExtra("status", "TOUT"));
        }
        if(dialog != null){
            dialog.dismiss();
        }
        if (!((Activity) mContext).isFinishing())
        finish();
    }

    /**
     * Registers the receiver for BROADCAST_ACTION and observes step responses for as long as this
     * activity lives.
     */
    private void registerMyReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BROADCAST_ACTION);
            ContextCompat.registerReceiver(this, (BroadcastReceiver) myBroadCastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Each step response is stored and processed, and it cancels the retry timer because
            // an answer arrived.
            myBroadCastReceiver.getHadaResponse().observe(this, hadaCertResponse -> {
                this.hadaCertResponse = hadaCertResponse;
                abrirCertificacion(hadaCertResponse);
                stopTimerTask();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches one step response. Code "0" with a non-empty statusCert is an intermediate state
     * shown on the progress dialog. Otherwise the number of signals picks the screen: none ends
     * the flow, one shows either the detail tabs or a single next step, and more shows one button
     * per signal.
     */
    public void abrirCertificacion(HadaCertResponse hadaCertResponse){
        try {
            code = hadaCertResponse.getCode();

            if (code.equals("0")) {

                // The progress dialog stays open while an intermediate status is shown, so the
                // user keeps waiting for the next response.
                if (!hadaCertResponse.getStatusCert().equals("")) {

                    dialog.setMessage(hadaCertResponse.getStatusCert());

                } else {
                    HadaData hadaData = hadaCertResponse.getHadaData();

                    /** Dismiss dialog */
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // No signals left means the flow is over; resultResponse then holds the final
                    // result JSON.
                    if (hadaData.getSignals().size() == 0) {
                        //Fin de proceso de certi
                        endCertification(hadaData.getResultResponse());

                    } else if (hadaCertResponse.getHadaData().getSignals().size() == 1) {

                        if (mViewPager.getVisibility()==View.VISIBLE) mViewPager.setVisibility(View.GONE);

                        Signal signal = hadaData.getSignals().get(0);

                        // A msgExt equal to the text "null", or a diag equal to "[]", means there
                        // is nothing for the tabs, so the single signal is offered directly
                        // instead.
                        if (!hadaData.getMsgExt().equals("null") && !hadaData.getDiag().equals("[]")) {

                            // An empty msgExt leaves the previous MensajeExtendido unchanged.
                            if(!hadaData.getMsgExt().equals("")) MensajeExtendido = hadaData.getMsgExt();

                            Diagnostics = hadaData.getDiag();

                            tab_layout_iptv.setVisibility(View.VISIBLE);
                            mViewPager.setVisibility(View.VISIBLE);
                            openDetailCert(signal.getName(), hadaData.getHadaId());

                        } else {
                            openCertWithoutSignals(signal.getName(), hadaData);
                        }

                    } else {

                        if (mViewPager.getVisibility()==View.VISIBLE) mViewPager.setVisibility(View.GONE);
                        openCertWithSignals(hadaData);

                    }
                }

            } else {
                // Any code other than "0" marks the certification NOK and shows the service
                // description; Aceptar then resets and ends.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                setStatusCertification("NOK");
                errorCertification(hadaCertResponse.getDescription());
            }

        } catch (Exception e) {
            // Any exception while reading the response, such as a missing nested object, also ends
            // as NOK, with the exception message added to the hint.
            setStatusCertification("NOK");
            errorCertification("Error en respuesta de servicio...\n" + EXPRESS_DIAGNOSTIC_HINT + "\n\nCausa: " + e.getMessage());
        }
    }

    /**
     * Stores the state in the Globales field that matches techType; any other technology type
     * stores nothing.
     */
    private void setStatusCertification(String state){
        if(techType.equals("IPTV"))
            glob.setIptvCYC(state);
        if(techType.equals("HSI"))
            glob.setBaCYC(state);
        if(techType.equals("TOIP"))
            glob.setToipCYC(state);
    }

    /**
     * Shows the result of a single-signal step. The pager holds two fragments built from
     * MensajeExtendido and Diagnostics. When there is no extended message, the pager and tabs are
     * hidden and the diagnostics are listed directly. The next button then sends the signal of
     * this step.
     */
    private void openDetailCert(String signalName, String hadaId) {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(pagerAdapter);
        // Moves the tab indicator on page swipes, while the tab listener below moves the pager on
        // tab clicks.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout_iptv));
        if (tab_layout_iptv != null) {
            tab_layout_iptv.setupWithViewPager(mViewPager);
            tab_layout_iptv.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    mViewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        if(MensajeExtendido.isEmpty()){

            if (tab_layout_iptv != null) {
                tab_layout_iptv.setVisibility(View.GONE);
            }

            mViewPager.setVisibility(View.GONE);
            layout_include_diagnostics.setVisibility(View.VISIBLE);

            RecyclerView recyclerView = findViewById(R.id.recyclerView_cc);

            List<Diagnostics> diagnostics = new ArrayList<>();

            try {
                // Each element must be an object with Backend, Verification, Resolution and Msg. A
                // missing key or bad JSON stops parsing, and the entries read before it are still
                // shown.
                JSONArray jsonArray = new JSONArray(Diagnostics);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    diagnostics.add(new Diagnostics(
                            jsonObject.getString("Backend"),
                            jsonObject.getString("Verification"),
                            jsonObject.getString("Resolution"),
                            jsonObject.getString("Msg")
                    ));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            DiagnosticRecyclerViewAdapter adapter = new DiagnosticRecyclerViewAdapter(diagnostics);
            recyclerView.setAdapter(adapter);

        }

        // The signal and hadaId go into Globales because continuarCertificacion reads the next
        // request from there.
        btn_next_signal.setEnabled(true);

        btn_next_signal.setOnClickListener(v -> {

            glob.setSignalName(signalName);
            glob.setHadaId(hadaId);
            continuarCertificacion();

        });

    }

    /**
     * Offers one button per signal, skipping any signal named "next". The button id is the
     * signal's index, and the click handler looks the signal up by that index. With signals [A,
     * next, B], the buttons get ids 0 and 2, and a click on B reads index 2.
     */
    private void openCertWithSignals(HadaData hadaData) {

        scrollViewIptv.setVisibility(View.VISIBLE);
        txt_hadaDisplayName.setVisibility(View.VISIBLE);
        // Html.fromHtml removes the markup, and only the plain text is shown.
        txt_hadaDisplayName.setText(Html.fromHtml(hadaData.getHadaDisplayName()).toString());
        contenido_certificacion_scroll.setVisibility(View.VISIBLE);

        // Removes the buttons of an earlier step before the new ones are added.
        contentlayout.removeAllViews();

        // Next stays disabled; a signal has to be picked with its own button.
        btn_next_signal.setEnabled(false);
        for (int i = 0; i < hadaData.getSignals().size(); i++) {

            if(!hadaData.getSignals().get(i).getName().equals("next")){

                LayoutInflater vi = LayoutInflater.from(getApplicationContext());
                LinearLayout layoutF = (LinearLayout) vi.inflate(botonSignal, null, false);
                Button myButton = (Button) layoutF.findViewById(R.id.buttonSignal);

                myButton.setText(hadaData.getSignals().get(i).getDisplayName());
                myButton.setId(i);

                final int id = myButton.getId();

                // The button is detached from its inflated LinearLayout because a view that
                // already has a parent cannot be added to contentlayout.
                if( myButton.getParent() != null )
                    ((ViewGroup)myButton.getParent()).removeView(myButton);

                contentlayout.addView(myButton);

                myButton.setOnClickListener(v -> {

                    final String signa_name = hadaData.getSignals().get(id).getName();

                    glob.setHadaId(hadaData.getHadaId());
                    glob.setSignalName(signa_name);
                    continuarCertificacion();

                    // After sending, the buttons and title are removed so that the same step
                    // cannot be sent twice.
                    contentlayout.removeAllViews();
                    scrollViewIptv.setVisibility(View.GONE);
                    txt_hadaDisplayName.setText("");
                    txt_hadaDisplayName.setVisibility(View.GONE);

                });
            }
        }
    }

    /**
     * Shows the final result parsed from resultResponse. The outer test passes when the platform
     * type is known and the status is not NOT_DONE, or when the result is done; if it fails, a
     * plain status dialog is shown. The inner test fails only for a done IPTV result whose
     * platform type is unknown, which also gets a dialog.
     */
    private void endCertification(String resultR) {

        // The flow ends here, so Globales no longer points at a hadaId.
        resetValues();

        // With no extended message the tabs were never shown, so the page listeners are dropped
        // and the pager is moved to the summary page.
        if(MensajeExtendido.isEmpty()){
            mViewPager.clearOnPageChangeListeners();
            mViewPager.setCurrentItem(1);
        }else {
            mViewPager.setCurrentItem(0);
        }

        Result result = new Gson().fromJson(resultR, Result.class);

        if ((result.getPlatformType() != null && !result.getPlatformType().isEmpty() && !result.getPlatformType().equals("Desconocido")
                && !result.getStatus().equals("NOT_DONE")) || result.isDone()) {

            if((result.getPlatformType() != null && !result.getPlatformType().isEmpty() && !result.getPlatformType().equals("Desconocido")) || !result.isDone() || !techType.equals("IPTV")){

                boolean resultOK = true;

                LinearLayout result_cc = findViewById(R.id.result_cc);
                TextView txtResult_cc = findViewById(R.id.txtResult_cc);
                ImageView icResult_cc = findViewById(R.id.icResult_cc);

                result_cc.setVisibility(View.VISIBLE);

                // Status OK stores a flag in Hawk and marks the certification OK. NOT_DONE marks
                // NE and shows no message. Any other status, including a null one, marks NOK.
                if (result.getStatus() != null && result.getStatus().equals("OK")) {
                    Hawk.put("#_CERTIFY_IPTV_INTERACTIVE_#", true);
                    txtResult_cc.setText(result.getMsg());
                    icResult_cc.setImageResource(R.drawable.ic_green_check);
                    setStatusCertification("OK"); //OK
                }else{
                    if (result.getStatus() != null && result.getStatus().equals("NOT_DONE")){
                        icResult_cc.setImageResource(R.drawable.ic_red_cancel);
                        setStatusCertification("NE"); //NE
                    } else {
                        txtResult_cc.setText(result.getMsg());
                        icResult_cc.setImageResource(R.drawable.ic_red_cancel);
                        setStatusCertification("NOK"); //NOK
                    }
                    resultOK = false;
                }

                btn_next_signal.setText("Finalizar");

                // Only a passed IPTV result whose platform type fails the contains test below runs
                // the device check; every other case ends with the final dialog when Finalizar is
                // pressed.
                if (!techType.equals("IPTV")) {

                    btn_next_signal.setOnClickListener(v -> showEndDialog());

                } else {

                    if(result.getPlatformType().contains("OpenPlatform")){

                        btn_next_signal.setOnClickListener(v -> showEndDialog());

                    }else{

                        if(!resultOK){
                            btn_next_signal.setOnClickListener(v -> showEndDialog());
                        }else{

                            // The check starts at once, not on a button press. Code "1" opens
                            // CertificarIPTV and closes this screen with the OK status just
                            // stored. Code "2" shows the reason and then lets Finalizar end the
                            // flow. Any other code shows an error and also enables Finalizar.
                            checkIPTVCompatibility((code, result1, feedback) -> {
                                switch (code) {
                                    case "1": //ok
                                        startActivity(new Intent(this, CertificarIPTV.class));
                                        resetValues();
                                        endActivityNOKType(null);
                                        break;
                                    case "2": //No compatible
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                        builder.setTitle("Atención!");
                                        builder.setMessage(feedback);
                                        builder.setPositiveButton("Aceptar", (dialog, which) -> {
                                            resetValues();
                                            btn_next_signal.setEnabled(true);
                                            btn_next_signal.setOnClickListener(v -> showEndDialog());
                                            dialog.dismiss();
                                        });
                                        builder.setCancelable(false);
                                        builder.create().show();
                                        break;
                                    default: // errores de conexion
                                        btn_next_signal.setEnabled(true);
                                        btn_next_signal.setOnClickListener(v -> showEndDialog());
                                        Funciones.makeAlertPositive(mContext, "Error", feedback,false, false).show();
                                        break;
                                }
                            });

                        }
                    }

                }

            }else{

                // Reached only for a done IPTV result with no known platform type. A NOK status is
                // stored; any other status leaves the stored state unchanged.
                if ("NOK".equals(result.getStatus())){
                    setStatusCertification("NOK"); //NOK
                }

                String stat, message;

                if (result.getStatus() != null && !result.getStatus().isEmpty())
                    stat = result.getStatus();
                else
                    stat = "Sin status";

                if (result.getMsg() != null && !result.getMsg().isEmpty())
                    message = result.getMsg();
                else
                    message = EXPRESS_DIAGNOSTIC_HINT;

                AlertDialog.Builder builder = showDialogAccept(stat, message, false, new ActionResetEnd());
                builder.show();

            }

        } else {

            // Reached when the result is not done and either the platform type is unknown or the
            // status is NOT_DONE. Status and message are shown with fallbacks, and Aceptar resets
            // and ends.
            String stat, message;

            if (result.getStatus() != null && !result.getStatus().isEmpty())
                stat = result.getStatus();
            else
                stat = "Sin status";

            if (result.getMsg() != null && !result.getMsg().isEmpty())
                message = result.getMsg();
            else
                message = "Respuesta sin mensaje";

            AlertDialog.Builder builder = showDialogAccept(stat, message, false, new ActionResetEnd());
            builder.show();
        }
    }

    /**
     * Last confirmation. Aceptar clears the step and ends with the NOK result type, which still
     * reports OK to an IPTV or HSI caller when the status stored for that type is OK.
     */
    private void showEndDialog(){
        AlertDialog.Builder builder = showDialogAccept("Fin del flujo", "Ha terminado la certificación", false, new ActionResetEnd());
        builder.show();
    }

    /**
     * Shows a step that has one signal and no tab content, then lets the user send that signal.
     * The display name is shown when present; an empty name on an unfinished result shows a prompt
     * to continue instead.
     */
    private void openCertWithoutSignals(String signalName, HadaData hada) {
        txt_hadaDisplayName.setVisibility(View.GONE);
        scrollViewIptv.setVisibility(View.VISIBLE);
        Result result = new Gson().fromJson(hada.getResultResponse(), Result.class);

        if (!hada.getHadaDisplayName().equals("")) {

            txt_hadaDisplayName.setVisibility(View.VISIBLE);
            txt_hadaDisplayName.setText(Html.fromHtml(hada.getHadaDisplayName()).toString());

        } else if (hada.getHadaDisplayName().equals("") && !result.isDone()) {

            txt_hadaDisplayName.setVisibility(View.VISIBLE);
            txt_hadaDisplayName.setText("Continuar con el flujo, presione siguiente.");

        }

        contenido_certificacion_scroll.setVisibility(View.GONE);

        // When the display name is this exact in-progress notice, Next stays locked for the
        // configured number of minutes before it can be used.
        if(hada.getHadaDisplayName().equals("Se envió correctamente la solicitud de certificación. Proceso de Certificación se encuentra en Curso, por favor espere a que concluya la certificación para continuar. (Tiempo Aproximado entre 2 y 5 minutos)"))
        {
            btn_next_signal.setEnabled(false);

            // Espera el tiempo configurado (en minutos) antes de permitir continuar
            new CountDownTimer(glob.getTimeCounterIPTV() * 60000, 1000L){

                @Override
                public void onTick(long millisUntilFinished) {

                    // Minutes within the hour and seconds within the minute. With 125000 ms left
                    // this gives 2 minutes and 125 − 120 = 5 seconds, shown as 02:05. With 3725000
                    // ms left it gives 62 − 60 = 2 minutes, so whole hours are dropped.
                    String hms = String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    );

                    btn_next_signal.setText("Tiempo: "+hms);
                }

                @Override
                public void onFinish() {

                    btn_next_signal.setEnabled(true);
                    btn_next_signal.setText("Siguiente");
                    btn_next_signal.setOnClickListener(v -> {

                        glob.setSignalName(signalName);
                        glob.setHadaId(hada.getHadaId());
                        // Disabled before sending, so a second tap cannot send a duplicate request
                        // for the same step.
                        btn_next_signal.setEnabled(false);
                        continuarCertificacion();

                        scrollViewIptv.setVisibility(View.GONE);

                        if (txt_hadaDisplayName.getVisibility() == View.VISIBLE) {
                            txt_hadaDisplayName.setText("");
                            txt_hadaDisplayName.setVisibility(View.GONE);
                        }

                    });
                }
            }.start();
        }else{
            btn_next_signal.setEnabled(true);

            btn_next_signal.setOnClickListener(v -> {

                glob.setSignalName(signalName);
                glob.setHadaId(hada.getHadaId());
                btn_next_signal.setEnabled(false);
                continuarCertificacion();

                scrollViewIptv.setVisibility(View.GONE);

                if (txt_hadaDisplayName.getVisibility() == View.VISIBLE) {
                    txt_hadaDisplayName.setText("");
                    txt_hadaDisplayName.setVisibility(View.GONE);
                }

            });
        }
    }

    /**
     * Shows an error whose Aceptar clears the step and ends with the NOK result type.
     */
    private void errorCertification(String result) {

        AlertDialog.Builder builder = showDialogAccept("Error", result, false, new ActionResetEnd());
        builder.show();

    }

    /**
     * Función para resetear glob
     * */
    public void resetValues() {
        // hadaId "0" and signal "NULL" mean that no step is in progress; onCreate tests hadaId
        // against "0" to decide whether to start a new run.
        glob.setHadaId("0");
        glob.setSignalName("NULL");
    }

    public void continuarCertificacion() {

        cont_reciver = 0;

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setMessage("Esperando respuesta...");
        dialog.show();

        // fromLIV selects the getMeuCustomer getters instead of the regular ones;
        // iniciarCertificacion makes the same choice.
        String toa = fromLIV ? glob.getMeuCustomerNumPet() : glob.getToaNumber();
        String activityId = fromLIV ? glob.getMeuCustomerIdActivity() : glob.getIdActivity();
        String phone = fromLIV ? glob.getMeuCustomePhoneNumber() : glob.getPhone();

        String idHada = glob.getHadaId();
        String signalName = glob.getSignalName();

        getCertifyResponse(new InputCertifyData(new CertifyData(mContext, toa, activityId, phone, "127.0.0.1",
                                                    idHada, signalName, techType, certType),
                                                    new TimerConfig(glob.getCountHadaTries(),
                                                            glob.getSecondsToWaitNotif(),
                                                            fromLIV)));
    }

    /**
     * Handles progress codes from the receiver. "0" updates the waiting text, "-1" ends with an
     * error, "-2" ends with a notice, and "-3" shows a toast while the wait goes on. Any other
     * code is ignored.
     */
    private void certResultCode(String resultCode, String feedback){

        switch (resultCode)
        {
            case "0": //Waiting

                dialog.setMessage(feedback + "...");

                break;

            case "-1":   //Error

                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("Error");
                builder.setMessage(feedback);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.action_accept, (dialog, which) -> endActivityNOKType(dialog));

                // An alert cannot be shown for an activity that is finishing, so in that case it
                // is skipped.
                if (!((Activity) mContext).isFinishing())
                {
                    builder.show();
                }

                break;

            case "-2":   //Notify

                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }

                // ActionEnd ends without clearing the step, unlike ActionResetEnd.
                AlertDialog.Builder builderNotify = showDialogAccept("Aviso", "¡Vaya!" + "\n" + feedback, false, new ActionEnd());
                builderNotify.show();

                break;

            case "-3":    //Retry

                Toasty.normal(mContext, feedback).show();

                break;
        }
    }

    /**
     * Starts a run: shows the progress dialog, fetches the public IP, then sends the first request
     * with that IP. The retry dialog calls it again to start over.
     */
    public void iniciarCertificacion() {

        cont_reciver = 0;

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setMessage("Esperando respuesta...");
        dialog.show();

        String urlrequestip = mContext.getResources().getString(R.string.url_requestip);

        JsonObjectRequest ipRequest = new JsonObjectRequest(urlrequestip, null, response -> {

            try {
                // A response without an ip field is only logged, and no certification request is
                // sent.
                ip.setIp(response.getString("ip"));

                String toa = fromLIV ? glob.getMeuCustomerNumPet() : glob.getToaNumber();
                String activityId = fromLIV ? glob.getMeuCustomerIdActivity() : glob.getIdActivity();
                String phone = fromLIV ? glob.getMeuCustomePhoneNumber() : glob.getPhone();

                String publicIp = ip.getIp();
                String idHada = glob.getHadaId();
                String signalName = glob.getSignalName();

                // Only LIV runs arm the timeout; each call here counts as one try in startTimer.
                if(fromLIV)
                startTimer();

                getCertifyResponse(new InputCertifyData(new CertifyData(mContext, toa, activityId, phone, publicIp, idHada, signalName, techType, certType),
                                            new TimerConfig(glob.getCountHadaTries(),
                                                    glob.getSecondsToWaitNotif(),
                                                    fromLIV)));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> {

            // On an IP failure the run cannot go on, so the dialog offers only an exit through
            // ActionEnd.
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            showDialogAccept("Error", "Hubo un error al obtener la IP, intente nuevamente", false, new ActionEnd()).show();
        });

        mRequestQueue.add(ipRequest);

    }

    /**
     * Builds an accept dialog but does not show it. The positive button hands its DialogInterface
     * to the action before running it, so the action dismisses the dialog that was pressed.
     */
    private AlertDialog.Builder showDialogAccept(String title, String msj, boolean cancelable, DialogAction action){

        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle(title);
        builder.setMessage(msj);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.action_accept, (dialog, which) -> {
            action.setDialogInterface(dialog);
            action.execute();
        });

        return builder;
    }

    /**
     * Passes the input to the receiver and attaches the progress observer only once; the
     * hasObservers test keeps repeated requests from adding more observers, each of which would
     * handle every code again.
     */
    private void getCertifyResponse(InputCertifyData certInput){
        myBroadCastReceiver.setInputCertData(certInput);

        /** Observa la respuesta del servicio de certificación */
        if (!myBroadCastReceiver.getCerfityResponse().hasObservers())
        myBroadCastReceiver.getCerfityResponse().observe(CorreccionCertificacionActivity.this, response -> {
            certResultCode(response.getFirst(), response.getSecond());
        });
    }

    /**
     * Runs a Retrofit login or logout and reports through the listener: "0" after a successful
     * login, "3" after a successful logout, and "-1" with feedback on an HTTP error or a failure.
     * Both calls are built, but only the chosen one is enqueued.
     */
    private void loginOrLogoutDevice(boolean isLogin, OnTaskFinishedListener onTaskFinishedListener){
        API api = new RestClient().get();
        Call<Void> callLogin = api.login("Support", "DEVICE_PASSWORD_PLACEHOLDER");
        Call<Void> callLogout = api.logout();

        Call<Void> call = isLogin ? callLogin : callLogout;
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()){
                    if(onTaskFinishedListener != null)
                        onTaskFinishedListener.onFinish(isLogin ? "0" : "3", null, null);
                }else{
                    if(onTaskFinishedListener != null) {
                        onTaskFinishedListener.onFinish("-1", null, getString(R.string.feedback_device_not_compatible_iptv));
                    }
                }
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();

                // A refused connection gets a fixed retry message; any other failure passes on the
                // exception message.
                String feedback = t instanceof ConnectException ? "Error de conexion con el servidor. Intente nuevamente" : t.getMessage();

                if(onTaskFinishedListener != null)
                    onTaskFinishedListener.onFinish("-1", null, feedback);
            }
        });
    }

    /**
     * Funcion para obetner el listado de decos compatibles y su posterior llamado al web service para
     * consultar si el deco esta dentro de ese listado
     * */
    private void checkIPTVCompatibility(OnTaskFinishedListener onTaskFinishedListener){
        // A local progress dialog, separate from the shared field, covers the whole chain of
        // login, check and logout.
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("Verificando compatibilidad del equipo...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // The same listener follows the whole chain. "0" after login starts the check with a copy
        // of the compatible device list. A "1" or "2" on this listener is kept in code and starts
        // the logout. "3" after logout reports "1" when code is "1", and "2" otherwise. "-1" from
        // any call is reported as "2" with its feedback.
        loginOrLogoutDevice(true, new OnTaskFinishedListener() {
           @Override
           public void onFinish(String responseCode, Object object, String feedback) {
               switch (responseCode){
                   case "0":
                       new CheckIPTVCompatibilityTask(this, getString(R.string.feedback_device_not_compatible_iptv),
                               new ArrayList<>(glob.getCertDecoIPTV())).execute();
                       break;
                   case "1":
                   case "2":
                       code = responseCode;
                       loginOrLogoutDevice(false, this);
                       break;
                   case "3":
                       if(dialog != null && dialog.isShowing()) dialog.dismiss();
                       // For example, the check reports "1", code becomes "1", logout succeeds
                       // with "3", and the caller receives "1".
                       if(code.equals("1"))
                           onTaskFinishedListener.onFinish("1", null, null);
                       else
                           onTaskFinishedListener.onFinish("2",
                                   null, "Modem no compatible para Test de Coppergate");
                       break;
                   case "-1":
                       if(dialog != null && dialog.isShowing()) dialog.dismiss();
                       onTaskFinishedListener.onFinish("2", null, feedback);
                       break;
               }
           }
       });
    }

    /**
     * Number of times startTimer has run in this activity. It is never reset, so it counts every
     * try.
     */
    private int count = 0;
    /**
     * timePassed alternates on each run of the timer task, so the first, immediate run only arms
     * it; isRetryNumbersComplete is fixed at the moment the timer starts.
     */
    private boolean timePassed = false, isRetryNumbersComplete = false;
    /**
     * Arms a repeating task. Its first run happens at once, and its second run, one period later,
     * shows the retry dialog or the final timeout dialog. With 2 tries, the calls with count 0 and
     * 1 offer a retry, and the call with count 2 shows the end dialog.
     */
    private void startTimer() {

        int retryCount = glob.getCountHadaTries();

        isRetryNumbersComplete = count >= retryCount; // bool que indica cuando se terminaron los intentos

        timePassed = false;

        // When count is above the try limit no timer is armed, but count still goes up.
        if (count <= retryCount) {
            int seconds = glob.getSecondsToWaitNotif() ;
            timer = new Timer();
            TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    // The Timer runs on its own thread, so dialogs are built on the UI thread, and
                    // only while the activity is neither finishing nor destroyed.
                    runOnUiThread(() -> {
                        if (timePassed && !isRetryNumbersComplete && !isFinishing() && !isDestroyed()) {
                            showRetryDialog();
                        } else if (timePassed && isRetryNumbersComplete && !isFinishing() && !isDestroyed()) {
                            showEndTimeOutDialog();
                        }
                        timePassed = !timePassed;
                    });
                }
            };

            // The period in milliseconds comes from the configured seconds. A step response
            // cancels the timer through registerMyReceiver; otherwise the dialogs shown on the
            // second run cancel it.
            timer.schedule(timeoutTask, 0, seconds * 1000);
        }
        count++;
    }

    /**
     * Can be called when no timer exists. Setting the field to null lets a later startTimer create
     * a new Timer, because a cancelled java.util.Timer cannot schedule again.
     */
    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Si starts the whole run again, with a new IP request and a new timer whose count is one
     * higher. No clears the step and ends with TOUT.
     */
    private void showRetryDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        stopTimerTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Atención");
        builder.setMessage("Parece que no hemos podido obtener respuesta, ¿Desea reintentar?");
        builder.setCancelable(false);
        builder.setNegativeButton("No", (dialog, which) -> {
            resetValues();
            endActivityToutType(dialog);
        });
        builder.setPositiveButton("Si", (dialog, which) -> {
            iniciarCertificacion();
            dialog.dismiss();
        }).show();
    }

    /**
     * Shown once the tries are used up; Aceptar clears the step and ends with TOUT.
     */
    private void showEndTimeOutDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        stopTimerTask();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Atención");
        builder.setMessage("Se terminaron el numero de reintentos, presione Aceptar para continuar.");
        builder.setCancelable(false);

        builder.setPositiveButton("Aceptar", (dialog, which) -> {
            resetValues();
            endActivityToutType(dialog);
        }).show();
    }

    /**
     * Two fixed pages: 0 is RESULTADO with the extended message, and 1 is RESUMEN with the
     * diagnostics. Each fragment is built from the current field values when the pager asks for
     * it.
     */
    private class SectionsPagerAdapter extends FragmentStatePagerAdapterCustom{

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "RESULTADO";
                case 1:
                    return "RESUMEN";
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CorrCertMsgExtFragment.newInstance(MensajeExtendido);
                case 1:
                    return CorrCertDiagnosticFragment.newInstance(Diagnostics);
            }
            // Not reached while getCount returns 2.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * Required by both fragment interfaces; no fragment event needs action here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Tab clicks are handled by the listener added in openDetailCert, so these overrides stay
     * empty.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /** Actions for Dialogs */
    class ActionEnd implements DialogAction{
        /**
         * Set by showDialogAccept just before execute, so that execute dismisses the pressed
         * dialog.
         */
        private DialogInterface dialogInterface;

        @Override
        public void setDialogInterface(DialogInterface dialogInterface) {
            this.dialogInterface =dialogInterface;
        }

        @Override
        public void execute() {
            // Ends without resetting the step; used after an IP failure and after a "-2" notice.
            endActivityNOKType(dialogInterface);
        }
    }

    /**
     * Clears hadaId and signalName before ending, so the shared Globales no longer points at this
     * run's step after the screen closes.
     */
    class ActionResetEnd implements DialogAction{
        private DialogInterface dialogInterface;

        @Override
        public void setDialogInterface(DialogInterface dialogInterface) {
            this.dialogInterface =dialogInterface;
        }

        @Override
        public void execute() {
            resetValues();
            endActivityNOKType(dialogInterface);
        }
    }
}
