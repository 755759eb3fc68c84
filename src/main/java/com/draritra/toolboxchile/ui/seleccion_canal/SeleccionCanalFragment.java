/*
 * Scans nearby Wi-Fi networks across several scan-result broadcasts, scores each channel through
 * SeleccionCanalViewModel, shows the recommended 2.4 GHz and 5 GHz channels, and on Continue saves
 * the result and moves the flow on. At creation it wires the views, makes sure Wi-Fi is on, and
 * loads the Wi-Fi Design configuration and order, either through LivActivity or, stand-alone, with
 * its own tasks. The Scan button resets the state and arms capture. WifiReceiver, registered only
 * while the fragment is resumed, then feeds each broadcast into the view model until NUM_CICLES
 * passes have run and resultScan computes the recommendation. Continue either posts the collected
 * channels with SaveChannelsTask and then calls instructionsFlowSteps, or calls
 * instructionsFlowSteps directly. The fields canalR, stringCanales, mChannelWifi, cantidadRedes
 * and isConnToChannel carry the scan result from resultScan and the receiver into sendData.
 */
package com.draritra.toolboxchile.ui.seleccion_canal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.liv.LivUtil;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.seleccion_canal.adapter.SeleccionCanalAdapter;
import com.draritra.toolboxchile.ui.seleccion_canal.grafica_canal.ChannelGraphActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.network.RestClientWifiDesign;
import com.draritra.toolboxchile.wifidesign.objects.ChannelOverlap;
import com.draritra.toolboxchile.wifidesign.objects.ChannelPresentation;
import com.draritra.toolboxchile.wifidesign.objects.Channels;
import com.draritra.toolboxchile.wifidesign.objects.ChannelsInfo;
import com.draritra.toolboxchile.wifidesign.task.ConfiguracionTask;
import com.draritra.toolboxchile.wifidesign.task.CreateOrderTask;
import com.draritra.toolboxchile.wifidesign.task.SaveChannelsTask;
import com.draritra.toolboxchile.wifidesign.wifi.model.WiFiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Listens to clicks on the two RelativeLayout buttons, Scan and Continue, which onCreateView
 * registers with this fragment.
 */
public class SeleccionCanalFragment extends Fragment implements View.OnClickListener {

    /**
     * Number of scan broadcasts collected before results are computed; it is also the progress bar
     * maximum and the divisor passed to evaluateChannels, so with 5 the bar moves 1, 2, 3, 4, 5
     * and then resultScan runs.
     */
    private static final int NUM_CICLES = 5;

    TextView
            mainText,
            canalesRecomendados;
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    String
            stringCanales;
    /**
     * idUser comes from Globales and is sent with the flow step; isConnToChannel is set to "NOK"
     * on each reset and sent unchanged in the saved channels.
     */
    private String
            idUser,
            isConnToChannel;
    /**
     * Index of the current scan pass, from 0 to NUM_CICLES; each channel sample is tagged with it,
     * and resetFields sets it back to 0.
     */
    int cicle;
    ProgressBar progressBar;
    LinearLayout contenidoScroll;

    private RelativeLayout
            rlScan,
            rlContinue;

    private SeleccionCanalAdapter adapter;
    private RecyclerView recyclerView;
    private TextView
            tvSSID,
            tvMacAddress,
            tvIpAddress,
            tvChannelConnected;

    /**
     * Null when the fragment runs stand-alone; that null is what selects the stand-alone branches
     * in onClick and instructionsFlowSteps.
     */
    private LivResponse livResponse;
    private Globales glob;
    /**
     * Value of the first possible answer of the LIV step, sent as the answer when the flow
     * advances.
     */
    private String btnValue;
    private Dialog dialog;
    private SeleccionCanalViewModel viewModel;
    private Activity activity;
    private Fragment fragment;
    private Context mContext;
    List<ScanResult> wifiList;
    /**
     * True only between resetFields and the broadcast that completes the last pass, so broadcasts
     * outside a scan are ignored.
     */
    boolean banderaCaptura = false;
    String canalesARecomendar = "";
    /**
     * Slash-separated recommended channels from generateRecomendedChannels; null before any scan
     * and "" right after a reset, which sendData treats as "no result yet".
     */
    private String canalR;
    /**
     * One entry per pair of accepted network and overlapped channel, rebuilt on every broadcast,
     * so only the last pass reaches the saved payload.
     */
    private ArrayList<ChannelsInfo> mChannelWifi;
    TextView canalesRecomendados2;
    int []paginador;
    /**
     * Access-point count reported by the view model after the last pass and sent as a string in
     * the Channels payload.
     */
    private int cantidadRedes = 0;

