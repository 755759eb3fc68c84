/*
 * Runs a web-based speed test inside a WebView and feeds its outcome into the surrounding LIV step
 * flow. The configured page is loaded, and once that exact URL finishes loading the configured
 * script is injected. The page then reports ping, download, upload and a JSON result through the
 * "Android" JavaScript bridge, which writes to the ViewModel and to shared fields, and ViewModel
 * observers update the labels and progress views phase by phase. Pressing continue either posts
 * "NOK" after a page error, asks the user to wait, or shows the parsed result. Accepting that
 * result saves it with SaveSpeedTestTask and then posts "OK" through InstructionsFlowStepTask to
 * move to the next fragment.
 */
package com.draritra.toolboxchile.ui.speed_test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.Gson;
import com.monstertechno.adblocker.AdBlockerWebView;
import com.monstertechno.adblocker.util.AdBlocker;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.LivUtil;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.SpeedTest;
import com.draritra.toolboxchile.wifidesign.task.SaveSpeedTestTask;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is shared by the WebView callbacks, the JavaScript bridge and the button handlers. The
 * flags below decide which bridge calls are kept and which path the continue button takes.
 */
public class SpeedTestFragment extends Fragment {

    private WebView webView;
    private ProgressBar progressBar, loadingTestProgress;
    /**
     * Raw JSON string from the page's setResult call. It is null before any result and emptied on
     * reload, and continue shows results only when it is non-empty.
     */
    private String data;
    private String pageUrl;
    private TextView txtPing, txtDownload, txtUpload, txtProgress;
    /**
     * Set by any page error other than a lost connection or "net::ERR_FAILED". Any accepted phase
     * callback or a reload clears it again.
     */
    private boolean hasPageError = false;
    /**
     * Each phase flag lets only the first callback of that phase through per page load, so a
     * repeated call from the page does not overwrite the shown value.
     */
    private boolean pingFinished = false;
    private boolean downloadFinished = false;
    private boolean uploadFinished = false;
    /**
     * True only from onPageFinished for the exact test URL until the next reload; every bridge
     * method checks it.
     */
    private boolean acceptResults = false;
    private SpeedTestViewModel viewModel;
    private LinearLayout linearLoading;

    private MyLocationListener mL;

    private String idUser, btnValue, IMEI;

    private Activity activity;
    private Fragment fragment;
    private Context mContext;
    private Globales glob;
    private MaterialDialog progressDialog;

    /**
     * Attempt counter sent with the saved test. It starts at 1 and grows by one per reload, so
     * after two reloads the record says 3.
     */
    private int numIntentos = 1;
    /**
     * dateIni is stamped when the test page finishes loading and dateEnd when the upload phase is
     * accepted, both in "yyyy-MM-dd HH:mm:ss" form.
     */
    private String dateIni, dateEnd;
    private String SSID = "";
    private String mMacAddress;
    /**
     * Answer posted to the flow step. It is "NOK" by default and after page errors, and becomes
     * "OK" only when continue finds a result.
     */
    private String speedStatus = "NOK";
    private LivResponse livResponse;
    private DecimalFormat dec;

    private TextView tvSSID;
    private TextView tvIpAddress;
    private TextView tvMacAddress;
    private CardView iniciarTest;
    private Button continuarBtn;
    private LottieAnimationView speedAnimation;

    private Timer timer;
    private AlertDialog noConectionDialog;


    public SpeedTestFragment() {
        // Required empty public constructor
    }

