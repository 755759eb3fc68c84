/*
 * Runs a broadband certification when the activity opens and lets the user run a ping, download
 * and upload test. certificar runs CertificarDSLTask, turns its semicolon-separated result lines
 * into a pass/fail list, stores the outcome in Hawk and glob, and opens an ACS dialog that later
 * EVENT_CERTIFICATION broadcasts replace through showNotification. launchTest relies on the hosts
 * fetch started in onResume; determinateServer pings each host on a worker thread and picks the
 * lowest positive average; startSpeedTest runs the three stages in order; saveTestVelocidadBa then
 * sends the results. The GPS timer runs from onResume until onPause or onStop.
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.listAdapter;
import com.draritra.toolboxchile.daemon.GPSTracker;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.objects.PingServer;
import com.draritra.toolboxchile.objects.itemList;
import com.draritra.toolboxchile.speed_test.GetSpeedTestHostsHandler;
import com.draritra.toolboxchile.wifidesign.speedTest.test.HttpDownloadTest;
import com.draritra.toolboxchile.wifidesign.speedTest.test.HttpUploadTest;
import com.draritra.toolboxchile.wifidesign.speedTest.test.PingTest;
import com.draritra.toolboxchile.tasks.CertificarDSLTask;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.tasks.SaveTestVelocidadBaTak;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.Response;
import com.draritra.volley.VolleyError;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class Certificar extends AppCompatActivity {

    public static final String BROADCAST_ACTION = "com.example.simpledata.toolboxchile";
    AlertDialog alertDialog;
    /**
     * Counts ACS certification attempts, starting at 1. The failed branch of showNotification
     * reads it to choose the retry text, and each retry click adds one. Only the cases for 1 and 2
     * increment it, so it never goes past 3; at 3 the button only closes the activity.
     */
    private int intentoReenvioCert = 1;
    private View alertLayout;
    private String TAG = "CERTIFICAR";
    AlertDialog.Builder dialogBuilder;
    private Button dsl, wifi, iniciarTest, btn_reintentar;
    private TextView tipo,textView;
    private AlertDialog dialogCertification;
    Globales glob;
    NetworkChangeReceiver receiver;
    GPSTracker gps;
    Timer timer;
    private String Phone;
    ProgressBar progressBar;
    private ImageView imageView;
    private ListView listView, dslContent;
    private int alertShow = 0;
    private LinearLayout wifiContent;
    /**
     * Rows of the broadband result list. A new list is built on every result-0 run of certificar
     * and is null before the first one, which the finished branch of showNotification checks
     * before touching it.
     */
    private ArrayList<itemList> items_certify;

    /**
     * Filled only from the task's result lines in certificar's success branch: the CERTIFICACION
     * ACS line gives provisioned, and 2.4 G or 5 G lines marked OK set these icons and flags. They
     * are separate from the banda and icon_acs_*_g fields fed by the broadcast.
     */
    private String provisioned = "";
    private int icon_acs_2g = 0;
    private int icon_acs_5g = 0;
    private String band2_4 = "";
    private String band5 = "";
    private ArrayList<String> res;
    /**
     * Latest ACS code and text. Both are overwritten by every EVENT_CERTIFICATION broadcast, and
     * message is also set from the CERTIFICACION ACS result line before showBANotification
     * displays it.
     */
    private String code = "";
    private String message = "";
    /**
     * Whether the next certification dialog may be dismissed by the user. Each branch of
     * showNotification sets it before the dialog is built, and showBANotification sets it to true.
     */
    private Boolean cancelable = false;
    /**
     * Band state from the latest EVENT_CERTIFICATION broadcast, with null extras turned into empty
     * strings. The icon ids are only ever set, never cleared, so a band that once reported OK
     * keeps its icon through later broadcasts.
     */
    private int icon_acs_2_g = 0;
    private int icon_acs_5_g = 0;
    private String banda2_4 = "";
    private String banda5 = "";
    private String IMEI;
    private String IMSI;
    private BroadcastReceiver mMessageReceiver;
    Context context;
    /**
     * True only when every result line after the first has exactly OK as its second field; one
     * other status turns it false for the rest of the run.
     */
    private boolean certifyDslCorrecto;
    private boolean clicked;
    private ProgressDialog dialog;
    private CertificarDSLTask certificarDSLTask;
    private ProgressDialog progressDialog;
    HashSet<String> tempBlackList;
    private MyLocationListener mL;
    private String serverUrl;
    /**
     * Gauge angles in degrees from getPositionByRate. They are static, so every instance shares
     * them, and ultimaPosicion carries the end of the last rotation into the next one, also across
     * test runs.
     */
    static int posicion = 0;
    static int ultimaPosicion = 0;
    private String asd;
    private RequestQueue mRequestQueue;
    /**
     * Server chosen by determinateServer. startSpeedTest reads its address and info list without a
     * null check, so it must be set before that method runs.
     */
    private PingServer selectedServer;
    private WebView speedtestWeb;
    /**
     * Formats values with at most two decimals and drops trailing zeros, e.g. 5.0 prints as 5 and
     * 12.3 as 12.3.
     */
    private DecimalFormat dec;
    private boolean isFinished;
    private Intent mqIntent;
    Certificar ce;

    /**
     * Fetches the list of speed-test hosts in the background. onResume always creates a new one,
     * startHostsHandlerIfCleared creates one only when the field is null, and determinateServer
     * sets it to null after a timeout so the next launch fetches again.
     */
    GetSpeedTestHostsHandler getSpeedTestHostsHandler = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout is
        // built with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_certificar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        context = this;
        ce = this;
        glob = (Globales) getApplicationContext();
        // Queue used later by saveTestVelocidadBa for the IP request.
        mRequestQueue = Volley.newRequestQueue(context);
        // Used as the imei query parameter when building the hosts URL.
        IMEI = Funciones.getDeviceIMEI(context);
        IMSI = " ";

        // Connectivity changes go to NetworkChangeReceiver, which gets the content view; it is
        // unregistered in onDestroy together with the certification receiver.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        View contentView = findViewById(R.id.content_certificar);
        receiver = new NetworkChangeReceiver(contentView, context);
        registerReceiver(receiver, filter);

        //Generar Localización
        new MyLocationListener(context);

        // One builder shared with every PowerGpsTimerTask that checkTimerPowerGps schedules.
        dialogBuilder = new AlertDialog.Builder(context);

        dslContent = (ListView) findViewById(R.id.lvCert_dslList);

        wifi = (Button) findViewById(R.id.btnCert_wifi);
        dsl = (Button) findViewById(R.id.btnCert_dsl);
        tipo = (TextView) findViewById(R.id.tv_toolbar_title);

        //Content menu Wiffi
        wifiContent = (LinearLayout) findViewById(R.id.LCert_contWifi);
        //dsl
        dslContent = (ListView) findViewById(R.id.lvCert_dslList);

        //Permitir al usuario realizar certificación wifi o no.
        if (!glob.isAvailableTestCU()) {
            // Without the global flag the Wi-Fi toggle is hidden, so the Wi-Fi section and its
            // speed-test button cannot be reached from this screen.
            wifi.setVisibility(View.GONE);
        }


        // From API 19 on, WebView contents in this process can be inspected with remote debugging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        // The phone number appears in the broadband button text when a certification fails.
        Phone = glob.getPhone();
        //CERTIFICAR DSL
        certificar();

        //Acciones menu
        wifi.setOnClickListener((View v) -> {
            // The two buttons act as an accordion: opening one section hides the other, and
            // pressing the open one again collapses it.
            if (wifiContent.getVisibility() == View.GONE) {
                wifiContent.setVisibility(View.VISIBLE);
                dslContent.setVisibility(View.GONE);

            } else {
                wifiContent.setVisibility(View.GONE);
            }
        });
        dsl.setOnClickListener((View view) -> {
            // Mirror of the Wi-Fi toggle above; the two sections are never open at the same time
            // through these buttons.
            if (dslContent.getVisibility() == View.GONE) {
                dslContent.setVisibility(View.VISIBLE);
                wifiContent.setVisibility(View.GONE);

            } else {
                dslContent.setVisibility(View.GONE);

            }

        });


        //SHOW END CERTIFICATION ACS
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Extract your message here
                code = intent.getStringExtra("code");
                message = intent.getStringExtra("message");
                banda2_4 = intent.getStringExtra("band2_4");
                banda5 = intent.getStringExtra("band5");
                // A broadcast lacking code or message is ignored. Null band extras become empty
                // strings so the equals calls here and in showNotification cannot throw; a NOK
                // band leaves an icon set by an earlier OK in place.
                if (code != null && message != null) {
                    if (banda2_4 == null)
                        banda2_4 = "";
                    if (banda5 == null)
                        banda5 = "";
                    if (banda2_4.equals("OK"))
                        icon_acs_2_g = R.drawable.ic_banda_24g;
                    if (banda5.equals("OK"))
                        icon_acs_5_g = R.drawable.ic_banda_5g;
                    showNotification();
                }
                //End show notification for certification ACS
            }
        };

        // Registered as not exported, so other apps cannot deliver EVENT_CERTIFICATION to this
        // receiver; it is removed in onDestroy.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("EVENT_CERTIFICATION"), ContextCompat.RECEIVER_NOT_EXPORTED);


      //SPEED TEST
        iniciarTest = findViewById(R.id.iniciarTestButton);
        iniciarTest.setOnClickListener(v -> {
            // Each press runs the full cycle: host selection, then the three tests, then the save.
            launchTest();
        });


        // Init DecimalFormat
        dec = new DecimalFormat("#.##");

        // Init Black List
        tempBlackList = new HashSet<String>();

        // This is the listener whose latitude and longitude go into the hosts URL in onResume and
        // startHostsHandlerIfCleared.
        mL = new MyLocationListener(this);
    }

    /**
     * The toolbar's up arrow behaves like the back button, which finishes this activity.
     */
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resets isFinished and serverUrl, shows a non-cancelable progress dialog and hands off to
     * determinateServer, which dismisses that dialog on its timeout, no-host and normal paths.
     */
    private void launchTest () {

        isFinished = false;
        serverUrl = "";

        // Mostrar dialogo de descarga
        progressDialog = new ProgressDialog(context, glob.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.msg_loading_servers));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // determinateServer reads getSpeedTestHostsHandler at once, so a handler must exist before
        // it starts; after a timeout this call creates a new one.
        startHostsHandlerIfCleared();
        determinateServer();

    }

    /**
     * Sets the broadband flag to NOK first, so an unfinished or failed run is never recorded as
     * OK, then shows a blocking dialog and runs CertificarDSLTask with the activity id and phone.
     * The listener closes the dialog, then result "0" builds the result list and any other result
     * shows an error alert.
     */
    public void certificar() {
        glob.setBaCT("NOK");

        // saveTestVelocidadBa reuses this dialog to show its progress, so the object made here
        // must exist before a speed test ends; eliminarInstanciaCertificar clears it only right
        // before a new call replaces it.
        dialog = new ProgressDialog(this, glob.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        dialog.setMessage("Certificando Banda Ancha...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        certificarDSLTask = new CertificarDSLTask(context, glob.getIdActivity(), glob.getPhone() );
        certificarDSLTask.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object object, String message) {
                // The dialog is only touched while the activity is not finishing, so it is not
                // dismissed from a window that is going away.
                if (!isFinishing()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
                switch (result) {
                    case "0":
                        certifyDslCorrecto = true;
                        // A fresh list per run, so rows from an earlier attempt do not pile up
                        // after a retry.
                        items_certify = new ArrayList<>();

                        dsl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, R.drawable.ic_green_check, 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && glob.isDarkTheme()) {
                            dsl.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                        }
                        if (glob.isDarkTheme()) {
                            dsl.setTextColor(Color.WHITE);
                        }
                        //Bitacora a listview
                        res = (ArrayList<String>) object;
                        for (int i = 1; i < res.size(); i++) {
                            // The CERTIFICACION ACS line must carry at least four fields, because
                            // fields 2 and 3 are read directly.
                            if (res.get(i).split(";")[0].compareTo("CERTIFICACION ACS") == 0) {
                                provisioned = res.get(i).split(";")[2];
                                Certificar.this.message = res.get(i).split(";")[3];
                            }
                            if (res.get(i).split(";")[0].compareTo("2.4 G") == 0 && res.get(i).split(";")[1].compareTo("OK") == 0) {
                                icon_acs_2g = R.drawable.ic_banda_24g;
                                band2_4 = "OK";
                            }
                            if (res.get(i).split(";")[0].compareTo("5 G") == 0 && res.get(i).split(";")[1].compareTo("OK") == 0) {
                                icon_acs_5g = R.drawable.ic_banda_5g;
                                band5 = "OK";
                            }

                            // Any status other than exactly OK, including a lowercase ok, counts
                            // as a failure and gives the row a red icon.
                            if (res.get(i).split(";")[1].compareTo("OK") == 0) {
                                items_certify.add(new itemList(res.get(i).split(";")[0], "", "", R.drawable.ic_green_check));
                            } else {
                                items_certify.add(new itemList(res.get(i).split(";")[0], "", "", R.drawable.ic_red_cancel));
                                certifyDslCorrecto = false;
                            }
                        }
                        // Same list as dslContent; the adapter is replaced on every run, so the
                        // view always shows the latest attempt.
                        listView = (ListView) findViewById(R.id.lvCert_dslList);
                        listAdapter adapter = new listAdapter(getApplicationContext(), items_certify);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                                try {
                                    items_certify.get(position).getTitle();
                                    items_certify.get(position).getMensaje();
                                    String[] campos = res.get(position + 1).split(";");
                                    Funciones.makeAlert(context, campos[0], campos.length > 3 ? campos[3] : campos[1], false)
                                            .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                                } catch (Exception e) {
                                    // Any indexing or cast error while building the alert only
                                    // prints a stack trace; no dialog appears.
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The outcome is stored in Hawk under CertifyDSL and mirrored in glob's
                        // broadband flag; only a run with every line OK stores true.
                        if (certifyDslCorrecto) {
                            Hawk.put("CertifyDSL", true);
                            glob.setBaCT("OK");
                        }else{
                            Hawk.put("CertifyDSL", false);
                            glob.setBaCT("NOK");
                            // On failure the label is replaced by the phone number and the right
                            // icon switches to the red cross.
                            dsl.setText(String.format(Locale.getDefault(), "  Banda Ancha: %s", Phone));
                            dsl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, R.drawable.ic_red_cancel, 0);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && glob.isDarkTheme()) {
                                dsl.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                            }
                            if (glob.isDarkTheme()) {
                                dsl.setTextColor(Color.WHITE);
                            }
                        }

                        // Runs for both a passing and a failing result-0 run. If no CERTIFICACION
                        // ACS line came in, message keeps whatever value it held before.
                        showBANotification(); //Show notificación de Certificación ACS
                        break;
                    default:
                        // Any result other than "0" lands here, including a task error, so the
                        // broadband check is stored as failed.
                        Hawk.put("CertifyDSL", false);
                        glob.setBaCT("NOK");

                            // The left arrow is removed, unlike in the result-0 failure branch.
                            dsl.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_red_cancel, 0);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && glob.isDarkTheme()) {
                                dsl.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                            }
                        dsl.setText("Banda Ancha: Error de Conexión");
                            if (glob.isDarkTheme()) {
                                dsl.setTextColor(Color.WHITE);
                            }
                            // Only this run's list may supply the error text. When it carries none
                            // the generic message is shown; its button closes the activity.
                            ArrayList<String> resFallo = object instanceof ArrayList ? (ArrayList<String>) object : null;
                            if (resFallo != null && !resFallo.isEmpty() && resFallo.get(0) != null && !resFallo.get(0).isEmpty()) {
                                Funciones.makeResultAlert(context, resFallo.get(0), false).show();
                            }else {
                                Funciones.makeResultAlert(context, "No se pudo realizar la certificación, revise su conexión a internet.", false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                            }


                }
            }
    });
}

    /**
     * Clears the dialog and task references so the retry in showNotification works with the new
     * objects that certificar creates.
     */
    public void eliminarInstanciaCertificar() {
        dialog = null;
        certificarDSLTask = null;
    }


    /**
     * Runs on a new thread. It polls the hosts handler every 100 ms for up to 600 rounds, pings
     * each host in turn, then on the UI thread picks the host with the lowest positive average and
     * starts the speed test.
     */
    private void determinateServer() {
        new Thread(new Runnable() {
            public void run() {

               int timeout = 600; // 60 seconds
                while (!getSpeedTestHostsHandler.isFinished()) {
                    timeout--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {}
                    // On timeout the handler is dropped, so the next launchTest starts a new fetch
                    // through startHostsHandlerIfCleared.
                    if (timeout <= 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Sin conexión...", Toast.LENGTH_LONG).show();

                                if (progressDialog != null)
                                    if (progressDialog.isShowing())
                                        progressDialog.dismiss();
                            }
                        });
                        getSpeedTestHostsHandler = null;
                        return;
                    }
                }

                // mapKey holds each host's upload address and mapValue its info list. The loop
                // below walks both maps side by side, so entries are paired only when the two maps
                // hold the same keys.
                HashMap<Integer, String> mapKey = getSpeedTestHostsHandler.getMapKey();
                HashMap<Integer, List<String>> mapValue = getSpeedTestHostsHandler.getMapValue();

                // Verificar si hay hosts
                if (mapValue.get(0) == null) {
                    // A missing entry for key 0 counts as no hosts; the dialog closes and no
                    // message is shown.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null)
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                        }
                    });
                    return;
                }


                // Medir ping de cada host
                final ArrayList<PingServer> pingServers = new ArrayList<PingServer>();
                Iterator<Map.Entry<Integer, String>> it1 = mapKey.entrySet().iterator();
                Iterator<Map.Entry<Integer, List<String>>> it2 = mapValue.entrySet().iterator();

                while (it1.hasNext()) {
                    Map.Entry pair1 = (Map.Entry)it1.next();
                    Map.Entry pair2 = (Map.Entry)it2.next();
                    String uploadAddr = (String) pair1.getValue();
                    List<String> info = (List<String>) pair2.getValue();
                    PingServer ps = new PingServer();
                    ps.setUploadAddr(uploadAddr);
                    ps.setInfo(info);

                    // Run ping test
                    boolean pingTestStarted = false;
                    boolean pingTestFinished = false;
                    // The number of pings per host comes from glob as text and must parse as a
                    // decimal integer; otherwise parseInt throws and this thread ends.
                    int numMeasurements = Integer.parseInt(glob.getMaxSecPingInitial());
                    // Entry 7 of the info list holds host and port; ":8080" is removed to get the
                    // ping target, e.g. "host:8080" becomes "host".
                    PingTest pingTest = new PingTest(info.get(7).replace(":8080", ""), numMeasurements);



                    // The ping test is started on the first pass and then polled every 300 ms
                    // until it reports finished; hosts are measured one after another, never in
                    // parallel.
                    while (!pingTestFinished) {
                        if (!pingTestStarted) {
                            pingTest.start();
                            pingTestStarted = true;
                        }

                        pingTestFinished = pingTest.isFinished();

                        try {
                            if (!pingTestFinished) {
                                Thread.sleep(300);
                            }
                            else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e)
                        {}
                    }

                    // Set ping in PingServer object
                    ps.setPing(pingTest.getAvgRtt());

                    // Add to list
                    pingServers.add(ps);
                }
                // Determinate the server with the minor ping
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        if (pingServers.size() > 0) {
                            // Zero stands both for none found yet and for a failed ping, so only
                            // positive averages compete. E.g. averages 0, 35.2, 18.7 choose index
                            // 2; all zeros leave minorPing at 0 and show the error toast.
                            double minorPing = 0;
                            int j = 0;

                            // Get minor ping
                            for (int i=0; i<pingServers.size(); i++) {
                                double currentPing = pingServers.get(i).getPing();
                                if (minorPing == 0 && currentPing > 0) {
                                    minorPing = currentPing;
                                    j = i;
                                } else if (currentPing > 0 && currentPing < minorPing ) {
                                    minorPing = currentPing;
                                    j = i;
                                }
                            }

                            if (minorPing > 0) {
                                // Selected server
                                selectedServer = new PingServer();
                                selectedServer.setUploadAddr(pingServers.get(j).getUploadAddr());
                                selectedServer.setInfo(pingServers.get(j).getInfo());
                                selectedServer.setPing(pingServers.get(j).getPing());

                                // Start Speed Test
                                startSpeedTest();
                            } else {
                                Toast.makeText(context, getString(R.string.msg_error_loading_servers), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.msg_error_loading_servers), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Creates and starts a hosts fetch only when none exists. The current coordinates and IMEI are
     * appended as query parameters, e.g. ?latitude=1.5&longitude=2.5&imei=<IMEI>.
     */
    private void startHostsHandlerIfCleared() {
        if (getSpeedTestHostsHandler == null) {
            //Prepare url
            String latitud = "?latitude=" + mL.getLatitude();
            String longitud = "&longitude=" + mL.getLongitude();
            String imei = "&imei=" + IMEI;
            String urlQuery = latitud + longitud + imei;
            getSpeedTestHostsHandler = new GetSpeedTestHostsHandler(getResources().getString(R.string.urlSpeedtest) + urlQuery);
            getSpeedTestHostsHandler.start();
        }
    }

    // Exec speedtest
    private void startSpeedTest(){
        // Disables the start button and marks the speed test NOK until a save succeeds, then runs
        // the test on a new thread. The thread sets up three chart renderers, clears the old
        // readings, then loops: ping first, download once ping ends, upload once download ends,
        // posting labels, gauge turns and charts to the UI thread, and finally hands the formatted
        // results to saveTestVelocidadBa.
        iniciarTest.setEnabled(false);
        glob.setSpeedTestCT("NOK");

        // Normally creates nothing, since determinateServer only gets here after the handler
        // finished and it keeps the reference.
        startHostsHandlerIfCleared();

        new Thread(new Runnable() {
            RotateAnimation rotate;
            // These field initializers run when the Runnable is constructed, on the calling
            // thread, not on the worker thread.
            ImageView barImageView = (ImageView) findViewById(R.id.barImageView);
            TextView pingTextView = (TextView) findViewById(R.id.pingTextView);
            TextView downloadTextView = (TextView) findViewById(R.id.downloadTextView);
            TextView uploadTextView = (TextView) findViewById(R.id.uploadTextView);

            // Formatted results written by the posted UI-thread runnables and read by the save
            // runnable, which runs after them in posting order.
            String ping ="";
            String download= "";
            String upload= "";

            @Override
            public void run()
            {
                runOnUiThread(new Runnable() {
                    public void run() {
                        iniciarTest.setText("Iniciando Test...");
                    }
                });

                //Obtener base URL en Speedtest
                String uploadAddr = selectedServer.getUploadAddr();
                List<String> info = selectedServer.getInfo();
                // Entry 6 of the info list is the host id passed to saveTestVelocidadBa.
                String host = info == null ? null : info.get(6);

                // Without an info list the run stops after showing a retry text; no test starts.
                if (info == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            iniciarTest.setTextSize(12);
                            iniciarTest.setText("Problema en conexión. Intentar de nuevo.");
                        }
                    });
                    return;
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iniciarTest.setTextSize(13);
                            iniciarTest.setText("En proceso...");
                        }
                    });
                }



                //Ping grafico line
                LinearLayout chartPing = (LinearLayout) findViewById(R.id.chartPing);
                // The three renderers are built the same way, except that the ping chart allows
                // panning on both axes while download and upload allow none.
                XYSeriesRenderer renderer = new XYSeriesRenderer();
                XYSeriesRenderer.FillOutsideLine pingFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
                pingFill.setColor(Color.parseColor("#4d5a6a"));
                renderer.addFillOutsideLine(pingFill);
                //indicar si muestra valores en el punto
                renderer.setDisplayChartValues(false);
                //Mostrar puntos legend
                renderer.setShowLegendItem(false);
                //set the color
                renderer.setColor(Color.parseColor("#4d5a6a")); // Color of the graph
                //line width
                renderer.setLineWidth(5f);

                XYMultipleSeriesRenderer multiPingRenderer = new XYMultipleSeriesRenderer();
                // Zero labels on each axis leaves only the line and its filled area.
                multiPingRenderer.setXLabels(0);
                multiPingRenderer.setYLabels(0);
                //disable zoom
                multiPingRenderer.setZoomEnabled(false);
                //set axis label color
                multiPingRenderer.setXAxisColor(Color.parseColor("#647488"));
                multiPingRenderer.setYAxisColor(Color.parseColor("#2F3C4C"));

                //Move
                multiPingRenderer.setPanEnabled(true, true);
                //hide zoom button
                multiPingRenderer.setZoomButtonsVisible(false);
                //set background color in transparetnt
                multiPingRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00)); // Transparent margins
                multiPingRenderer.addSeriesRenderer(renderer);

                //Dowload grafico line
                LinearLayout chartDownload = (LinearLayout) findViewById(R.id.chartDownload);
                XYSeriesRenderer downloadRenderer = new XYSeriesRenderer();
                XYSeriesRenderer.FillOutsideLine downloadFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
                downloadFill.setColor(Color.parseColor("#4d5a6a"));
                downloadRenderer.addFillOutsideLine(downloadFill);
                //indicar si muestra valores en el punto
                downloadRenderer.setDisplayChartValues(false);
                //set the color
                downloadRenderer.setColor(Color.parseColor("#4d5a6a")); // Color of the graph
                //Mostrar puntos legend
                downloadRenderer.setShowLegendItem(false);
                //line width
                downloadRenderer.setLineWidth(5f);

                XYMultipleSeriesRenderer multiDownloadRenderer = new XYMultipleSeriesRenderer();
                multiDownloadRenderer.setXLabels(0);
                multiDownloadRenderer.setYLabels(0);
                //disable zoom
                multiDownloadRenderer.setZoomEnabled(false);
                //set axis label color
                multiDownloadRenderer.setXAxisColor(Color.parseColor("#647488"));
                multiDownloadRenderer.setYAxisColor(Color.parseColor("#2F3C4C"));

                //Move
                multiDownloadRenderer.setPanEnabled(false, false);
                //hide zoom button
                multiDownloadRenderer.setZoomButtonsVisible(false);
                //set background color in transparetnt
                multiDownloadRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00)); // Transparent margins
                multiDownloadRenderer.addSeriesRenderer(downloadRenderer);

                //Upload grafico line
                LinearLayout chartUpload = (LinearLayout) findViewById(R.id.chartUpload);
                XYSeriesRenderer uploadRenderer = new XYSeriesRenderer();
                XYSeriesRenderer.FillOutsideLine uploadFill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
                uploadFill.setColor(Color.parseColor("#4d5a6a"));
                uploadRenderer.addFillOutsideLine(uploadFill);
                //indicar si muestra valores en el punto
                uploadRenderer.setDisplayChartValues(false);
                //set the color
                uploadRenderer.setColor(Color.parseColor("#4d5a6a")); // Color of the graph
                //Mostrar puntos legend
                uploadRenderer.setShowLegendItem(false);
                //line width
                uploadRenderer.setLineWidth(5f);

                XYMultipleSeriesRenderer multiUploadRenderer = new XYMultipleSeriesRenderer();
                multiUploadRenderer.setXLabels(0);
                multiUploadRenderer.setYLabels(0);
                //disable zoom
                multiUploadRenderer.setZoomEnabled(false);
                //set axis label color
                multiUploadRenderer.setXAxisColor(Color.parseColor("#647488"));
                multiUploadRenderer.setYAxisColor(Color.parseColor("#2F3C4C"));

                //Move
                multiUploadRenderer.setPanEnabled(false, false);
                //hide zoom button
                multiUploadRenderer.setZoomButtonsVisible(false);
                //set background color in transparetnt
                multiUploadRenderer.setMarginsColor(Color.argb(0x00, 0xff, 0x00, 0x00)); // Transparent margins
                multiUploadRenderer.addSeriesRenderer(uploadRenderer);


                //Inicializar valores cada vez que se hace un nuevo test
                runOnUiThread(new Runnable() {
                    // Resets the three labels and clears the chart layouts, because each update
                    // below adds a new chart view without removing older ones.
                    public void run() {
                        pingTextView.setText("0 ms");
                        chartPing.removeAllViews();
                        downloadTextView.setText("0 Mbps");
                        chartDownload.removeAllViews();
                        uploadTextView.setText("0 Mbps");
                        chartUpload.removeAllViews();
                    }
                });

                boolean pingTestStarted = false;
                boolean pingTestFinished = false;
                final List<Double> pointsPing = new ArrayList<>();
                boolean downloadTestStarted = false;
                boolean downloadTestFinished = false;
                final List<Double> pointsDownload = new ArrayList<>();
                boolean uploadTestStarted = false;
                boolean uploadTestFinished = false;
                final List<Double> pointsUpload = new ArrayList<>();

              //Num segundos tests
                int numMeasurements = Integer.parseInt(glob.getMaxSecPingTest());
                PingTest pingTest = new PingTest(info.get(7).replace(":8080", ""), numMeasurements);
                int numMeasurementsDownload = Integer.parseInt(glob.getMaxSecDownloadCu());
                // String.replace removes every occurrence of that last segment in the address, not
                // only the one at the end.
                HttpDownloadTest downloadTest = new HttpDownloadTest(uploadAddr.replace(uploadAddr.split("/")[uploadAddr.split("/").length-1], ""), numMeasurementsDownload);
                int numMeasurementsUpload = Integer.parseInt(glob.getMaxSecUploadCu());
                HttpUploadTest uploadTest = new HttpUploadTest(uploadAddr, numMeasurementsUpload);

                // Each stage starts on the pass after the previous one reports finished, because
                // the finished flags are only updated near the end of a pass. The tests never
                // overlap.
                while (true) {
                    if (!pingTestStarted) {
                        pingTest.start();
                        pingTestStarted = true;
                    }
                    if (pingTestFinished && !downloadTestStarted) {
                        downloadTest.start();
                        downloadTestStarted = true;
                    }
                    if (downloadTestFinished && !uploadTestStarted) {
                        uploadTest.start();
                        uploadTestStarted = true;
                    }
                    if (!pingTestFinished) {
                        // While ping runs, each pass adds the instant RTT as a point; the label
                        // shows that instant value while the ping field keeps the running average.
                        pointsPing.add(pingTest.getInstantRtt()); //obtener puntos grafico

                        // Change UI
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ping = dec.format(pingTest.getAvgRtt());
                                pingTextView.setText(dec.format(pingTest.getInstantRtt()) + " ms");
                            }
                        });

                        final LinearLayout x = chartPing;

                       //Animated line chart
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Each update builds a new chart from a copy of the points, so the
                                // worker can keep appending, and adds it at index 0, on top of the
                                // earlier views.
                                XYSeries series = new XYSeries("");
                                series.setTitle("");
                                List<Double> pingRateListTemp = new ArrayList<Double>(pointsPing);
                                int i = 0;
                                for (double pingRate : pingRateListTemp) {
                                    series.add(i, pingRate);
                                    i++;
                                }
                                XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
                                chartDataset.addSeries(series);


                                GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartDataset, multiPingRenderer);
                                x.addView(chartView, 0);
                            }
                        });

                    } else {
                        //Obtener promedio ping al final
                        if (pingTest.getAvgRtt() == 0) {
                            // An average of 0 counts as a failed ping; the label and the ping
                            // field keep their last values.
                            System.out.println("Ping error...");
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    ping = dec.format(pingTest.getAvgRtt());
                                    pingTextView.setText(dec.format(pingTest.getAvgRtt()) + " ms");
                                }
                            });
                        }

                    }

                    // Download test
                    if (pingTestFinished) {
                        if (!downloadTestFinished) {
                            double downloadTransferRate = downloadTest.getInstantDownloadRate();
                            pointsDownload.add(downloadTransferRate);

                            //Posicion de Bar graph de Download
                            posicion = getPositionByRate(downloadTransferRate);
                            // The gauge turns from the previous angle to the new one, e.g. from 5
                            // Mbps at 60 degrees to 20 Mbps at 120 degrees.
                            final int desde = ultimaPosicion;
                            final int hasta = posicion;

                            // Change UI
                            runOnUiThread(new Runnable() {
                                public void run() {

                                        // Rotates over 100 ms between the angles captured before
                                        // posting, so a later update cannot overwrite them.
                                        rotate = new RotateAnimation(desde, hasta, Animation.RELATIVE_TO_SELF,
                                                (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
                                        rotate.setInterpolator(new LinearInterpolator());
                                        rotate.setDuration(100);
                                        barImageView.startAnimation(rotate);

                                    // The saved download value follows getFinalDownloadRate while
                                    // the label shows the instant rate.
                                    download = dec.format(downloadTest.getFinalDownloadRate());
                                    downloadTextView.setText(dec.format(downloadTest.getInstantDownloadRate()) + " Mbps");

                                }
                            });

                            // Luego d una descarga cambia su posicion actual
                            ultimaPosicion = posicion;

                            final LinearLayout x = chartDownload;


                            //Animated line chart
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    XYSeries series = new XYSeries("");
                                    series.setTitle("");
                                    List<Double> downloadRateListTemp = new ArrayList<Double>(pointsDownload);
                                    int i = 0;
                                    for (double downloadRate : downloadRateListTemp) {
                                        series.add(i, downloadRate);
                                        i++;
                                    }
                                    XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
                                    chartDataset.addSeries(series);
                                    GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartDataset, multiDownloadRenderer);
                                    x.addView(chartView, 0);
                                }
                            });
                        }
                        else {
                            // A final rate of 0 is logged and leaves the label and the download
                            // field unchanged.
                            if (downloadTest.getFinalDownloadRate() == 0) {
                                System.out.println("Download error...");
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        download = dec.format(downloadTest.getFinalDownloadRate());
                                        downloadTextView.setText(dec.format(downloadTest.getFinalDownloadRate()) + " Mbps");
                                    }
                                });
                            }
                        }
                    }
                    // Upload test
                    if (downloadTestFinished) {
                        if (!uploadTestFinished) {
                            // Upload reuses the same gauge, continuing from the angle where
                            // download left it.
                            double uploadTransferRate = uploadTest.getInstantUploadRate();
                            pointsUpload.add(uploadTransferRate);

                            // Change UI
                            posicion = getPositionByRate(uploadTransferRate);
                            final int desde = ultimaPosicion;
                            final int hasta = posicion;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    rotate = new RotateAnimation(desde, hasta, Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
                                    rotate.setInterpolator(new LinearInterpolator());
                                    rotate.setDuration(100);
                                    barImageView.startAnimation(rotate);

                                    upload = dec.format(uploadTest.getFinalUploadRate());

                                    uploadTextView.setText(dec.format(uploadTest.getInstantUploadRate()) + " Mbps");

                                }
                            });

                            // Stored so the next upload point, or the next run's first download
                            // point, starts turning from here.
                            ultimaPosicion = posicion;

                            final LinearLayout x = chartUpload;

                            //Animated line chart
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    XYSeries series = new XYSeries("");
                                    series.setTitle("");
                                    List<Double> uploadRateListTemp = new ArrayList<Double>(pointsUpload);
                                    int i = 0;
                                    for (double uploadRate : uploadRateListTemp) {
                                        // El primer punto del grafico de subida parte en 0
                                        series.add(i, i == 0 ? 0 : uploadRate);
                                        i++;
                                    }
                                    XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();
                                    chartDataset.addSeries(series);
                                    GraphicalView chartView = ChartFactory.getLineChartView(getBaseContext(), chartDataset, multiUploadRenderer);
                                    x.addView(chartView, 0);
                                }
                            });
                        } else {
                            if (uploadTest.getFinalUploadRate() == 0) {
                                System.out.println("Upload error...");
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        upload = dec.format(uploadTest.getFinalUploadRate());
                                        uploadTextView.setText(dec.format(uploadTest.getFinalUploadRate()) + " Mbps");

                                    }
                                });
                            }
                        }
                    }
                    // Uses uploadTest.isFinished() directly, so the save can run on the same pass
                    // in which upload ends. The fields are read inside the posted runnable, after
                    // the earlier posted updates, so they hold the latest formatted values.
                    if (pingTestFinished && downloadTestFinished && uploadTest.isFinished()) {
                        final String idHost = host;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                     saveTestVelocidadBa(idHost,ping,upload,download);

                            }
                        });
                        return;
                    }
                    if (pingTest.isFinished()) {
                        // Flags are set after the stage checks, so the final-value branches above
                        // run only from the next pass.
                        pingTestFinished = true;

                    }

                    if (downloadTest.isFinished()) {
                        downloadTestFinished = true;

                    }
                    if (uploadTest.isFinished()) {
                        uploadTestFinished = true;

                    }

                    // Sleep 0.3 seg durante el ping, 0.1 seg en el resto
                    try {
                        if (!pingTestStarted || pingTestFinished) {
                            Thread.sleep(100);
                        }
                        else {
                            Thread.sleep(300);
                        }
                    } catch (InterruptedException e) {}
                }
            }
        }).start();
    }

    /**
     * Reuses the certification dialog for progress, asks url_requestip for JSON and reads its ip
     * field, then sends host id, IP and the formatted results through SaveTestVelocidadBaTak.
     * Result "0" marks the speed test OK, "-1" offers a retry of the whole call, IP request
     * included, and anything else marks it NOK.
     */
    private void saveTestVelocidadBa(final String idHost, final String ping, final String upload, final String download){
                        dialog.setMessage("Guardando información de Test de Velocidad...");
                        if (!isFinishing()) {
                            dialog.show();
                        }
                mRequestQueue.add(new JsonObjectRequest(context.getResources().getString(R.string.url_requestip), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String ip = response.getString("ip");
                            new SaveTestVelocidadBaTak(context, idHost,ip,ping, upload, download, new OnTaskFinishedListener() {
                                @Override
                                public void onFinish(String result, Object object, String message) {
                                    if (!isFinishing()) {
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                    // The start button is enabled again and relabelled, whatever
                                    // the save result.
                                    iniciarTest.setEnabled(true);
                                    iniciarTest.setTextSize(16);
                                    iniciarTest.setText("Reiniciar Test");
                                    switch (result) {
                                        case "0":
                                            glob.setSpeedTestCT("OK");
                                            Toasty.success(context, message, Toast.LENGTH_LONG).show();
                                            break;
                                        case "-1":
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setMessage(message);
                                            // A retry repeats the IP request as well, not only the
                                            // save.
                                            builder.setPositiveButton(R.string.action_retry, (dialog, which) -> {
                                                saveTestVelocidadBa(idHost,ping, upload, download);
                                            });
                                            builder.show();
                                            break;
                                        default:
                                            glob.setSpeedTestCT("NOK");
                                            Toasty.normal(context, message).show();
                                            break;
                                    }
                                }
                            }).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // An IP request failure shows a dialog that can only be left through its
                        // retry button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Error");
                        builder.setMessage("Hubo un error al obtener la IP, intente nuevamente");
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveTestVelocidadBa(idHost,ping, upload, download);
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }));
    }


    /**
     * Shows the ACS dialog with the current message after a result-0 run. It is cancelable and is
     * kept in dialogCertification so showNotification can dismiss and replace it.
     */
    private void showBANotification() {
        LayoutInflater inflater = LayoutInflater.from(context);
        alertLayout = inflater.inflate(R.layout.certificacion_ba_acs, null, false);

        textView = alertLayout.findViewById(R.id.tv_content);
        btn_reintentar = alertLayout.findViewById(R.id.btn_reintentar);
        textView.setText(message);

        //End certification ACS
        cancelable = true;

        if (!isFinishing()) {
            if (alertLayout != null) {
                dialogCertification = Funciones.makeWaitAlert(context, alertLayout, cancelable).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w("AVERIAS", "onResumeAverias");
        // The timer must be created here, because onPause and onStop cancel it without a null
        // check; onResume always runs before onPause.
        checkTimerPowerGps();

        //Iniciar gethost Speedtest
        String latitud = "?latitude=" + mL.getLatitude();
        String longitud = "&longitude=" + mL.getLongitude();
        String imei = "&imei=" + IMEI ;
        String urlQuery = latitud+longitud+imei;
        // A new hosts fetch starts each time the activity comes to the foreground, replacing the
        // reference that determinateServer polls.
        getSpeedTestHostsHandler = new GetSpeedTestHostsHandler(getResources().getString(R.string.urlSpeedtest) + urlQuery);
        getSpeedTestHostsHandler.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("PAUSE", "PAUSE");
        // Timer.cancel may be called again in onStop; calls after the first have no effect.
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister since the activity is about to be closed.
        try{
            // Both receivers are removed here; an IllegalArgumentException from one that is not
            // registered is caught and ignored.
            unregisterReceiver(mMessageReceiver);
            unregisterReceiver(receiver);

        }catch (IllegalArgumentException e){
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // A dialog that is null or not showing ends in the catch, which does nothing.
            if (alertDialog.isShowing()) {
                //El objeto existe
                alertDialog.dismiss();
                alertShow = 0;
            }
        } catch (Exception Ex){
            //No existe
        }
        timer.cancel();
    }

    /**
     * Schedules PowerGpsTimerTask at once and then every 3000 ms. A cancelled Timer cannot take
     * new tasks, which is why each onResume builds a new one.
     */
    public void checkTimerPowerGps(){
        //Detectar si se hizo un cambio en el GPS
        timer = new Timer();
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(this, dialogBuilder), 0, 3000);
    }

    /**
     * Rebuilds the certification dialog from the latest broadcast: sets the text, then per code
     * adjusts the progress bar, retry button and cancelable, and finally replaces any open dialog
     * with the new one.
     */
    private void showNotification() {
        LayoutInflater inflater = LayoutInflater.from(context);
        alertLayout = inflater.inflate(R.layout.certificacion_ba_acs, null, false);

        textView = alertLayout.findViewById(R.id.tv_content);
        Button btn_reintentar = (Button) alertLayout.findViewById(R.id.btn_reintentar);

        textView.setText(message);
        // An empty code means the router sent no answer; a fixed modem warning replaces the
        // message.
        if (code.equals(""))
            textView.setText("Módem con problema, cambie a otro equipo y certifique nuevamente");

        switch (code) {
            // inProgress, retry and start hide the progress bar and keep the dialog open.
            case "inProgress": //Siga intentando
                alertLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                cancelable = false;
                break;

            case "retry":
                alertLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                cancelable = false;
                break;

            case "":
                cancelable = true; //Mostrar mensaje porque no hubo respuesta de router
                break;

            case "start": //Cambio estado
                alertLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                cancelable = false;
                break;

            // A "true" code whose message contains expirado ends the wait; otherwise the progress
            // bar shows and the dialog stays open.
            case "true": //Cambio estado
                if (message.contains("expirado")) {
                    alertLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    cancelable = true;
                } else {
                    alertLayout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    cancelable = false;
                }
                break;

            // failed and false show the retry button. E.g. the first failure shows Reintentar
            // (1/2), a retry followed by a second failure shows Reintentar (2/2), and the third
            // failure only offers Volver, which closes the activity.
            case "failed": //Error
            case "false":
                //Si retorna que a fallado entonces mostrara un boton para que el usuario vuelva a intentarlo
                cancelable = true;
                btn_reintentar.setVisibility(View.VISIBLE);
                switch (intentoReenvioCert) {
                    case 1:
                        btn_reintentar.setText("Reintentar (" + intentoReenvioCert + "/2)");
                        textView.setText("ACS dio falla, realizar default factory para volver a certificar , tienes 2 intentos más");
                        btn_reintentar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertLayout != null) {
                                    intentoReenvioCert++;
                                    // The dialog is closed and old references cleared before
                                    // certificar shows its own progress dialog and starts a new
                                    // task.
                                    dialogCertification.dismiss();
                                    eliminarInstanciaCertificar();
                                    certificar();
                                }
                            }
                        });
                        break;

                    case 2:
                        btn_reintentar.setText("Reintentar (" + intentoReenvioCert + "/2)");
                        textView.setText("ACS dio falla, realizar default factory para volver a certificar , tienes 1 intento más");
                        btn_reintentar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (alertLayout != null) {
                                    intentoReenvioCert++;
                                    dialogCertification.dismiss();
                                    eliminarInstanciaCertificar();
                                    certificar();
                                }
                            }
                        });
                        break;

                    case 3:
                        btn_reintentar.setText("Volver");
                        textView.setText("ACS dio falla al certificar, intenta de nuevo mas tarde");
                        btn_reintentar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ce.finish();
                            }
                        });
                        break;
                }
                break;

            case "policies":
                alertLayout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                cancelable = true;
                break;

            case "finished":
                // items_certify is only built in the success branch of certificar; before that
                // there is no row to update.
                for (int i = 0; items_certify != null && i < items_certify.size(); i++) {
                    // Only the row's message text changes here.
                    if (items_certify.get(i).getTitle().equals("CERTIFICACION ACS")) {
                        items_certify.get(i).setMensaje("Provisión exitosa");
                    }
                }
                imageView = (ImageView) alertLayout.findViewById(R.id.icon_bandas);
                // Band results are used only when the broadcast reported at least one band. Both
                // NOK hides the check and uses the no-bands text; otherwise the icon follows the
                // icon fields, e.g. only 2.4 OK shows ic_banda_24g and both show the combined
                // icon.
                if (!banda2_4.equals("") || !banda5.equals("")) {
                    //Mostrar checkt
                    if (banda2_4.equals("NOK") && banda5.equals("NOK")) {
                        alertLayout.findViewById(R.id.check).setVisibility(View.GONE);
                        textView.setText(getString(R.string.feedback_certify_acs_finished_NOBANDS));
                    } else {
                        textView.setText(getString(R.string.feedback_certify_acs_finished));
                        alertLayout.findViewById(R.id.check).setVisibility(View.VISIBLE);
                        alertLayout.findViewById(R.id.icon_bandas).setVisibility(View.VISIBLE);

                        if (icon_acs_2_g != 0 && icon_acs_5_g != 0) {
                            imageView.setImageDrawable(getDrawable(R.drawable.ic_banda_24_5g));
                        } else if (icon_acs_2_g != 0) {
                            imageView.setImageDrawable(getDrawable(icon_acs_2_g));
                        } else if (icon_acs_5_g != 0) {
                            imageView.setImageDrawable(getDrawable(icon_acs_5_g));
                        } else {
                            alertLayout.findViewById(R.id.icon_bandas).setVisibility(View.GONE);
                        }
                    }
                }
                // The check is shown unless both bands are NOK, including when no band was
                // reported.
                if (!(banda2_4.equals("NOK") && banda5.equals("NOK")))
                    alertLayout.findViewById(R.id.check).setVisibility(View.VISIBLE);
                cancelable = true;
                break;

            default:
                // Any code not listed above gets the generic empty-result text and a cancelable
                // dialog.
                textView.setText(getString(R.string.feedback_certify_acs_empty));
                cancelable = true;
                break;
        }
        if (alertLayout != null) {
            // Only one certification dialog is kept: the previous one is closed before
            // dialogCertification points to the new one.
            if (dialogCertification != null && dialogCertification.isShowing() && !((Activity) context).isFinishing()) {
                dialogCertification.dismiss();
            }
            if (!((Activity) context).isFinishing()) {
                dialogCertification = Funciones.makeWaitAlert(context, alertLayout, cancelable).show();
            }
        }

        //End certification ACS
    }

    /**
     * Maps a rate in Mbps to a gauge angle in linear pieces: 0–1 to 0–30, 1–10 to 30–90, 10–30 to
     * 90–150, 30–50 to 150–180 and 50–100 to 180–240, with each cast rounding down. E.g. 0.5 gives
     * 15, 7 gives 72, 40 gives 165, 75 gives 210; any rate above 100 gives 0.
     */
    public int getPositionByRate(double rate) {
        if (rate <= 1)
            return (int) (rate * 30);
        else if (rate <= 10) {
            return (int) (rate * 6) + 30;
        } else if (rate <= 30) {
            return (int) ((rate - 10) * 3) + 90;
        } else if (rate <= 50) {
            return (int) ((rate - 30) * 1.5) + 150;
        } else if (rate <= 100) {
            return (int) ((rate - 50) * 1.2) + 180;
        } else
            return 0;
    }

}