    public SeleccionCanalFragment() {
    }

    /**
     * A null bundle becomes an empty one, so the fragment always has an arguments Bundle to read
     * from.
     */
    public static Fragment newInstance(Bundle bundle) {
        Fragment fragment = new SeleccionCanalFragment();
        Bundle arguments = bundle == null ? new Bundle() : bundle;
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // mContext and activity hold the same host activity; the LivActivity casts further down
        // depend on that host being a LivActivity whenever livResponse is set.
        mContext = getActivity();
        activity = getActivity();
        fragment = this;
        viewModel = new SeleccionCanalViewModel();
        glob = (Globales) mContext.getApplicationContext();
        View root = inflater.inflate(R.layout.wifidesign_fragment_seleccion_canal, container, false);

        if (getArguments() != null) {
            // The key "LivResponse" matches the key used when instructionsFlowSteps builds the
            // next fragment's bundle.
            livResponse = (LivResponse) getArguments().get("LivResponse");
        }

        idUser = glob.getUserIdMeu();

        tvSSID               = root.findViewById(R.id.tv_ssid);
        tvMacAddress         = root.findViewById(R.id.tv_mac_address);
        tvIpAddress          = root.findViewById(R.id.tv_ip_address);
        tvChannelConnected   = root.findViewById(R.id.tv_connected_channel);
        recyclerView         = root.findViewById(R.id.channel_recycler);
        rlScan               = (RelativeLayout) root.findViewById(R.id.rlChannelScan);
        rlScan.setOnClickListener(this);
        rlContinue           = (RelativeLayout) root.findViewById(R.id.rlChannelContinue);
        rlContinue.setOnClickListener(this);
        mainText             = root.findViewById(R.id.tv1);
        progressBar          = root.findViewById(R.id.progressBarWifi);
        progressBar.setMax(NUM_CICLES);
        canalesRecomendados  = root.findViewById(R.id.canales_recomendados);
        canalesRecomendados2 = root.findViewById(R.id.canales_recomendados_2);
        contenidoScroll      = root.findViewById(R.id.contenido_scroll);
        mainWifi             = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mainWifi.getConnectionInfo();

        // Scanning needs Wi-Fi on, so the user is told and the system is asked to turn it on
        // before any scan starts.
        if (!mainWifi.isWifiEnabled()) {
            Toast.makeText(mContext, getResources().getString(R.string.wifi_auto), Toast.LENGTH_LONG).show();
            mainWifi.setWifiEnabled(true);
        }

        receiverWifi = new WifiReceiver();
        // The receiver must exist before scan results arrive. It is registered in onResume and
        // unregistered in onPause.

        showConfigDialog();

        // Needed so that onCreateOptionsMenu is called for this fragment and the cancel, support,
        // client-info and graph items appear.
        setHasOptionsMenu(true);
        // Binds the four header labels to the view model's LiveData; checkNetwork in onResume is
        // what fills them.
        initSuscribers();
        return root;
    }

    private void showConfigDialog() {
        loadWifiConfigurations();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Inside LIV the arguments carry a LivResponse under "LivResponse"; the stand-alone
        // WifiDesignActivity gives none.
        if (livResponse != null) initResponseOptionsView(livResponse.getSendPossibleAnswer());
    }

    private void initResponseOptionsView(List<SendPossibleAnswer> sendPossibleAnswerList) {
        // Takes only the first answer; an empty list would throw IndexOutOfBoundsException here.
        btnValue = sendPossibleAnswerList.get(0).getValue();
    }