    /**
     * A null argument bundle is replaced by an empty one, so getArguments() in onCreate is
     * non-null for instances built here and a missing "LivResponse" key just yields null.
     */
    public static Fragment newInstance(Bundle args) {

        SpeedTestFragment fragment = new SpeedTestFragment();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current flow step; sendTestData and instructionsFlowSteps later read its ids,
            // type name and request data.
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        viewModel = new ViewModelProvider(this).get(SpeedTestViewModel.class);
        View view = inflater.inflate(R.layout.wifidesign_speed_test, container, false);
        setHasOptionsMenu(true);
        activity = getActivity();
        progressDialog = Funciones.createProgressDialog(requireActivity(), "Cargando speedtest.net ...");
        fragment = this;
        glob = (Globales)(getActivity().getApplicationContext());
        idUser = Funciones.getDeviceId(getActivity());
        mContext = getActivity();
        mL = new MyLocationListener(getActivity());
        IMEI = Funciones.getDeviceIMEI(getActivity());
        // The same string is loaded again by reloadTest and compared by onPageFinished to decide
        // whether results are captured.
        pageUrl = glob.getSpeedTestUrl();

        // Built before the WebView starts loading because validateDescriptionError may show it for
        // a lost-connection error during any load. Its Retry button runs a full reloadTest.
        noConectionDialog = Funciones.makeAlert(mContext, "Atenci\u00f3n", "Se ha detectado desconexi\u00f3n o cambio de red. Por favor verifique su conexi\u00f3n y luego presione Reintentar.", false)
                .setPositiveButton(mContext.getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadTest();
                    }
                }).create();

        webView = view.findViewById(R.id.wvSpeedTest);
        // The ad blocker is set up on this WebView, and shouldInterceptRequest below uses the same
        // library to answer blocked URLs with an empty resource.
        new AdBlockerWebView.init(requireContext()).initializeWebView(webView);
        // The user agent comes from the global configuration and applies to every request this
        // page makes.
        webView.getSettings().setUserAgentString(glob.getSpeedTestUserAgent());
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvSSID = (TextView) view.findViewById(R.id.tv_ssid);
        tvMacAddress = (TextView) view.findViewById(R.id.tv_mac_address);
        tvIpAddress = (TextView) view.findViewById(R.id.tv_ip_address);
        loadingTestProgress = (ProgressBar) view.findViewById(R.id.loading_test_progress);
        iniciarTest = (CardView) view.findViewById(R.id.iniciarTestButton);
        continuarBtn = (Button) view.findViewById(R.id.continuarButton);
        speedAnimation = (LottieAnimationView) view.findViewById(R.id.speed_animation);

        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered as "Android" before loadUrl so the test page and injected
        // script can call setResult and the three phase methods. JavaScript and DOM storage are
        // enabled so the page can run.
        webView.addJavascriptInterface(new WebAppInterface(getContext()), "Android");
        webView.getSettings().setDomStorageEnabled(true);

        //*** Configuracion WEbView para pantalla completa ***
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Returning true consumes every touch, so the user cannot tap or scroll inside the page.
        // The run is driven by the injected script and the reload actions.
        webView.setOnTouchListener((v, event) -> true);
        webView.loadUrl(pageUrl);

        txtPing = (TextView) view.findViewById(R.id.txt_ping_result);
        txtDownload = (TextView) view.findViewById(R.id.txt_download_result);
        txtUpload = (TextView) view.findViewById(R.id.txt_upload_result);
        txtProgress = (TextView) view.findViewById(R.id.txt_progress_result);
        linearLoading = (LinearLayout) view.findViewById(R.id.linear_loading);

        setHasOptionsMenu(true);
        // Observers are attached only after all views are found, since each writes straight into
        // them. checkNetwork then fills the SSID, MAC and IP values they display.
        initSuscribers();
        viewModel.checkNetwork(mContext);
        return view;
    }

    /**
     * Splits page errors into two cases. "net::ERR_INTERNET_DISCONNECTED" or
     * "net::ERR_CONNECTION_ABORTED" shows the retry dialog once, without marking the test failed.
     * Any other description, such as "net::ERR_NAME_NOT_RESOLVED", sets hasPageError and "NOK", so
     * continue then offers to move on with a failed result.
     */
    private void validateDescriptionError(String description) {
        switch (description) {
            case "net::ERR_INTERNET_DISCONNECTED":
            case "net::ERR_CONNECTION_ABORTED":
                if (!noConectionDialog.isShowing()) {
                    noConectionDialog.show();
                }
                break;
            default:
                speedStatus = "NOK";
                hasPageError = true;
                break;
        }
    }

    /**
     * Binds ViewModel values to the screen. SSID and MAC are also copied into fields because
     * sendTestData reads them from there.
     */
    private void initSuscribers() {
        viewModel.getSSIDText().observe(getViewLifecycleOwner(), ssid -> {
            this.SSID = ssid;
            tvSSID.setText(ssid);
        });

        viewModel.getMacAddressText().observe(getViewLifecycleOwner(), mMacAddress -> {
            this.mMacAddress = mMacAddress;
            tvMacAddress.setText(mMacAddress);
        });

        viewModel.getIpAddressText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String ipAddress) {
                tvIpAddress.setText(ipAddress);
            }
        });

        // These observers drive the progress display. After ping the spinner is tinted for
        // download and the animation appears; after download the tint switches to upload; after
        // upload the loading row is hidden. Empty strings, as set by reloadTest, only clear the
        // label and skip these steps.
        viewModel.getPing().observe(getViewLifecycleOwner(), ping -> {
            txtPing.setText(ping);
            if (!ping.isEmpty()) {
                loadingTestProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorDownload), android.graphics.PorterDuff.Mode.MULTIPLY);
                speedAnimation.setVisibility(View.VISIBLE);
                loadingTestProgress.setVisibility(View.GONE);
                txtProgress.setText("Realizando test de download...");
            }
        });
        viewModel.getDownload().observe(getViewLifecycleOwner(), download -> {
            txtDownload.setText(download);
            if (!download.isEmpty()) {
                loadingTestProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorUpload), android.graphics.PorterDuff.Mode.MULTIPLY);
                txtProgress.setText("Realizando test de upload...");
            }
        });
        viewModel.getUpload().observe(getViewLifecycleOwner(), upload -> {
            txtUpload.setText(upload);
            if (!upload.isEmpty()) {
                linearLoading.setVisibility(View.GONE);
                Toast.makeText(mContext, "Test finalizado!", Toast.LENGTH_SHORT).show();
            }
        });
        viewModel.getUpload().observe(getViewLifecycleOwner(), upload -> txtUpload.setText(upload));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        menu.getItem(3).setVisible(true); //Visibilidad de la opcion Reload SpeedTest
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cancel asks for confirmation; on accept it clears the LIV data and restarts the flow,
        // while its negative button does nothing. The other items delegate to the activity or
        // rerun the test, and every case still returns the superclass result.
        switch (item.getItemId()) {
            case R.id.menu_cancel_flow:
                Funciones.makeAlert(mContext, mContext.getString(R.string.title_aviso), mContext.getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(mContext.getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity)mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        })
                        .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;

            case R.id.menu_info_client:
                ((LivActivity) activity).getDatosCliente();
                break;
            case R.id.menu_reload_speed_test:
                reloadTest();
                break;
            case R.id.menu_support:
                ((LivActivity) activity).openSupportDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a LivResponse argument no answer value is read.
        if (livResponse != null) {
            initResponseOptionsView(livResponse.getSendPossibleAnswer());
        }

        iniciarTest.setOnClickListener(v -> reloadTest());

        continuarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes in priority order. A page error lets the user continue with the
                // "NOK" answer without saving anything. A missing result asks the user to wait. A
                // present result sets "OK" and opens the dialog from which the data is saved.
                Boolean cancelable = false;
                if (hasPageError) {
                    Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_webpage_error), cancelable)
                            .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> instructionsFlowSteps()).show();
                } else if (!checkForResult()) {
                    Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_esperar_test_velocidad), cancelable)
                            .setPositiveButton(getString(R.string.action_accept), null).show();
                } else {
                    speedStatus = "OK";
                    showResultDialog(data);
                }
            }
        });
    }

    /**
     * Returns to the state before the first page load: acceptResults goes false until onPageFinished,
     * all phase flags reset, and data empty. The counter starts at 1, so the first reload records
     * attempt 2.
     */
    private void reloadTest() {
        numIntentos++;
        hasPageError = false;
        acceptResults = false;
        pingFinished = false;
        downloadFinished = false;
        uploadFinished = false;
        // Cookies, cache, form data and history are cleared before loading, so the page starts a
        // fresh session instead of reusing the previous run.
        clearWebViewData();
        webView.loadUrl(pageUrl);
        // Clearing the three values empties the labels; the observers ignore empty strings, so the
        // phase display does not advance.
        viewModel.setPing("");
        viewModel.setDownload("");
        viewModel.setUpload("");
        data = "";
        // Back to the layout's first state: spinner shown, animation hidden, no phase text.
        linearLoading.setVisibility(View.VISIBLE);
        loadingTestProgress.setVisibility(View.VISIBLE);
        loadingTestProgress.getIndeterminateDrawable().clearColorFilter();
        speedAnimation.setVisibility(View.GONE);
        txtProgress.setText("");
    }

    /**
     * removeAllCookies with a null callback runs without notification, and flush writes the
     * cleared cookie store to persistent storage.
     */
    private void clearWebViewData() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
    }

    /**
     * Both null (no setResult yet) and an empty string (after a reload) count as no result.
     */
    private boolean checkForResult() {
        if (data == null) return false;

        return !(data.isEmpty());
    }

    /**
     * Expects at least one answer option and reads only the first one's value into btnValue.
     */
    private void initResponseOptionsView(List<SendPossibleAnswer> lstAnswers) {
        btnValue = lstAnswers.get(0).getValue();
    }

    /**
     * Disabling dims both buttons to half opacity, and enabling restores full opacity.
     */
    private void enableButtons(boolean enabled) {
        if (enabled) {
            iniciarTest.setAlpha(1f);
            continuarBtn.setAlpha(1f);
        } else {
            iniciarTest.setAlpha(0.5f);
            continuarBtn.setAlpha(0.5f);
        }
        iniciarTest.setEnabled(enabled);
        continuarBtn.setEnabled(enabled);
    }

    /**
     * Only methods marked JavascriptInterface can be called by the page through the "Android"
     * object. Each one checks acceptResults, so calls from any load other than the exact test URL
     * are dropped.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void setResult(String value) {
            // Values that arrive before the test page has finished loading, or after a reload has
            // reset acceptResults, are dropped. This keeps a stale page from filling data.
            if (acceptResults) {
                data = value;
            }
        }

        /**
         * Keeps the first ping per load, shown as an integer string (23 becomes "23"). It also
         * clears any earlier page error, since the page has reported a phase.
         */
        @JavascriptInterface
        public void onPingFinished(int ping) {
            if (!pingFinished && acceptResults) {
                viewModel.setPing(String.valueOf(ping));
                pingFinished = true;
                hasPageError = false;
            }
        }

        @JavascriptInterface
        public void onDownloadFinished(float download) {
            if (!downloadFinished && acceptResults) {
                viewModel.setDownload(String.valueOf(download));
                downloadFinished = true;
                hasPageError = false;
            }
        }

        @JavascriptInterface
        public void onUploadFinished(float upload) {
            if (!uploadFinished && acceptResults) {
                viewModel.setUpload(String.valueOf(upload));
                uploadFinished = true;
                dateEnd = Funciones.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                hasPageError = false;
            }
        }
    }

    /**
     * Keeps all navigation inside this WebView and shows load progress in the bar. It also starts
     * result capture on the test page and filters errors and ad requests.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link or redirect loads in the same WebView, and returning true stops the
            // system from handling it. The final URL is then checked against pageUrl in
            // onPageFinished.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            // Only the exact configured test page turns on result capture and gets the script. A
            // redirect to any other URL leaves acceptResults false, so every bridge callback for that
            // load is ignored.
            if (url.equals(pageUrl)) {
                acceptResults = true;
                // The test runs from the loaded page; the upload phase ends it.
                dateIni = Funciones.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                // An empty configured script skips injection; the value returned by
                // evaluateJavascript is only logged.
                if (!glob.getSpeedTestScript().isEmpty()) {
                    view.evaluateJavascript(glob.getSpeedTestScript(), s -> Log.d("WEBVIEW", s));
                }
            }
        }

        /**
         * The legacy callback passes every description except "net::ERR_FAILED" to
         * validateDescriptionError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!description.equals("net::ERR_FAILED")) {
                validateDescriptionError(description);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The request-based path runs only on API 23 and later, where
            // WebResourceError.getDescription exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String description = error.getDescription().toString();
                // Only the page itself marks the test failed; any request may report a lost
                // connection.
                boolean lostConnection = description.equals("net::ERR_INTERNET_DISCONNECTED")
                        || description.equals("net::ERR_CONNECTION_ABORTED");
                if (!description.equals("net::ERR_FAILED") && (request.isForMainFrame() || lostConnection)) {
                    validateDescriptionError(description);
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A blocked URL gets an empty response instead of its content; every other request
            // follows the default handling.
            return AdBlockerWebView.blockAds(view, url) ? AdBlocker.createEmptyResource() :
                    super.shouldInterceptRequest(view, url);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // The WebView reports progress from 0 to 100, which drives the top progress bar
            // directly.
            progressBar.setProgress(progress);
        }
    }

    /**
     * Builds the SpeedTest record from the JSON result, Wi-Fi info, location and flow ids,
     * serialises it with Gson and saves it. Status "0" moves the flow on via
     * instructionsFlowSteps. Status "-1" offers a Retry that resends the same result, but only
     * while the progress dialog is still showing. Any other status just shows the message.
     */
    private void sendTestData(String result) {
        //Wifi
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int frequency = wifiInfo.getFrequency();
        // The channel is derived from the current Wi-Fi frequency by Funciones.getWifiChannel.
        int wifiChannel = Funciones.getWifiChannel(frequency);

        // Every ampersand in the SSID is replaced, so "Home&Work" is sent as "HomeandWork".
        String ssid = SSID.replace("&", "and");
        String macAddress = mMacAddress;
        String fWifi = Funciones.getWifiFreq(mContext);
        String resultId = "";
        String subida = "";
        String bajada = "";
        String ping = "";

        // Keys are read in order, and getString throws on a missing key. Values read before the
        // failure are kept and the rest stay empty, so a result without "resultId" still sends
        // download, upload and ping.
        try {
            JSONObject json = new JSONObject(result);
            bajada = json.getString("download");
            subida = json.getString("upload");
            ping = json.getString("ping");
            resultId = json.getString("resultId");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Coordinates stay "0" when the location listener throws.
        String lat = "0";
        String longi = "0";
        try {
            lat = String.valueOf(mL.getLatitude());
            longi = String.valueOf(mL.getLongitude());
        } catch (Exception e) {

        }

        String servicio = "";
        // The service label depends only on the step type name: "FORM_TEST_VELOCIDAD" gives
        // "wifiDesign", and any other type gives "meuFlow".
        if (livResponse.getTipoName().equals("FORM_TEST_VELOCIDAD")) {
            servicio = "wifiDesign";
        } else {
            servicio = "meuFlow";
        }

        // The attempt count is numIntentos, counting the first load plus every reload.
        SpeedTest speedtest = new SpeedTest(String.valueOf(numIntentos), dateIni, dateEnd, ssid, macAddress, fWifi, bajada, ping, subida, glob.getWifiInternalOrder(), String.valueOf(wifiChannel), "0", pageUrl, IMEI, lat, longi, idUser, String.valueOf(livResponse.getIdLiv()), servicio, resultId);
        Gson gson = new Gson();

        final String json = gson.toJson(speedtest);

        ((LivActivity) mContext).showProgressDialog(mContext.getString(R.string.msg_sending_data));
        new SaveSpeedTestTask(mContext, idUser, json).execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object object, String message) {
                switch (status) {
                    case "0":
                        ((LivActivity) mContext).dismissProgressDialog();
                        instructionsFlowSteps();
                        break;
                    case "-1":

                        if (((LivActivity) mContext).getProgressDialog().isShowing()) {
                            ((LivActivity) mContext).dismissProgressDialog();
                            Funciones.makeAlert(mContext, "Aviso", message, false)
                                    .setNegativeButton(mContext.getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            sendTestData(result);
                                        }
                                    })
                                    .setPositiveButton(mContext.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                        }
                        break;
                    default:
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, "Aviso", message, false)
                                .setPositiveButton(mContext.getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                        break;
                }
            }
        });
    }

    /**
     * Shows a dialog the user cannot cancel by touch or back, filled with ping, download and
     * upload parsed from the same JSON; keys missing from it leave empty text. Accept closes it
     * and starts sendTestData. Close only dismisses it, so continue can be pressed again.
     */
    private void showResultDialog(String result) {

        String ping = "";
        String download = "";
        String upload = "";

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_speed_test_result);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvPing = (TextView) dialog.findViewById(R.id.ping_result_speed_test);
        TextView tvDownload = (TextView) dialog.findViewById(R.id.download_result_speed_test);
        TextView tvUpload = (TextView) dialog.findViewById(R.id.upload_result_speed_test);

        Button accept = (Button) dialog.findViewById(R.id.btn_accept_result_speed_test);
        Button cancel = (Button) dialog.findViewById(R.id.btn_close_result_speed_test);

        try {
            JSONObject json = new JSONObject(result);
            download = json.getString("download");
            upload = json.getString("upload");
            ping = json.getString("ping");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        tvPing.setText(ping);
        tvDownload.setText(download);
        tvUpload.setText(upload);

        accept.setOnClickListener(v -> {
            dialog.dismiss();
            sendTestData(result);
        });
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * speedStatus is copied before the task starts, so the posted answer is the value at call
     * time. The activity timeout flag is set for the request and cleared when a reply is handled.
     */
    private void instructionsFlowSteps(){

        final String respuesta = speedStatus;
        ((LivActivity) mContext).showProgressDialog("Continuando...");
        ((LivActivity)activity).setTimeout(true);
        new InstructionsFlowStepTask(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object object, String message) {
                // Status "0" moves to the next step, and "2" always offers a retry. "1" offers a
                // retry only when the activity reports a timeout for this fragment and the
                // progress dialog is still up. "-1" shows the message and restarts the flow on
                // accept.
                switch (result) {
                    case "0":
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        LivResponse response = (LivResponse) object;

                        // Step types 1 to 3 open the fragment chosen by LivUtil, and type 0 ends
                        // the flow with EndFragment. Any other type leaves the current screen in
                        // place with the progress dialog closed.
                        switch (response.getTipoId()) {
                            case 1:
                            case 2:
                            case 3:
                                Bundle args = new Bundle();
                                args.putSerializable("LivResponse", response);
                                ((LivActivity) mContext).selectFragment(LivUtil.getLivFragment(response), false);
                                break;
                            case 0:
                                Bundle endArgs = new Bundle();
                                endArgs.putSerializable("LivResponse", response);
                                ((LivActivity) mContext).selectFragment(EndFragment.newInstance(endArgs), false);
                                break;
                        }
                        break;
                    case "2":
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atenci\u00f3n", message, false)
                                .setNegativeButton(activity.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    instructionsFlowSteps();
                                })
                                .create().show();
                        break;
                    case "1":
                        if (((LivActivity) activity).isTimeout(fragment)){
                            if (((LivActivity) activity).getProgressDialog().isShowing()) {
                                ((LivActivity) activity).setTimeout(false);
                                ((LivActivity) activity).dismissProgressDialog();
                                Funciones.makeAlert(mContext, "Atenci\u00f3n", message, false)
                                        .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                            dialog.dismiss();
                                            instructionsFlowSteps();
                                        })
                                        .create().show();
                            }
                        }
                        break;
                    case "-1":
                        ((LivActivity)activity).setTimeout(false);
                        ((LivActivity)mContext).dismissProgressDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((LivActivity) mContext).clearLivData();
                                ((LivActivity) mContext).iniciarLiv();
                            }
                        });
                        builder.show();
                        break;
                }
            }
        }).execute(mContext,
                idUser,
                livResponse.getIdWorkflowEvent(),
                livResponse.getIdLiv().toString(),
                livResponse.getIdLivDetail().toString(),
                respuesta,
                "",
                null,
                livResponse.getSendRequestType(),
                String.valueOf(((LivActivity) mContext).getLatitude()),
                String.valueOf(((LivActivity) mContext).getLongitude()),
                livResponse.getIdFlow(),
                null,
                livResponse.getTipoContentFormId(),
                ((LivActivity) mContext).getHeaderId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the toolbar title again each time the fragment returns to the foreground.
        initToolbar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView's resources together with the fragment.
        webView.destroy();
    }

    private void initToolbar() {
        ((LivActivity) mContext).setToolbarTitle(mContext.getString(R.string.title_speed_test));
    }

}