    private void initSuscribers() {
        // Observers are tied to the view lifecycle, so updates stop when the view is destroyed
        // even if the fragment survives.
        viewModel.getSSIDText().observe(getViewLifecycleOwner(), s -> tvSSID.setText(s));
        viewModel.getMacAddressText().observe(getViewLifecycleOwner(), s -> tvMacAddress.setText(s));
        viewModel.getIpAddressText().observe(getViewLifecycleOwner(), s -> tvIpAddress.setText(s));
        viewModel.getChannelConnectedText().observe(getViewLifecycleOwner(), s -> tvChannelConnected.setText(s));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the graph works outside LivActivity.
        if (!(activity instanceof LivActivity) && item.getItemId() != R.id.menu_graph) return super.onOptionsItemSelected(item);
        // Every branch except the graph casts activity or mContext to LivActivity; the guard above
        // lets only the graph item reach here outside LIV.
        if(item.getItemId() == R.id.menu_info_client){
            ((LivActivity) activity).getDatosCliente();
        }else if(item.getItemId() == R.id.menu_support){
            ((LivActivity) activity).openSupportDialog();
        }else if(item.getItemId() == R.id.menu_graph){
            // Hands the latest scan results to the graph screen as a parcelable list under "data";
            // ScanResult is Parcelable, and the list is wrapped in a new ArrayList for
            // putParcelableArrayListExtra.
            startActivity(new Intent(mContext, ChannelGraphActivity.class).putParcelableArrayListExtra("data", new ArrayList<>(mainWifi.getScanResults())));
        }else if(item.getItemId() == R.id.menu_cancel_flow){
            // Asks for confirmation before clearing the LIV data and restarting the flow; the
            // negative button only closes the dialog.
            Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                    .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                        ((LivActivity) mContext).clearLivData();
                        ((LivActivity) mContext).iniciarLiv();
                    })
                    .setNegativeButton(getString(R.string.action_cancel), (dialog, which) -> {

                    }).show();
        }

        // Reached for every item, handled or not, so the super implementation always runs too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rlChannelScan) {
            // Scan only resets state and arms capture; the results come later, from scan-result
            // broadcasts handled by WifiReceiver.
            resetFields();
        } else if (v.getId() == R.id.rlChannelContinue) {
            // Inside LIV, an internal order of "0" means the channels are not saved and the flow
            // advances directly; in every other case the channels are saved first, and stand-alone
            // that save then finishes the activity.
            if (glob.getWifiInternalOrder().equals("0") && livResponse != null) {
                instructionsFlowSteps();
            } else {
                sendData();
            }
        }
    }

    private void loadWifiConfigurations() {
        // Any host other than LivActivity is treated as the stand-alone design screen.
        if (!(mContext instanceof LivActivity)) {
            loadStandAloneOrder();
            return;
        }
        ((LivActivity) mContext).showProgressDialog("Cargando Configuraciones de Wifi Design...");
        ((LivActivity) mContext).setTimeout(true);
        new ConfiguracionTask(mContext, Funciones.getDeviceId(mContext))
                .execute((code, obj, errorMessage) -> {
                    // Result codes: "0" creates the LIV order, "-1" is a timeout-style failure
                    // that offers a retry, and any other code is fatal and closes the activity.
                    switch (code) {
                        case "0":
                            ((LivActivity) mContext).setTimeout(false);
                            ((LivActivity) mContext).dismissProgressDialog();
                            ((LivActivity) mContext).createOrder(livResponse.getIdLiv());
                            break;
                        case "-1":
                            // Acts only while LivActivity still reports the timeout for this
                            // fragment and its progress dialog is still up; otherwise the failure
                            // is dropped. Retry reruns the whole configuration load, and Close
                            // finishes the activity.
                            if (((LivActivity) activity).isTimeout(fragment) && ((LivActivity) activity).getProgressDialog().isShowing()) {
                                ((LivActivity) activity).setTimeout(false);
                                ((LivActivity) activity).dismissProgressDialog();
                                Funciones.makeAlert(activity, activity.getString(R.string.title_aviso), errorMessage, false)
                                        .setPositiveButton(activity.getString(R.string.action_retry), (dialog, which) -> loadWifiConfigurations())
                                        .setNegativeButton(activity.getString(R.string.action_close), (dialog, which) -> {
                                            ((LivActivity) activity).finish();
                                        }).show();
                            }
                            break;
                        default:
                            ((LivActivity) mContext).setTimeout(false);
                            ((LivActivity) mContext).dismissProgressDialog();
                            // Non-retryable failure: the progress state is cleared first so the
                            // alert is the only thing left on screen, then the activity is closed.
                            Funciones.makeAlert(mContext, getString(R.string.title_aviso), errorMessage, false)
                                    .setPositiveButton(getString(R.string.action_close), (dialog, which) -> ((LivActivity) activity).finish())
                                    .show();
                            break;
                    }
                });
    }

    /**
     * Stand-alone (WifiDesignActivity, no LIV step): loads the configuration and creates the order
     * for the petition number, so that Continue saves the channels to it. Failures are shown as a
     * toast; Continue then reports the save error.
     */
    private void loadStandAloneOrder() {
        String deviceId = Funciones.getDeviceId(mContext);
        // getArguments is never null here because newInstance always sets a Bundle, but the
        // petition number is null if the caller did not put "toaPetitionNumber".
        String petition = getArguments().getString("toaPetitionNumber");
        new ConfiguracionTask(mContext, deviceId).execute((code, obj, errorMessage) -> {
            if (!"0".equals(code)) {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                return;
            }
            // The order is created only after the configuration succeeds; the petition number
            // fills two arguments, and the remaining arguments are constants.
            new CreateOrderTask(mContext, deviceId, petition, petition, "0", "TEST", "0", "0").execute((result, id, message) -> {
                // The returned id becomes the internal order that sendData saves to; on failure
                // the order in Globales is left unchanged and only a toast is shown.
                if ("0".equals(result)) glob.setWifiInternalOrder((String) id);
                else Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            });
        });
    }

    private void resetFields() {
        // This dialog stays up through all the scan passes and is dismissed by resultScan once the
        // last pass is processed.
        dialog = Funciones.createProgressDialog(mContext, mContext.getString(R.string.msg_cargando));
        dialog.show();
        viewModel.clearData();
        canalR = "";
        // Arms capture; together with cicle = 0 this makes the next NUM_CICLES broadcasts count as
        // passes 0 to 4.
        banderaCaptura = true;
        cicle = 0;
        isConnToChannel = "NOK";
        mainText.setText(getResources().getString(R.string.scan_start));
        canalesRecomendados.setText("");
        canalesRecomendados.setVisibility(View.GONE);
        canalesRecomendados2.setText("");
        canalesRecomendados2.setVisibility(View.GONE);
        if(adapter != null) {
            adapter.clear();
        }
        contenidoScroll.removeAllViews();
    }

    public void resultScan() {
        // Order matters: the channels are scored over NUM_CICLES passes, ranges are evaluated, and
        // only then are the recommended channels generated.
        viewModel.evaluateChannels(NUM_CICLES);
        viewModel.evaluateRange();
        canalR                           = viewModel.generateRecomendedChannels();
        stringCanales                    = "";
        // A new adapter is built on each completed scan, and resetFields clears it before the next
        // scan.
        adapter                          = new SeleccionCanalAdapter(mContext, viewModel.getChannelList());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // Builds stringCanales as one "Canal N - Cantidad: M <label> - Ocupacion: P;" segment per
        // channel, in the set's iteration order. A score of THRESHOLD or more is labelled not
        // recommended, one of MEDIUM_THRESHOLD or more is labelled medium, and anything lower is
        // labelled recommended.
        for (Map.Entry<Integer, ChannelPresentation> entry : viewModel.getSet()) {
            ChannelPresentation register = entry.getValue();
            String recomend = getResources().getString(R.string.recommended);

            if (register.getPuntuacionCanal() >= SeleccionCanalViewModel.THRESHOLD) {
                recomend = getResources().getString(R.string.no_recommended);
            }else if(register.getPuntuacionCanal() >= SeleccionCanalViewModel.MEDIUM_THRESHOLD){
                recomend = getResources().getString(R.string.media);
            }
            // Score as a percentage rounded to two decimals: 0.123456 becomes 1234.56, which
            // Math.round turns into 1235, and dividing by 100.0 gives 12.35.
            double percOcupacionDecimal = Math.round(register.getPuntuacionCanal() * 100 * 100) / 100.0d;
            String channelStatusLine = "Canal " + register.getNumCanal()
                    + " - " + "Cantidad: " + WiFiUtils.meanAccessPoint(register.getPuntosAcceso())
                    + " " + recomend
                    + " - Ocupacion: " + percOcupacionDecimal
                    + ";";
            // Appends the new segment after those built so far, so the string grows in iteration
            // order.
            if (!stringCanales.isEmpty())
                channelStatusLine = stringCanales + channelStatusLine;
            stringCanales = channelStatusLine;
        }

        // The dialog comes from resetFields, which always runs before capture can reach this
        // method.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        String rec24 = "";
        String rec50 = "";

        // Channels under 15 are 2.4 GHz (obtenerCanal yields 1 to 13 there) and the rest are 5
        // GHz; for example "6/11/36/" gives rec24 "6/11/" and rec50 "36/". Empty pieces from a
        // trailing slash are skipped.
        String canal[] = canalR.split("/");

        for (String ch : canal) {
            if (!ch.isEmpty()) {
                if (Integer.parseInt(ch) < 15) {
                    rec24 = rec24 + ch + "/";
                } else {
                    rec50 = rec50 + ch + "/";
                }
            }
        }

        // Each band label is shown only when that band has at least one recommended channel;
        // resetFields hid both.
        if (!rec24.isEmpty()) {
            canalesRecomendados.setVisibility(View.VISIBLE);
            canalesRecomendados.setText(getString(R.string.recommended_chanels_24, rec24));
        }

        if (!rec50.isEmpty()) {
            canalesRecomendados2.setVisibility(View.VISIBLE);
            canalesRecomendados2.setText(getString(R.string.recommended_chanels_5, rec50));
        }

        cantidadRedes = viewModel.getAccessPoints();
        // Shows the raw size of the last scan list, which includes networks the receiver filtered
        // out, so it can differ from cantidadRedes.
        mainText.setText(getResources().getString(R.string.networks_detected_format, wifiList.size()));
    }

    // Maps a frequency in MHz to its Wi-Fi channel number, or -1 if unknown.
    private Integer obtenerCanal(int frecuencia) {
        // 2.4 GHz channels 1 to 13 sit 5 MHz apart from 2412, so 2437 gives 6. The 5 GHz channels
        // listed step by 20 MHz, so 5180 gives 36 and 5745 gives 149. Any frequency not listed,
        // such as 2484, gives -1, which the receiver skips.
        int channel = -1;

        if (frecuencia == 2412) channel = 1;
        else if (frecuencia == 2417) channel = 2;
        else if (frecuencia == 2422) channel = 3;
        else if (frecuencia == 2427) channel = 4;
        else if (frecuencia == 2432) channel = 5;
        else if (frecuencia == 2437) channel = 6;
        else if (frecuencia == 2442) channel = 7;
        else if (frecuencia == 2447) channel = 8;
        else if (frecuencia == 2452) channel = 9;
        else if (frecuencia == 2457) channel = 10;
        else if (frecuencia == 2462) channel = 11;
        else if (frecuencia == 2467) channel = 12;
        else if (frecuencia == 2472) channel = 13;
        else if (frecuencia == 5180) channel = 36;
        else if (frecuencia == 5200) channel = 40;
        else if (frecuencia == 5220) channel = 44;
        else if (frecuencia == 5240) channel = 48;
        else if (frecuencia == 5260) channel = 52;
        else if (frecuencia == 5280) channel = 56;
        else if (frecuencia == 5300) channel = 60;
        else if (frecuencia == 5320) channel = 64;
        else if (frecuencia == 5500) channel = 100;
        else if (frecuencia == 5520) channel = 104;
        else if (frecuencia == 5540) channel = 108;
        else if (frecuencia == 5560) channel = 112;
        else if (frecuencia == 5580) channel = 116;
        else if (frecuencia == 5600) channel = 120;
        else if (frecuencia == 5620) channel = 124;
        else if (frecuencia == 5640) channel = 128;
        else if (frecuencia == 5660) channel = 132;
        else if (frecuencia == 5680) channel = 136;
        else if (frecuencia == 5700) channel = 140;
        else if (frecuencia == 5720) channel = 144;
        else if (frecuencia == 5745) channel = 149;
        else if (frecuencia == 5765) channel = 153;
        else if (frecuencia == 5785) channel = 157;
        else if (frecuencia == 5805) channel = 161;
        else if (frecuencia == 5825) channel = 165;

        return channel;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume; broadcasts that arrive while paused are not
        // counted, so a scan in progress continues after resume.
        mContext.unregisterReceiver(receiverWifi);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only scan-result broadcasts are received; checkNetwork then refreshes the header labels
        // from the current connection.
        mContext.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        viewModel.checkNetwork(mContext);
        super.onResume();
    }

    /**
     * Inner class so it can read and update the fragment's scan state directly; it runs on the
     * main thread, where onReceive is delivered.
     */
    class WifiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            // Broadcasts are ignored unless resetFields armed capture.
            if (banderaCaptura) {
                wifiList                          = mainWifi.getScanResults();
                viewModel.setTotalWifiCount(wifiList.size());
                paginador                         = new int[14];
                // Rebuilt on every pass, so mChannelWifi describes only the most recent broadcast.
                mChannelWifi                      = new ArrayList<>();
                ChannelOverlap channelOverlap     = new ChannelOverlap();

                for (int i = 0; i < wifiList.size(); i++) {
                    // A network is kept only if the view model accepts its signal level and its
                    // BSSID differs, ignoring case, from the MAC address shown in tvMacAddress.
                    if (viewModel.getSignalEvaluaction(wifiList.get(i).level) && !tvMacAddress.getText().toString().toLowerCase().equals(wifiList.get(i).BSSID.toLowerCase())) {
                        int channelWidth = 0;
                        // ScanResult.channelWidth exists only from API 23 (M); on older devices 0
                        // is passed as the width.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            channelWidth = wifiList.get(i).channelWidth;
                        }
                        // Expands one network into the centre frequencies it overlaps according to
                        // its width, so a wide network counts against several channels.
                        List<Integer> listaFrecuencias =
                                channelOverlap.getFrecuencies(wifiList.get(i).frequency, channelWidth);
                        for (int j = 0; j < listaFrecuencias.size(); j++) {
                            int canal = obtenerCanal(listaFrecuencias.get(j));

                            if (canal != -1) {
                                // Each overlapped channel gets this network's level, tagged with
                                // the current pass number, so the view model can later average
                                // across passes.
                                viewModel.addChannel(canal, wifiList.get(i).level, cicle);
                                canalesARecomendar = canalesARecomendar + " " + canal;
                                String ssid;
                                try {
                                    // The SSID is URL-encoded as UTF-8 before it goes into the
                                    // payload, so "Mi Red" becomes "Mi+Red"; if encoding fails, an
                                    // empty SSID is stored.
                                    ssid = URLEncoder.encode(wifiList.get(i).SSID, "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    ssid = "";
                                }
                                mChannelWifi.add(new ChannelsInfo(canal, ssid));
                            }
                        }
                    }
                }
                // Counts the pass whether or not any network was kept; on reaching NUM_CICLES,
                // capture is disarmed before resultScan so that later broadcasts cannot add data.
                cicle++;
                progressBar.setProgress(cicle);
                if (cicle == NUM_CICLES) {
                    banderaCaptura = false;
                    resultScan();
                }
            }
        }
    }

    private void sendData() {
        // No recommendation exists before a scan finishes, so an alert is shown instead of saving
        // anything.
        if (canalR == null || canalR.isEmpty()) {
            Funciones.makeAlert(mContext, "Advertencia", getString(R.string.msg_wifi_disconnected), false).setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                dialog.dismiss();
            }).show();
        } else {
            // Drops everything from the last slash on, so "6/11/" is sent as "6/11".
            String canalesRecomendadosOrigen = canalR.substring(0, canalR.lastIndexOf("/"));
            String ssid = tvSSID.getText().toString();
            String macAddress = tvMacAddress.getText().toString();
            String canalActual;
            canalActual = tvChannelConnected.getText().toString();
            try {
                // Keeps the text after the first space, so "Canal 6" becomes "6"; with no space,
                // indexOf gives -1, the substring starts at 0, and the whole text is kept.
                canalActual = canalActual.substring(canalActual.indexOf(" ") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The constructor is positional; the inline labels give the field each argument fills,
            // and the unlabelled empty strings fill the remaining positions.
            Channels channels = new Channels(ssid,      //SSID
                    macAddress,                         //macAddressClient
                    canalActual,                        //channelClient
                    canalesRecomendadosOrigen,          //recommendedChannelOrigin
                    Funciones.getDeviceId(mContext),    //idDevice
                    "",                                 // idPoint
                    String.valueOf(cantidadRedes),      // cantidadRedes
                    "",                                 //isConnectedClientToPoint
                    Build.VERSION.RELEASE,              //osVersion
                    Funciones.getDeviceName(),          //modelDevice
                    Funciones.is5GhzSupported(mContext),// is5GhzSupported
                    "",
                    mChannelWifi,
                    stringCanales,                      //statusRecommendedChannel
                    String.valueOf(isConnToChannel),    //isConnectedClientToChannel
                    "",                                 //numberOfSpaceCLient
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "");

            // Serialised with the Gson instance from RestClientWifiDesign and saved under the
            // device id and the internal order stored in Globales.
            String json = RestClientWifiDesign.getGson().toJson(channels);
            new SaveChannelsTask(mContext, Funciones.getDeviceId(mContext), glob.getWifiInternalOrder(), json)
                    .execute((code, obj, errorMessage) -> {
                        // The flow advances only after a successful save; otherwise the error is
                        // shown and the user stays on this screen to retry Continue.
                        if ("0".equals(code)) {
                            instructionsFlowSteps();
                        } else {
                            Funciones.makeAlert(mContext, "Aviso", errorMessage, false).setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {

                            }).show();
                        }
                    });
        }

    }

    private void instructionsFlowSteps() {
        // Stand-alone there is no next step: the saved channels end the design.
        if (livResponse == null) {
            Toast.makeText(mContext, getString(R.string.recommended_channels_saved), Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        ((LivActivity) mContext).showProgressDialog("Continuando...");
        // Result codes: "-1" offers only a restart of LIV, "0" moves to the next step, "1" offers
        // a retry if the progress dialog is still up, and "2" always offers a retry.
        new InstructionsFlowStepTask((code, obj, errorMessage) -> {
            switch (code) {
                case "-1":
                    ((LivActivity) mContext).dismissProgressDialog();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(errorMessage);
                    // Accepting clears the LIV data and restarts the flow from the beginning.
                    builder.setPositiveButton(R.string.action_accept, (dialog, which) -> {
                        ((LivActivity) mContext).clearLivData();
                        ((LivActivity) mContext).iniciarLiv();
                    });
                    builder.show();
                    break;
                case "0":
                    ((LivActivity) mContext).dismissProgressDialog();
                    LivResponse livResponseRemote = (LivResponse) obj;
                    // tipoId 0 ends the flow with EndFragment; 1 to 3 get their fragment from
                    // LivUtil. For any other tipoId only the progress dialog is dismissed.
                    switch (livResponseRemote.getTipoId()) {
                        case 0:
                            Bundle bundle = new Bundle();
                            // Passed under the same "LivResponse" key that onCreateView reads.
                            bundle.putSerializable("LivResponse", livResponseRemote);
                            ((LivActivity) mContext).selectFragment(EndFragment.newInstance(bundle), false);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            Bundle args = new Bundle();
                            args.putSerializable("LivResponse", livResponseRemote);
                            ((LivActivity)mContext).selectFragment(LivUtil.getLivFragment(livResponseRemote), false);
                            break;
                    }
                    break;
                case "1":
                    // Acts only while the progress dialog is still showing; the retry button
                    // reruns the whole step request.
                    if (((LivActivity) mContext).getProgressDialog().isShowing()) {
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        Funciones.makeAlert(mContext, "Atención", errorMessage, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    instructionsFlowSteps();
                                }).create().show();
                    }
                    break;
                case "2":
                    ((LivActivity) mContext).dismissProgressDialog();
                    // Unlike code "1", this alert is shown no matter what state the progress
                    // dialog is in.
                    Funciones.makeAlert(mContext, "Atención", errorMessage, false).setNegativeButton(mContext.getString(R.string.action_retry), (dialog, which) -> {
                        dialog.dismiss();
                        instructionsFlowSteps();
                    }).create().show();
                    break;
            }
        }).execute(
                mContext,
                idUser,
                livResponse.getIdWorkflowEvent(),
                livResponse.getIdLiv().toString(),
                livResponse.getIdLivDetail().toString(),
                btnValue,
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
}
