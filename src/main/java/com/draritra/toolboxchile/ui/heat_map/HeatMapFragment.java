/*
 * Builds a Wi-Fi coverage heat map on a floor-plan view: each accepted tap on pixelView records
 * the connected network's RSSI and an estimated distance as a PointBitmap in mPoints and paints a
 * blurred, colored, numbered marker there. Start-up runs onCreate (thresholds from Globales), then
 * onCreateView (views and listeners), then onViewCreated's scan. The first result of that scan
 * reaches WifiReceiver, which checks for 5 GHz networks and calls getPlantas to load plant data
 * and any stored points. After a new point a Timer samples RSSI once a second into mTrace, which
 * the UI thread reads in checkMovement and makeMedition under the fragment's own lock to decide
 * whether the user moved and what value to draw. Saving inserts one provider row per point, then
 * opens RecomendationFragment when any saved point is at level 2 or less, or PointsResumeFragment
 * otherwise.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.heat_map.adapter.CustomSpinnerAdapter;
import com.draritra.toolboxchile.ui.heat_map.recomendation.RecomendationFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.HeatmapTrace;
import com.draritra.toolboxchile.wifidesign.objects.Motivos;
import com.draritra.toolboxchile.wifidesign.objects.PlantData;
import com.draritra.toolboxchile.wifidesign.objects.PointBitmap;
import com.draritra.toolboxchile.wifidesign.task.GetProcessingPlantTask;
import com.draritra.toolboxchile.wifidesign.task.ResetDataServerTask;
import com.draritra.toolboxchile.wifidesign.utils.LinearRegression;
import com.draritra.toolboxchile.wifidesign.wifi.model.WiFiData;
import com.draritra.toolboxchile.wifidesign.wifi.model.WiFiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatMapFragment extends Fragment {

    /**
     * Five evenly spaced stops for the legend's LinearGradient, which gets null positions, so the
     * three middle yellows fill everything from a quarter to three quarters of the width.
     * colors.length, 5, is also the level count drawMedition passes to calculateSignalLevel and
     * the number of legend labels minus one in createImageGradient, so adding a stop changes both.
     */
    private static final int[] colors = // colors to make the image:
            {
                    Color.rgb(244,67,54), //red
                    Color.rgb(255,235,59), //yellow
                    Color.rgb(255,235,59), //yellow
                    Color.rgb(255,235,59), //yellow
                    Color.rgb(0, 150, 136) //teal
            };

    /**
     * Both mContext and activity hold getActivity() from onCreate; mContext is cast to LivActivity
     * in several places, so the host must be that activity.
     */
    private Context mContext;
    private Activity activity;
    /**
     * Stays null until getPlantas succeeds; every read of getRouterInstalled() is guarded by a
     * null check, and a value of "0" turns on the router-label, first-point and network-reset
     * rules.
     */
    private PlantData plantaInfo;

    SeekBar radHeatMap;
    ImageView gradient;
    PixelGridView pixelView;
    LinearLayout pixelViewLayout, gridButtons;
    /**
     * Eight zone buttons, each given a ZonasOnTouchListener; enableLabels and enableRouter dim
     * them to half alpha while disabled. save checks and pushes the measurement, upload only
     * stores it.
     */
    Button btnLiving,btnCocina,btnComedor,btnRouter,btnDormitorio,btnBano,btnOficina,btnOtro,save,upload;
    /**
     * Result of checkAndRequestPermissions in onCreate; when false the fragment shows an alert
     * whose accept button finishes the activity.
     */
    boolean permission =false;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * idOrder and petition both come from getWifiInternalOrder, idUser and IMEI both from
     * getDeviceId; they feed the plant task, the provider rows and PointsResumeFragment.
     */
    String idOrder = "0";
    String petition = "";
    String idUser = "";
    String IMEI = "";
    String latitud = "";
    String longitud = "";
    /**
     * Starts as the key_name argument and is replaced by the plant name once getPlantas succeeds;
     * saveData and checkForWeakPoints use it as the rows' NAME.
     */
    String medicionName ="";

    private WiFiData wifiData;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    /**
     * Points of the current measurement in tap order; each point's number_of_point is its 1-based
     * position when it was added. drawPreviousData replaces the list with stored points and
     * reiniciarMedicion with an empty one, so no reference to it should be held across those
     * calls.
     */
    private List<PointBitmap> mPoints = new ArrayList<PointBitmap>();

    public static final String key_name = "name";

    /**
     * From the "resetData" argument: when true, both save paths call resetDataServer first and
     * only reach saveData(true) after the server answers "0".
     */
    private boolean resetData = false;
    private String mts = "";
    private String material = "";
    public static final String INIT = "init";
    public static final String FINAL = "final";
    /**
     * Set by checkForWeakPoints to "x,y" of the stored point whose zone contains the hm_btn03
     * label; otherwise keeps "0". Passed on to whichever fragment saveData opens.
     */
    private String routerCoord = "0";
    /**
     * Either INIT or FINAL from the "type" argument, defaulting to INIT, and forwarded unchanged
     * to the next fragment.
     */
    private String type = INIT;

    /**
     * RSSI bounds per band kept as strings from Globales and parsed with Integer.parseInt in
     * createImageGradient and drawMedition, so a non-numeric value throws there.
     */
    private String rssimin24;
    private String rssimin50;
    private String rssimax24;
    private String rssimax50;

    private HeatMapViewModel viewModel;
    /**
     * instDialog is the movement instruction shown while isMovingClose; checkMovement dismisses it
     * and shows the calibrated alert when it is still open.
     */
    private Dialog instDialog, saveDialog;
    private WifiManager mainWifi;
    private WifiReceiver receiverWifi;
    private Globales globales;
    private static final String TAG = "HeatMapFragment";

    /**
     * Stays "0" unless the points-count dialog picks a reason; saveData writes it into every row
     * as id_motivo.
     */
    private String idMotivo = "0";
    /**
     * Movement and signal thresholds parsed with Double.parseDouble in onCreate, so a non-numeric
     * Globales value throws while the fragment is created. checkMovement compares against them
     * using positive RSSI magnitudes, such as 70 for -70 dBm.
     */
    private double degreesSignal;
    private double deviationGood, deviationDetectGood;
    private double deviationRegular, deviationDetectRegular;
    private double differenceReg5Ghz, differenceReg24Ghz;
    private double regularSignal, badSignal;

    /**
     * isCoolDown blocks new taps until setCoolDown's runnable clears it. isPointCreated is set by
     * drawMedition and consumed by the next timer tick, which then empties mTrace. isMovingClose
     * is set when the sample deviation first reaches a detect threshold without passing the
     * movement test.
     */
    private boolean isCoolDown = false, isPointCreated = false, isMovingClose = false;
    /**
     * Once true, taps skip checkMovement; drawMedition and reiniciarMedicion set it back to false,
     * so every new point needs fresh movement evidence.
     */
    private boolean isCalibrated = false;
    /**
     * False after each new point; while false and mPoints is non-empty, taps are refused with the
     * assign-label alert. Set back to true through setFlagLabel, and by drawPreviousData when
     * stored labels exist.
     */
    private boolean flagLabel = false;
    /**
     * mustRead is true from startScan until the next scan broadcast is handled, so broadcasts from
     * scans started elsewhere are ignored. isChecking5Ghz makes only the first handled scan check
     * for 5 GHz and load the plant; later scans refill the network spinners.
     */
    private boolean mustRead = false, support5Ghz = false, isChecking5Ghz = true;

    /**
     * Timer samples, written on the Timer thread and read or replaced on the UI thread. Every
     * access takes the fragment's monitor, either through synchronized blocks on
     * HeatMapFragment.this or through the synchronized methods checkMovement and makeMedition.
     */
    private ArrayList<HeatmapTrace> mTrace = new ArrayList<>();
    private LivResponse livResponse;
    /**
     * Formats the timestamp stored on each HeatmapTrace sample.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Last ten or fewer samples, taken with subList, so it is a view over the list mTrace held at
     * that moment; reassigning mTrace later does not change which list it views.
     */
    private List<HeatmapTrace> mTail = new ArrayList<>();

    /**
     * Last tap position in view pixels; drawMedition reads these instead of taking coordinates, so
     * callers set them first.
     */
    private float touchX = 0;
    private float touchY = 0;

    /**
     * Cooldown state from setCoolDown; each call replaces both, and onDestroy removes the runnable
     * currently held.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * rssiCatch keeps the negative dBm reading and distanceCatch the distance of the tap that
     * found the user moving close, so the cooldown runnable can test movement again without a new
     * tap.
     */
    private int rssiCatch = 0;
    private Dialog scanDialog;
    /**
     * Room counts default to 1 and are overwritten from plant data only for a measurement without
     * stored data.
     */
    private int countDorm = 1;
    private int countBath = 1;
    /**
     * Minimum point count from plant data; 0 disables the check in checkForPointsCount.
     */
    private int pointsRequired = 0;
    private double distanceCatch = 0;
    /**
     * Deviation recorded when isMovingClose was set; any later deviation that differs from it
     * counts as calibration in checkMovement.
     */
    private double lastDeviation = 0;
    /**
     * Marker number drawMedition uses when redrawing a stored point.
     */
    private int previousPointNumber = 0;
    /**
     * Motives for the points-count spinner; spinner position p maps to index p - 1 because
     * position 0 is the hint text.
     */
    private ArrayList<Motivos> mMotivos = new ArrayList<>();

    /**
     * Kept as fields because loadNetworkSpinner, called from WifiReceiver, fills them after the
     * dialog is already open.
     */
    private Spinner spn24List, spn5List;

    public HeatMapFragment(){}

    /**
     * The bundle supplies what onCreateView reads: "LivResponse", key_name, "resetData" and an
     * optional "type".
     */
    public static Fragment newInstance(Bundle bundle){
        HeatMapFragment heatMapFragment = new HeatMapFragment();
        heatMapFragment.setArguments(bundle);
        return heatMapFragment;
    }

    /**
     * Casts the application context to Globales, so the application class must be that type.
     * Thresholds are parsed whether or not permissions were granted; without them, the alert's
     * accept button finishes the activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment through ViewModelProvider(this), so the view model lives as long
        // as the fragment instance.
        viewModel = new ViewModelProvider(this).get(HeatMapViewModel.class);
        activity = getActivity();
        mContext = getActivity();

        viewModel.locationEnabled(getActivity());
        globales = (Globales) mContext.getApplicationContext();

        permission = viewModel.checkAndRequestPermissions(activity, mContext);
        degreesSignal = Double.parseDouble(globales.getHeatmapDegrees());
        deviationGood = Double.parseDouble(globales.getHeatmapDeviationGoodSignal());
        deviationDetectGood = Double.parseDouble(globales.getHeatmapDetectDeviationGoodSignal());
        deviationRegular = Double.parseDouble(globales.getHeatmapDeviationRegularSignal());
        deviationDetectRegular = Double.parseDouble(globales.getHeatmapDetectDeviationRegularSignal());
        differenceReg5Ghz = Double.parseDouble(globales.getHeatmapDifferenceReg5Ghz());
        differenceReg24Ghz = Double.parseDouble(globales.getHeatmapDifferenceReg24Ghz());
        regularSignal = Double.parseDouble(globales.getHeatmapRegularSignal());
        badSignal = Double.parseDouble(globales.getHeatmapBadSignal());

        if(!permission){
            Funciones.makeAlert(mContext, null, getResources().getString(R.string.error_permission), false)
                    .setPositiveButton(getResources().getString(R.string.action_accept),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    activity.finish();
                                }
                            }).show();
        }
    }

    /**
     * Reads the arguments without a null check, so the fragment must be created through
     * newInstance or given equivalent arguments; longitude and latitude come from LivActivity at
     * this moment.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.wifidesign_fragment_heat_map, viewGroup, false);

        // Needed for onCreateOptionsMenu to inflate the heatmap menu.
        setHasOptionsMenu(true);

        livResponse = (LivResponse) getArguments().get("LivResponse");

        idOrder = globales.getWifiInternalOrder();
        idUser = Funciones.getDeviceId(mContext);
        IMEI = Funciones.getDeviceId(mContext);
        longitud = String.valueOf(((LivActivity)mContext).getLongitude());
        latitud = String.valueOf(((LivActivity)mContext).getLatitude());
        petition = globales.getWifiInternalOrder();

        rssimin24 = globales.getRssiMin24();
        rssimin50 = globales.getRssiMin5();
        rssimax24 = globales.getRssiMax24();
        rssimax50 = globales.getRssiMax5();

        medicionName = getArguments().getString(key_name);
        resetData = getArguments().getBoolean("resetData");
        type = getArguments().getString("type", INIT);

        radHeatMap = view.findViewById(R.id.seekBar);
        gradient = view.findViewById(R.id.gradient);
        pixelViewLayout = (LinearLayout) view.findViewById(R.id.pixelViewLayout);
        gridButtons = (LinearLayout) view.findViewById(R.id.layout_btnCapture);
        btnLiving = (Button) view.findViewById(R.id.btn01);
        btnCocina = (Button) view.findViewById(R.id.btn02);
        btnComedor = (Button) view.findViewById(R.id.btn03);
        btnRouter = (Button) view.findViewById(R.id.btn04);
        btnDormitorio = (Button) view.findViewById(R.id.btn05);
        btnBano = (Button) view.findViewById(R.id.btn06);
        btnOficina = (Button) view.findViewById(R.id.btn07);
        btnOtro = (Button) view.findViewById(R.id.btn08);
        save = view.findViewById(R.id.save);
        upload = view.findViewById(R.id.upload);
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The grid view is created in code and added to pixelViewLayout; its bitmaps hold the
        // points layer and the zone-label layer that the rest of the fragment draws into.
        pixelView = new PixelGridView(getContext());
        pixelViewLayout.addView(pixelView);

        // Only ACTION_DOWN is handled. Each tap passes a fixed chain of gates, and the first
        // failing gate shows its alert and ends the tap: network selection, correct SSID, pending
        // label, closeness to earlier points, Wi-Fi connection, first-point RSSI, cooldown and
        // movement. A tap that passes them all is measured.
        pixelView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchX = event.getX();
                    touchY = event.getY();
                    String distance = "";
                    int frequency = 0;
                    int rssi = 0;

                    HeatmapTrace heatmapTrace = new HeatmapTrace();

                    // The reading is taken at touch time, before any gate, so the value tested and
                    // drawn is the one current at the tap.
                    wifiData = LivActivity.scannerService.getWiFiData();
                    wifiInfo = wifiManager.getConnectionInfo();

                    rssi = wifiInfo.getRssi();
                    frequency = wifiInfo.getFrequency();

                    wifiData.getConnection().getWiFiSignal().getWiFiBand();
                    // Rounds to three decimals: 3.14159 becomes round(3141.59) = 3142, then 3.142.
                    // Kept as a string because PointBitmap stores distance as text.
                    distance = String.valueOf(Math.round(WiFiUtils.calculateDistance(frequency, rssi) * 1000) / 1000.0);

                    // Verify ssid
                    String clientSSID = wifiInfo.getSSID().replace("\"","");

                    // With neither network chosen on a 5 GHz capable device, the tap only opens
                    // the network selection dialog and is not measured.
                    if(globales.getHeatmapNetwork24Name().isEmpty() && globales.getHeatmapNetwork5Name().isEmpty() && Funciones.is5GhzSupported(mContext)){
                        selectClientNetworkDialog();
                    } else {
                        // clientSSID had its double quotes removed, since getSSID can wrap the
                        // name in them, before checkForCorrectNetwork compares it.
                        boolean isCorrect = viewModel.checkForCorrectNetwork(mContext, clientSSID);

                        if(!isCorrect){
                            // The message names the 5 GHz network when one is chosen, otherwise
                            // the 2.4 GHz one.
                            String msgNetwork = globales.getHeatmapNetwork24Name();
                            if(!globales.getHeatmapNetwork5Name().isEmpty()) msgNetwork = globales.getHeatmapNetwork5Name();

                            Funciones.makeAlert(mContext, getString(R.string.title_aviso), String.format(getString(R.string.msg_must_connect_to_network), msgNetwork), false)
                                    .setPositiveButton(getString(R.string.action_accept), null)
                                    .show();
                        } else {
                            // After each new point flagLabel is false, so the next tap is refused
                            // until a label is assigned.
                            if(!isFlagLabel() && mPoints.size() > 0) {

                                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                                getString(R.string.msg_asignar_label), false)
                                        .setPositiveButton(getString(R.string.action_accept),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .show();

                            }
                            else {
                                // The first point has nothing to compare with; later taps must
                                // pass checkClosePoint against the existing points.
                                if(mPoints.size() > 0 && !viewModel.checkClosePoint(mContext, mPoints, touchX, touchY)){
                                    Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                                    getString(R.string.msg_point_invalid), false)
                                            .setPositiveButton(getString(R.string.action_accept), null)
                                            .show();
                                }
                                else {

                                    // CHECK WIFI CONNECTION
                                    if (!viewModel.isWifiConnected(mContext)) {

                                        // Without Wi-Fi, accepting records a point at the tap with
                                        // -127 dBm and distance "0.00", but only when points
                                        // already exist, so a first point cannot be a no-coverage
                                        // point.
                                        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                                        getString(R.string.msg_heatmap_no_cover), false)
                                                .setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if(mPoints.size() > 0) drawMedition(-127, "0.00", false);

                                                    }
                                                })
                                                .show();

                                    // CHECK FIRST POINT RSSI
                                    } else if (!viewModel.checkFirsPoint(mContext, rssi) && mPoints.size() == 0 &&
                                            plantaInfo != null && plantaInfo.getRouterInstalled().equals("0")) {

                                        // Applies only to the first point when the plant reports
                                        // "0" for the router; checkFirsPoint judges the tap's
                                        // RSSI.
                                        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                                        getString(R.string.msg_no_valid_first_point), false)
                                                .setPositiveButton(getString(R.string.action_accept), null)
                                                .show();

                                    // CHECK COOL DOWN
                                    } else if (isCoolDown) {

                                        // Raised while setCoolDown's delay is still running.
                                        viewModel.showRestrictionDialog(mContext, getString(R.string.msg_heatmap_restriction));

                                    // CHECK MOVEMENT
                                    } else if (!isCalibrated && !checkMovement(rssi * -1, Double.parseDouble(distance))) {

                                        // Reaching here means checkMovement, which takes the RSSI
                                        // as a positive magnitude (-65 dBm goes in as 65), found
                                        // no movement; once calibrated that test is skipped until
                                        // the next point is drawn.
                                        if (isMovingClose) {

                                            // Keeps this reading so the cooldown runnable can
                                            // retest it, and shows the movement instruction that
                                            // checkMovement later dismisses.
                                            rssiCatch = rssi;
                                            distanceCatch = Double.parseDouble(distance);
                                            instDialog = viewModel.showInstructionDialog(mContext,
                                                    getString(R.string.msg_heatmap_move_inst),
                                                    globales.getHeatMapGif2());

                                        } else {

                                            // Discards the samples so the next movement test
                                            // starts from a fresh trace.
                                            synchronized (HeatMapFragment.this) {
                                                mTrace.clear();
                                                mTrace = new ArrayList<>();
                                            }
                                            viewModel.showRestrictionDialog(mContext, getString(R.string.msg_heatmap_restriction));

                                        }

                                        // Both rejected branches start the cooldown; with
                                        // isMovingClose its runnable retests rssiCatch and
                                        // distanceCatch and re-arms itself while the test still
                                        // fails.
                                        setCoolDown();

                                    // DRAW MEDITION
                                    } else {
                                        // The first point is drawn at once from the tap reading.
                                        // Later points wait for five one-second samples;
                                        // startTimer(true, ...) then calls makeMedition, which
                                        // filters the samples before drawing.
                                        if (mPoints.size() > 0) {
                                            startTimer(true, rssi, Double.parseDouble(distance));
                                        } else {
                                            drawMedition(rssi, distance, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                // still runs.
                return false;
            }
        });

        // Checks run in order: at least one point, a router label when the plant reports "0" for
        // the router, stored labels with flagLabel set, then the minimum point count; only after
        // all of them is saving confirmed.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPoints.size() == 0){
                    Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                    getString(R.string.msg_make_one_medition), false)
                            .setPositiveButton(getResources().getString(R.string.action_accept), null)
                            .show();

                } else if(plantaInfo != null && plantaInfo.getRouterInstalled().equals("0") && !checkForRouter()){
                    Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                    getString(R.string.msg_agregar_router), false)
                            .setPositiveButton(getResources().getString(R.string.action_accept),
                                    new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                            }).show();
                } else if(checkForLabels() && isFlagLabel()) {
                        // Save data
                    if(!checkForPointsCount()) {
                        // Sampling stops while a save dialog is open; cancelling either dialog
                        // restarts plain sampling with startTimer(false, 0, 0).
                        stopTimerTask();
                        showPointsCountConfirm();
                    } else { // SAVE DATA
                        stopTimerTask();

                        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                getString(R.string.msg_confirm_save_heatmap), false)
                                .setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // With resetData the server data is cleared first, and
                                        // saveData(true) runs from resetDataServer's success
                                        // callback.
                                        if(resetData) resetDataServer();
                                        else saveData(true);
                                    }
                                })
                                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startTimer(false, 0, 0);
                                    }
                                })
                                .show();
                    }
                } else {
                    Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                    getString(R.string.msg_asignar_ambiente), false)
                            .setPositiveButton(getResources().getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
            }
        });

        // Both the plan and the button grid get a ZonasOnDragListener holding this fragment.
        pixelView.setOnDragListener(new ZonasOnDragListener(mContext, HeatMapFragment.this));
        gridButtons.setOnDragListener(new ZonasOnDragListener(mContext, HeatMapFragment.this));

        // The connected band picks which RSSI range labels the legend; the 5 GHz bounds apply only
        // when the current connection is 5 GHz.
        wifiData = LivActivity.scannerService.getWiFiData();

        // Create Image Gradient
        if(wifiData.getConnection().getWiFiSignal().getWiFiBand().isGHZ5()){
            createImageGradient(Integer.parseInt(rssimin50), Integer.parseInt(rssimax50));
        } else {
            createImageGradient(Integer.parseInt(rssimin24), Integer.parseInt(rssimax24));
        }

        // Disabled until drawMedition enables it after drawing a point.
        radHeatMap.setEnabled(false);
        radHeatMap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                draw(seekBar.getProgress());
            }

            // Rebuilds the points layer from mPoints at the new radius instead of drawing over it,
            // so markers at the old radius disappear. The +10 offset matches drawMedition, so
            // progress 0 gives a radius of 10. Points are composited in list order, so later
            // markers cover earlier ones where they overlap.
            private void draw(int radius) {
                radius += 10;

                if (!mPoints.isEmpty()) {

                    Bitmap bmp = Bitmap.createBitmap(pixelView.getScreenWidth(), pixelView.getScreenHeight(), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(bmp);

                    for(PointBitmap point: mPoints) {
                        Bitmap createdBitmap = viewModel.createImageBlur(mContext,
                                pixelView.getScreenWidth(),
                                pixelView.getScreenHeight(),
                                point.getTouchX(),
                                point.getTouchY(),
                                radius,
                                point.getLevel());

                        Canvas canvas = new Canvas(createdBitmap);
                        // The number marker is centred on the tap: a 150x150 marker at (400, 300)
                        // is drawn from (325, 225).
                        int px = point.getBmNumber().getWidth();
                        int py = point.getBmNumber().getHeight();

                        canvas.drawBitmap(point.getBmNumber(), point.getTouchX() - px/2, point.getTouchY() - py/2, null);

                        cv.drawBitmap(createdBitmap, 0, 0, null);
                    }
                    // The new bitmap replaces the old points layer, so the next drawMedition draws
                    // onto it.
                    pixelView.setmPointsBitmap(bmp);
                    pixelView.invalidate();
                }
            }
        });

        // Each button gets its own listener instance.
        btnLiving.setOnTouchListener(new ZonasOnTouchListener());
        btnCocina.setOnTouchListener(new ZonasOnTouchListener());
        btnComedor.setOnTouchListener(new ZonasOnTouchListener());
        btnRouter.setOnTouchListener(new ZonasOnTouchListener());
        btnDormitorio.setOnTouchListener(new ZonasOnTouchListener());
        btnBano.setOnTouchListener(new ZonasOnTouchListener());
        btnOficina.setOnTouchListener(new ZonasOnTouchListener());
        btnOtro.setOnTouchListener(new ZonasOnTouchListener());
        // Keeps the points measured so far on the device without leaving the screen.
        upload.setOnClickListener(v -> saveData(false));

        // Runs before onViewCreated's startScan; startScan does nothing while mainWifi is null, so
        // this order is what lets the first scan happen.
        initWifiReceiver();

        return view;
    }

    /**
     * Registers on mContext, the activity, and onDestroy unregisters from the same context.
     */
    private void initWifiReceiver(){
        mainWifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mainWifi.getConnectionInfo();

        receiverWifi = new WifiReceiver();
        // Every scan broadcast arrives here until onDestroy. mustRead limits handling to scans
        // started by startScan.
        mContext.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Reads the first row named 'ZoNaS'; its zone column holds entries "x;y;label" joined by "!",
     * so "10;20;A!30;40;B" gives two entries. Returns true as soon as a label contains the
     * hm_btn03 string, and false when there is no row or no such label. Used to demand that label
     * before saving and to decide whether enableLabels re-enables btnRouter.
     */
    private boolean checkForRouter(){

        ContentResolver cr = activity.getContentResolver();
        String selection = "NAME = 'ZoNaS'";
        Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                null,
                selection,
                null,
                null);

        if(cursor.getCount() != 0) {
            cursor.moveToNext();

            String zoneLabels = cursor.getString(cursor.getColumnIndex("zone"));
            cursor.close();
            String[] cords = zoneLabels.split("!");

            for (int i = 0; i < cords.length; i++) {
                String[] info = cords[i].split(";");

                if (info[2].contains(getString(R.string.hm_btn03))) {

                    // Router label found
                    return true;
                }
            }
        } else {
            cursor.close();
            return false;
        }

        return false;
    }

    /**
     * Only counts 'ZoNaS' rows; a single row with any content is enough for true.
     */
    private boolean checkForLabels(){

        boolean hasLabels = false;
        ContentResolver cr = activity.getContentResolver();
        String selection = "NAME = 'ZoNaS'";
        Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                null,
                selection,
                null,
                null);

        int count = cursor.getCount();
        cursor.close();

        if(count > 0) hasLabels = true;
        return hasLabels;
    }

    /**
     * With 6 required and 4 points this is false and save opens showPointsCountConfirm; 0 required
     * passes any count.
     */
    private boolean checkForPointsCount(){
        return (pointsRequired == 0 || pointsRequired <= mPoints.size());
    }

    /**
     * Lets the user save below the minimum point count only with a motive. Position 0 is the hint,
     * so accept refuses it with a toast; cancel resumes plain sampling.
     */
    private void showPointsCountConfirm(){
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_points_count_confirm);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvPointCountSubTitle = dialog.findViewById(R.id.tvPointCountSubTitle);
        tvPointCountSubTitle.setText(String.format(globales.getHeatmapMinPointsMsg(), String.valueOf(pointsRequired)));

        Spinner spn = dialog.findViewById(R.id.spnPointCountList);
        loadPointsMotiveSpinner(spn);

        Button btnPCCancel = dialog.findViewById(R.id.btnPointCountCancelar);
        btnPCCancel.setOnClickListener(v -> {
            dialog.dismiss();
            startTimer(false, 0, 0);
        });

        Button btnPCAccept = dialog.findViewById(R.id.btnPointCountAceptar);
        btnPCAccept.setOnClickListener(v -> {
            if(spn.getSelectedItemPosition() <= 0){
                Toast.makeText(mContext, getString(R.string.msg_debe_seleccionar_motivo), Toast.LENGTH_SHORT).show();
            } else {
                dialog.dismiss();

                // Motivo seleccionado para guardar con las mediciones
                idMotivo = mMotivos.get(spn.getSelectedItemPosition() - 1).getId();

                // Same save path as the confirm dialog: the server reset runs first when resetData
                // is set.
                if(resetData) resetDataServer();
                else saveData(true);
            }
        });
        dialog.show();
    }

    /**
     * Parses Globales' motive text as a JSON array of objects with "IdRefuse" and "motivo"; each
     * object adds one Motivos and one spinner entry in the same order. The adapter is only set
     * when the text is non-empty and parses, and a parse failure is only printed, so the spinner
     * can stay empty and accept then keeps refusing.
     */
    private void loadPointsMotiveSpinner(Spinner spinner){
        List<String> arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.title_seleccione_motivo));

        if(!globales.getHeatmapMotivosMinPoints().isEmpty()){
           try {
               JSONArray jsonArray = new JSONArray(globales.getHeatmapMotivosMinPoints());

               for(int i = 0; i < jsonArray.length(); i++){
                   JSONObject object = jsonArray.getJSONObject(i);
                   Motivos motivos = new Motivos();

                   motivos.setId(object.getString("IdRefuse"));
                   motivos.setDescription(object.getString("motivo"));

                   mMotivos.add(motivos);
                   arrayList.add(object.getString("motivo"));
               }

               // Data adapter
               ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext,
                       R.layout.support_simple_spinner_dropdown_item, arrayList);
               spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               spinner.setAdapter(spinnerArrayAdapter);

           } catch (JSONException e) {
               e.printStackTrace();
           }
        }
    }

    /**
     * Queries this measurement's saved rows by NAME and petition, ordered by the rssi column, and
     * reports true when any row has level 2 or less. The same pass sets routerCoord to "x,y" of
     * the last row in that order whose zone contains the hm_btn03 label. saveData calls it after
     * inserting, so the rows just saved are included.
     */
    private boolean checkForWeakPoints(){
        boolean isWeak = false;
        ContentResolver cr = activity.getContentResolver();
        String selection = "NAME = ? AND petition = ? ";
        String[] selectionArgs = new String[]{medicionName, petition};
        Cursor cursor = cr.query(Contract.Record.CONTENT_URI, null, selection, selectionArgs, "rssi ASC ");

        while(cursor.moveToNext()) {

            float x = Float.parseFloat(cursor.getString(cursor.getColumnIndex("x")));
            float y = Float.parseFloat(cursor.getString(cursor.getColumnIndex("y")));
            int level = Integer.parseInt(cursor.getString(cursor.getColumnIndex("level")));
            String zone = cursor.getString(cursor.getColumnIndex("zone"));

            if(level <= 2) { // DISCARD WEAK POINT LEVELS
                isWeak = true;
            }

            if(zone.contains(mContext.getString(R.string.hm_btn03))){
                routerCoord = x+","+y;
            }
        }
        cursor.close();
        return isWeak;
    }

    /**
     * Does nothing when the configured cooldown is 0 or less. The Handler binds to the calling
     * thread, the UI thread in each caller here, and the runnable clears isCoolDown after the
     * delay in milliseconds.
     */
    private void setCoolDown(){

        if(globales.getHeatmapRuleCooldown() > 0){
            isCoolDown = true;
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // While isMovingClose, the stored tap reading is tested again; a still-failing
                    // test re-arms the cooldown, so taps stay blocked until movement is seen or a
                    // point is drawn.
                    isCoolDown = false;
                    // Verificar rssiCatch y distanceCatch

                    if(isMovingClose)
                        if(!checkMovement(rssiCatch * -1, distanceCatch)) setCoolDown();
                }
            };

            handler.postDelayed(runnable, globales.getHeatmapRuleCooldown());
        }

    }

    /**
     * Starts the first scan; its result reaches WifiReceiver, which loads the plant data.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startScan();
    }

    /**
     * Loads the plant for idUser and idOrder; result "0" is success, any other result offers retry
     * or going back. On success with the router reported as "0" and no stored data, the user first
     * picks networks when 5 GHz is supported and no 2.4 GHz name is set, otherwise sees the router
     * instruction.
     */
    private void getPlantas(){
        new GetProcessingPlantTask(mContext, idUser, idOrder).execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object objResult, String info) {
                switch (result){
                    case "0":

                        plantaInfo = (PlantData) objResult;

                        if(plantaInfo != null){

                            medicionName = plantaInfo.getNombre();
                            mts = plantaInfo.getMetros();
                            material = plantaInfo.getMaterial();

                            if(plantaInfo.getRouterInstalled().equals("0") && !viewModel.checkForPreviousData(mContext)){

                                if(Funciones.is5GhzSupported(mContext) && globales.getHeatmapNetwork24Name().isEmpty()){
                                    selectClientNetworkDialog();
                                } else {
                                    showRouterInstruction();
                                }

                            }

                            // Room counts come from the plant only for a new measurement; with
                            // stored data the current values stay.
                            if(!viewModel.checkForPreviousData(mContext)){
                                setCountDorm(plantaInfo.getCountDorm());
                                setCountBath(plantaInfo.getCountBath());
                            }

                            pointsRequired = plantaInfo.getMinPoints();

                            initToolbar();
                        }
                        // Runs even when plantaInfo is null, leaving every zone button disabled
                        // until a point is drawn.
                        enableRouter(false);
                        enableLabels(false);

                        break;

                    default:
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), info, false)
                                .setPositiveButton(getResources().getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getPlantas();
                                    }
                                })
                                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.onBackPressed();
                                    }
                                })
                                .show();
                        break;
                }
            }
        });

        // Runs right after starting the task without waiting for its result, so stored points may
        // be redrawn before plantaInfo is set; the redraw path only calls enableLabels(false),
        // which does not read plantaInfo.
        if(viewModel.checkForPreviousData(mContext)) drawPreviousData();
    }

    /**
     * Replaces mPoints with the stored points and redraws them. touchX, touchY and
     * previousPointNumber are set per point because drawMedition reads them. Label entries are
     * "x;y;label" joined by "!". Entries
     * with x or y at 0, or with an empty label, are skipped. Names over 10 characters get a
     * 280-wide tag, others 160. It always ends by asking whether to continue or reset.
     */
    private void drawPreviousData(){
        mPoints = viewModel.getPreviousData(mContext);

        if(mPoints.size() > 0){
            // Drawing previous points
            for(int i = 0; i < mPoints.size(); i++) {
                touchX = mPoints.get(i).getTouchX();
                touchY = mPoints.get(i).getTouchY();
                previousPointNumber = i + 1;

                drawMedition(mPoints.get(i).getRssi(), mPoints.get(i).getDistance(), true);
            }
        }

        // Drawing previous labels
        String previousLabels = viewModel.getPreviousLabels(mContext);

        if(!previousLabels.isEmpty()){
            String[] info = previousLabels.split("!");

            float x;
            float y;
            Bitmap temp;

            for (String s : info) {
                x = Float.parseFloat(s.split(";")[0]);
                y = Float.parseFloat(s.split(";")[1]);
                String label = s.split(";")[2];

                if (x != 0 && y != 0 && !label.isEmpty()) {

                    Bitmap bmp = pixelView.getmZonasBitmap();

                    temp = viewModel.createZona(label.length() > 10 ? 280 : 160, 60, label);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawBitmap(temp, x, y, null);
                    pixelView.setmZonasBitmap(bmp);

                    pixelView.invalidate();
                }
            }
            // Stored labels mean the last stored point was already labelled, so the next tap is
            // allowed at once.
            setFlagLabel(true);
            enableRouter(false);
            enableLabels(false);
        }

        showContinueMeditionDialog();
    }

    /**
     * Continue only closes the alert; reset clears everything through reiniciarMedicion.
     */
    private void showContinueMeditionDialog(){
        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                getString(R.string.msg_heatmap_continue_med), false)
                .setPositiveButton(getString(R.string.action_continue), null)
                .setNegativeButton(getString(R.string.action_reset), (dialog, which) -> reiniciarMedicion())
                .show();
    }

    /**
     * Half alpha marks the button as disabled.
     */
    public void enableRouter(boolean b){
        btnRouter.setEnabled(b);
        btnRouter.setAlpha(b ? 1f : 0.5f);
    }

    /**
     * Clears the server data for this measurement; result "0" continues with saveData(true).
     * Failure offers retry, and cancel leaves nothing saved locally or on the server.
     */
    private void resetDataServer(){
        new ResetDataServerTask(mContext, idUser, idOrder, medicionName).execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object objResult, String info) {
                switch (result){
                    case "0":

                        saveData(true);
                        break;

                    default:
                        Funciones.makeAlert(mContext, getString(R.string.title_aviso), info, false)
                                .setPositiveButton(getResources().getString(R.string.action_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetDataServer();
                                    }
                                })
                                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Nothing to do
                                    }
                                })
                                .show();
                }
            }
        });
    }

    /**
     * Inserts one provider row per point, each carrying the same datetime and the same two layer
     * images, points and labels, encoded by the view model. With no points nothing happens.
     * Without pushOnServer it only stores the rows behind a progress dialog; with it, the flow
     * moves on to the next fragment.
     */
    public void saveData(boolean pushOnServer){
        if(mPoints.size() > 0){
            Dialog dialog = null;

            if(!pushOnServer) {
                dialog = Funciones.createProgressDialog(mContext, getString(R.string.msg_cargando));
                dialog.show();
            }

            // One timestamp for the whole batch, so rows of one save share their datetime.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

            for (PointBitmap o : mPoints) {
                ContentValues contentValues = new ContentValues();

                contentValues.put("NAME", medicionName);
                contentValues.put("petition", petition);
                contentValues.put("pointnumber", o.getNumber_of_point());
                contentValues.put("y", o.getTouchY());
                contentValues.put("x", o.getTouchX());
                contentValues.put("level", o.getLevel());
                contentValues.put("rssi", o.getRssi());
                // Each row stores the label nearest to its point, found by getCloserZone with one
                // provider query per point.
                contentValues.put("zone", getCloserZone(o));
                contentValues.put("picture", viewModel.bitMapToString(pixelView.getmPointsBitmap()));
                contentValues.put("pictureLabels", viewModel.bitMapToString(pixelView.getmZonasBitmap()));
                contentValues.put("mts", mts);
                contentValues.put("material", material);
                contentValues.put("datetime", date);
                contentValues.put("distance", o.getDistance());
                contentValues.put("id_motivo", idMotivo);
                contentValues.put("point_bitmap", viewModel.bitmapToBytes(o.getBmNumber()));

                /**
                 * Mandar a la uri
                 */
                mContext.getContentResolver().insert(Contract.Record.CONTENT_URI, contentValues);
            }

            if(pushOnServer) {
                // Raw label string of the 'ZoNaS' row, passed on to the recommendation screen.
                String dragData = getDragDropData();

                FragmentManager manager = getActivity().getSupportFragmentManager();

                // Any saved point at level 2 or less sends the flow to recommendations; otherwise
                // the points summary opens. checkForWeakPoints also sets routerCoord, so it must
                // run before either fragment's arguments are built.
                if (checkForWeakPoints()) {

                    Bundle bundle = new Bundle();
                    bundle.putString("data", dragData);
                    bundle.putSerializable("LivResponse", livResponse);
                    bundle.putString("idOrden", globales.getWifiInternalOrder());
                    bundle.putString("nombreMedicion", medicionName);
                    bundle.putBoolean("isRouterPlant", plantaInfo != null && plantaInfo.getRouterInstalled()
                            .equals("0"));
                    bundle.putString("routerCoord", routerCoord);
                    bundle.putString("type", type);

                    manager.beginTransaction()
                            .replace(
                                    R.id.fragment_place,
                                    RecomendationFragment.newInstance(bundle))
                            .commit();

                } else {

                    // PointsResumeFragment.newInstance takes positional arguments; idOrder fills
                    // two of them and a literal "0" another.
                    manager.beginTransaction()
                            .replace(R.id.fragment_place,
                                    PointsResumeFragment.newInstance(
                                            medicionName,
                                            idOrder,
                                            idOrder,
                                            idUser,
                                            IMEI,
                                            longitud,
                                            latitud,
                                            "0",
                                            petition,
                                            rssimin24,
                                            rssimin50,
                                            rssimax24,
                                            rssimax50,
                                            livResponse,
                                            routerCoord,
                                            type))
                            .commit();
                }
            } else {
                // dialog is only non-null on this branch, where pushOnServer is false.
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Appends the measurement name to LivActivity's toolbar title.
     */
    private void initToolbar(){
        ((LivActivity)mContext).setToolbarTitle(getString(R.string.title_heatmap) + " - " + medicionName);
    }

    /**
     * Returns the label of the 'ZoNaS' entry nearest to the point, or "" when no row exists. The
     * start value 999999999 lets the first entry win, and the strict < keeps the earlier entry on
     * ties. For a point at (100, 100) and "90;100;A!300;300;B", the nearer entry A is chosen.
     */
    private String getCloserZone(PointBitmap pointBitmap) {

        String zoneCloser = "";
        double distance = 999999999;

        ContentResolver cr = activity.getContentResolver();
        String selection = "NAME = 'ZoNaS'";
        Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                null,
                selection,
                null,
                null);

        if(cursor.getCount() != 0) {
            cursor.moveToNext();

            String[] info = cursor.getString(cursor.getColumnIndex("zone")).split("!");
            cursor.close();

            for (int i = 0; i < info.length; i++) {
                String[] infoZD = info[i].split(";");
                double distanceNew = Funciones.distance(Float.valueOf(infoZD[0]), pointBitmap.getTouchX(), Float.valueOf(infoZD[1]), pointBitmap.getTouchY());
                if (distanceNew < distance) {
                    distance = distanceNew;
                    zoneCloser = infoZD[2];
                }
            }

            return zoneCloser;
        } else {
            cursor.close();
            return "";
        }
    }

    /**
     * Returns the zone text of the first 'ZoNaS' row, or "" when there is none.
     */
    private String getDragDropData(){

        ContentResolver cr = activity.getContentResolver();
        String selection = "NAME = 'ZoNaS'";
        Cursor cursor = cr.query(Contract.Record.CONTENT_URI,
                null,
                selection,
                null,
                null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return "";
        }

        cursor.moveToNext();

        String drag = cursor.getString(cursor.getColumnIndex("zone"));

        cursor.close();

        return drag;
    }

    /**
     * Draws the legend: a gradient bar from x = 30 to width - 30 and colors.length + 1 labels
     * stepping from min by (max - min) / colors.length + 2, capped at max. With min -90 and max
     * -30 the step is 60 / 5 + 2 = 14, giving -90, -76, -62, -48, -34 and then -30.
     */
    private void createImageGradient(int min, int max) {

        Paint paint = new Paint();
        Bitmap b = Bitmap.createBitmap(pixelView.getScreenWidth(), 50, Bitmap.Config.ARGB_8888);

        // The shader spans the full width while the bar is inset 30 pixels on each side, so the
        // bar shows the inner part of the gradient.
        Shader shader = new LinearGradient(0, 25, pixelView.getScreenWidth(), 25, colors, null, Shader.TileMode.CLAMP);
        Canvas canvas = new Canvas(b);

        paint.setShader(shader);

        canvas.drawRect(30, 0, pixelView.getScreenWidth() - 30, 50, paint);

        // Create the text
        Paint p = new Paint();
        p.setColor(Color.DKGRAY);
        p.setTextSize(18);
        p.setTextAlign(Paint.Align.CENTER);

        int range = (max - min) / colors.length;
        range += 2;
        // Label spacing across the inset bar, in integer division: a width of 1080 gives (1080 -
        // 60) / 5 = 204 pixels.
        int space = (pixelView.getScreenWidth() - 60) / colors.length;
        int counter = 0;

        // The first label sits 37 pixels right of its tick and the last 25 pixels left of it, with
        // the others centred on theirs.
        for(int i = 0; i < colors.length + 1; i++){
            // Draw text
            if(i == 0){
                canvas.drawText(min + "dBm", counter + 30 + 37, 34, p);
            } else if(i + 1 == colors.length + 1){
                canvas.drawText(min + "dBm", counter + 30 - 25, 34, p);
            } else {
                canvas.drawText(min + "dBm", counter + 30, 34, p);
            }

            // Increments
            min += range;
            // Caps the label at max once the stepping reaches or passes it.
            if(min >= max) min = max;
            counter += space;
        }

        gradient.setImageBitmap(b);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.heatmap, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each item either shows its own confirm or calls a LivActivity action; the super call runs
     * for every item.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_clear_medition:
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_clear_medicion), false)
                        .setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reiniciarMedicion();
                            }
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            case R.id.menu_info_client:
                ((LivActivity)mContext).getDatosCliente();
                break;
            case R.id.menu_cancel_flow:
                // Accepting calls clearLivData and then iniciarLiv on LivActivity.
                Funciones.makeAlert(mContext, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow), false)
                        .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                            ((LivActivity)mContext).clearLivData();
                            ((LivActivity) mContext).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            case R.id.menu_support:
                ((LivActivity)mContext).openSupportDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the measurement: clears mPoints and the stored data through the view model, wipes
     * both bitmap layers in place, stops sampling, and resets the trace and all movement state.
     * With the router reported as "0", the chosen network names are set to null and the network
     * dialog reopens.
     */
    private void reiniciarMedicion(){
        mPoints.clear();
        mPoints = new ArrayList<>();
        viewModel.deleteData(activity);

        // CLEAR mode with TRANSPARENT erases every pixel of the existing layer, so the view keeps
        // the same bitmap objects.
        Canvas canvasMediciones = new Canvas(pixelView.getmPointsBitmap());
        canvasMediciones.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Canvas canvasZonas = new Canvas(pixelView.getmZonasBitmap());
        canvasZonas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        pixelView.invalidate();

        stopTimerTask();
        synchronized (HeatMapFragment.this) {
            mTrace.clear();
            mTrace = new ArrayList<>();
        }

        isMovingClose = false;
        isCalibrated = false;
        rssiCatch = 0;
        distanceCatch = 0;
        lastDeviation = 0;
        mTail = new ArrayList<>();

        enableRouter(false);
        enableLabels(false);

        if(plantaInfo != null && plantaInfo.getRouterInstalled().equals("0")){
            globales.setHeatmapNetwork24Name(null);
            globales.setHeatmapNetwork5Name(null);
            selectClientNetworkDialog();
        }
    }

    /**
     * Stops the timer, removes the cooldown runnable currently held and unregisters the receiver
     * registered in initWifiReceiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimerTask();
        if (handler != null) handler.removeCallbacks(runnable);
        if (receiverWifi != null) mContext.unregisterReceiver(receiverWifi);
    }

    /**
     * Samples the connection once a second on the Timer thread, starting at once. With
     * isMakingMedition a progress dialog is shown and the fifth sample triggers makeMedition on
     * the UI thread with the tapped reading; without it, samples pile up for checkMovement until
     * the timer is stopped.
     */
    private void startTimer(boolean isMakingMedition, int rssiData, double distanceData) {
        //set a new Timer
        Dialog progressDialog = Funciones.createProgressDialog(mContext, getString(R.string.msg_calculando_medicion));

        // Each call cancels any previous Timer and makes a new one. timer holds only the latest
        // one, and that is the one stopTimerTask cancels. A measurement counts its five samples
        // from an empty trace, so samples left by earlier sampling cannot skip past five.
        stopTimerTask();
        if (isMakingMedition) {
            synchronized (HeatMapFragment.this) {
                mTrace = new ArrayList<>();
            }
        }
        timer = new Timer();
        //initialize the TimerTask's job
        timerTask = new TimerTask() {
            @Override
            public void run() {

                if(isMakingMedition){
                    // Dialog calls go through runOnUiThread, since this code runs on the Timer
                    // thread.
                    if(!progressDialog.isShowing()){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.show();
                            }
                        });
                    }
                }

                synchronized (HeatMapFragment.this) {
                try {

                    // The first tick after drawMedition empties the trace, so movement is judged
                    // only from samples taken after the latest point.
                    if(isPointCreated){
                        isPointCreated = false;
                        mTrace.clear();
                        mTrace = new ArrayList<>();
                    }

                    // While disconnected a tick adds nothing, so a measurement waits until five
                    // connected samples exist.
                    if(viewModel.isWifiConnected(mContext)) {

                        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        int frequency = wifiInfo.getFrequency();
                        int rssi = wifiInfo.getRssi();

                        double distance = Math.round(WiFiUtils.calculateDistance(frequency, rssi) * 1000) / 1000.0;

                        HeatmapTrace heatmapTrace = new HeatmapTrace();
                        heatmapTrace.setFrequency(frequency);
                        heatmapTrace.setRssi(rssi);
                        heatmapTrace.setDistance(distance);

                        heatmapTrace.setTimeStamp(sdf.format(new Date()));

                        mTrace.add(heatmapTrace);

                        if(isMakingMedition){
                            // With the trace emptied in startTimer, ticks at about 0, 1, 2, 3 and
                            // 4 seconds give the fifth sample, which stops the timer and hands
                            // over to makeMedition.
                            if(mTrace.size() == 5){
                                stopTimerTask();

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tapped reading goes in as a positive magnitude,
                                        // matching checkMovement.
                                        makeMedition(rssiData * -1, distanceData);
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e){
                    // Any failure while sampling still finishes a measurement when at least one
                    // sample exists; otherwise the timer keeps ticking.
                    if(isMakingMedition){
                        if(mTrace.size() > 0){
                            stopTimerTask();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    makeMedition(rssiData * -1, distanceData);
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
                }
            }
        };
        // Delay 0 and period 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Cancelling lets a task already running finish but stops further runs; a cancelled Timer
     * cannot be reused, so startTimer creates a new one on each call.
     */
    private void stopTimerTask() {

        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Decides whether the samples show movement since the last point: true lets the tap be
     * measured, false rejects it. The last ten or fewer samples plus the tapped reading form the
     * arrays, with RSSI as a positive magnitude. An empty trace returns true, which lets a tap
     * through before sampling has started. Every true branch after that stops the timer and
     * empties the trace.
     */
    private synchronized boolean checkMovement(double rssi, double distance){

        if(mTrace.size() > 0){
            // With 3 samples X becomes 1, 2, 3, 4, the last slot of each array holding the tapped
            // reading.
            mTail = mTrace.subList(Math.max(mTrace.size() - 10, 0), mTrace.size());

            double[] X = new double[mTail.size() + 1];
            double[] Y = new double[mTail.size() + 1];
            double[] Y2 = new double[mTail.size() + 1];

            // Add sample data to the plot
            for (int i = 0; i < mTail.size(); i++) {
                Y[i] = mTail.get(i).getDistance();
                Y2[i] = mTail.get(i).getRssi() * -1;
                X[i] = i + 1;
            }
            Y[Y.length - 1] = distance;
            Y2[Y2.length - 1] = rssi;
            X[X.length - 1] = X.length;

            // Samples 70, 72 and 68 with a tapped 70 give mean 70, which takes the weak-signal
            // branch below; a mean under 60 takes the regression branch.
            double meanRSSI = Funciones.mean(Y2);

            if(meanRSSI >= 60){

                // At or beyond badSignal no movement evidence is required and the tap is accepted.
                if(meanRSSI >= badSignal){

                    stopTimerTask();
                    mTrace.clear();
                    mTrace = new ArrayList<>();

                    if(isMovingClose) {
                        if(instDialog != null && instDialog.isShowing()) {
                            instDialog.dismiss();

                            Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                    getString(R.string.msg_heatmap_calibrated), false)
                                    .setPositiveButton(getString(R.string.action_accept), null)
                                    .show();
                        }
                        isCalibrated = true;
                    }
                    return true;
                } else {

                    // Relies on mPoints holding at least one point; distances are compared with
                    // the latest point's distance.
                    double lastElementDistance = Double.parseDouble(mPoints.get(mPoints.size() - 1).getDistance());
                    List<Double> data = new ArrayList<>();

                    for(int i = 0; i < Y.length; i++){

                        double d = Y[i];

                        // From regularSignal up to badSignal only differences within the band's
                        // limit count, leaving out large distance jumps; below regularSignal every
                        // difference counts.
                        if(meanRSSI >= regularSignal){

                            double distanceDifference = d - lastElementDistance;

                            if(distanceDifference < 0) distanceDifference = distanceDifference * -1;

                            // The band comes from the view model at call time, not from the
                            // samples.
                            if(viewModel.isGHz5(mContext)){
                                if(distanceDifference <= differenceReg5Ghz)
                                    data.add(d - lastElementDistance);
                            } else {
                                if(distanceDifference <= differenceReg24Ghz)
                                    data.add(d - lastElementDistance);
                            }
                        } else {
                            data.add(d - lastElementDistance);
                        }
                    }

                    double[] arrayData;

                    // With every difference filtered out, a single 0 is used so standarDeviation
                    // never gets an empty array.
                    if(data.size() > 0) arrayData = new double[data.size()];
                    else arrayData = new double[1];

                    if(data.size() > 0){

                        for(int i = 0; i < data.size(); i++){
                            arrayData[i] = data.get(i);
                        }

                    } else {

                        arrayData[0] = 0;
                    }

                    double deviation = Funciones.standarDeviation(arrayData);

                    // Enough spread in the distance differences counts as movement.
                    if(deviation > deviationRegular){

                        stopTimerTask();
                        mTrace.clear();
                        mTrace = new ArrayList<>();

                        if(isMovingClose) {
                            if(instDialog != null && instDialog.isShowing()) {
                                instDialog.dismiss();

                                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                        getString(R.string.msg_heatmap_calibrated), false)
                                        .setPositiveButton(getString(R.string.action_accept), null)
                                        .show();
                            }
                            isCalibrated = true;
                        }
                        return true;

                    } else {

                        // After isMovingClose, any change in deviation from lastDeviation is taken
                        // as calibration and accepts the tap, whether the deviation grew or
                        // shrank.
                        if(isMovingClose && deviation != lastDeviation) {
                            stopTimerTask();
                            mTrace.clear();
                            mTrace = new ArrayList<>();

                            if(instDialog != null && instDialog.isShowing()) {
                                instDialog.dismiss();

                                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                                getString(R.string.msg_heatmap_calibrated), false)
                                        .setPositiveButton(getString(R.string.action_accept), null)
                                        .show();
                            }
                            isCalibrated = true;

                            return true;
                        } else {

                            // Reaching deviationDetectRegular without passing marks the user as
                            // moving close; the touch listener then stores the reading and shows
                            // the movement instruction.
                            if(!isMovingClose && deviation >= deviationDetectRegular) {
                                isMovingClose = true;
                                lastDeviation = deviation;
                            }

                            return false;
                        }
                    }
                }
            }

            // The regression slope of distance over sample index is passed to radiansToDegrees and
            // made absolute; movement needs both that angle above degreesSignal and an RSSI
            // deviation above deviationGood.
            LinearRegression regression = new LinearRegression(X, Y);
            double slope = regression.slope();
            double degrees = Funciones.radiansToDegrees(slope);
            if(degrees < 0) degrees = degrees * -1;

            double deviation = Funciones.standarDeviation(Y2);

            if(degrees > degreesSignal && deviation > deviationGood){

                stopTimerTask();
                mTrace.clear();
                mTrace = new ArrayList<>();

                if(isMovingClose) {
                    if(instDialog != null && instDialog.isShowing()) {
                        instDialog.dismiss();

                        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                getString(R.string.msg_heatmap_calibrated), false)
                                .setPositiveButton(getString(R.string.action_accept), null)
                                .show();
                    }
                    isCalibrated = true;
                }
                return true;

            } else {

                // Same calibration rule as the weak-signal branch, here using the RSSI deviation.
                if(isMovingClose && deviation != lastDeviation) {
                    stopTimerTask();
                    mTrace.clear();
                    mTrace = new ArrayList<>();

                    if(instDialog != null && instDialog.isShowing()) {
                        instDialog.dismiss();

                        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                        getString(R.string.msg_heatmap_calibrated), false)
                                .setPositiveButton(getString(R.string.action_accept), null)
                                .show();
                    }
                    isCalibrated = true;
                    return true;
                } else {
                    // This branch uses deviationDetectGood as its detect threshold.
                    if(!isMovingClose && deviation >= deviationDetectGood) {
                        isMovingClose = true;
                        lastDeviation = deviation;
                    }
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Turns the collected samples into one point: samples and the tapped reading whose RSSI lies
     * within one standard deviation of the mean are kept, and the last kept one is drawn. For RSSI
     * 60, 62, 64, 80 and 62 plus a tapped 62, the mean is 65 and the deviation near 7, so 80 falls
     * outside roughly 58 to 72 and is dropped; the tapped 62 is last and is drawn as -62 dBm.
     */
    private synchronized void makeMedition(int rssi, double distance){

        if(mTrace.size() > 0){
            // Same ten-sample window as checkMovement, with the tapped reading appended last.
            mTail = mTrace.subList(Math.max(mTrace.size() - 10, 0), mTrace.size());

            double[] traceDistances = new double[mTail.size() + 1];
            double[] traceRssi = new double[mTail.size() + 1];

            // Add sample data to the plot
            for (int i = 0; i < mTail.size(); i++) {
                traceDistances[i] = mTail.get(i).getDistance();
                traceRssi[i] = mTail.get(i).getRssi() * -1;
            }
            traceDistances[traceDistances.length - 1] = distance;
            traceRssi[traceRssi.length - 1] = rssi;

            double meanRSSI = Funciones.mean(traceRssi);
            double stdDevRSSI = Funciones.standarDeviation(traceRssi);

            double rssiMax = meanRSSI + stdDevRSSI;
            double rssiMin = meanRSSI - stdDevRSSI;

            List<HeatmapTrace> rssiList = new ArrayList<>();

            for(int i = 0; i < traceRssi.length; i++){

                if(traceRssi[i] >= rssiMin && traceRssi[i] <= rssiMax){
                    HeatmapTrace heatmapTrace = new HeatmapTrace();
                    heatmapTrace.setDistance(traceDistances[i]);
                    heatmapTrace.setRssiTest(traceRssi[i]);
                    rssiList.add(heatmapTrace);
                }
            }

            // In the drawMedition call the cast applies to the array element before negation, so
            // 62.0 becomes -62; the distance drawn is that same kept entry's value.
            if(rssiList.size() > 0) {
                // Get data from list
                double[] X = new double[rssiList.size()];
                double[] Y = new double[rssiList.size()];
                double[] Y2 = new double[rssiList.size()];

                // Add sample data to the plot
                for (int i = 0; i < rssiList.size(); i++) {
                    Y[i] = rssiList.get(i).getDistance();
                    Y2[i] = rssiList.get(i).getRssiTest();
                    X[i] = i + 1;
                }

                // Make medition
                drawMedition((int) Y2[Y2.length - 1] * -1, String.valueOf((Y[Y.length - 1])), false);
            }
        } else {
            // Accepting resets the trace and resumes plain sampling, so the tap has to be
            // repeated.
            Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                            getString(R.string.msg_heatmap_no_cover), false)
                    .setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (HeatMapFragment.this) {
                                mTrace = new ArrayList<>();
                            }
                            startTimer(false, 0, 0);
                        }
                    })
                    .show();
        }
    }

    /**
     * Draws one point at touchX/touchY, which callers set beforehand. An rssi of 0 or above leaves
     * level 0. The marker number is mPoints.size() + 1, read before the add, or
     * previousPointNumber when fromPrevious. fromPrevious redraws
     * without adding the point, starting sampling, or starting the cooldown.
     */
    private void drawMedition(int rssi, String distance, final boolean fromPrevious){
        int level = 0;

        // Level stays 0 for 0 or a positive reading; otherwise calculateSignalLevel maps it onto
        // colors.length levels using the current band's bounds, the same bounds the legend labels.
        if(rssi < 0){

            if(viewModel.isGHz5(mContext)){
                level = Funciones.calculateSignalLevel(
                        rssi, colors.length,
                        Integer.parseInt(rssimin50),
                        Integer.parseInt(rssimax50));
            } else {
                level = Funciones.calculateSignalLevel(
                        rssi, colors.length,
                        Integer.parseInt(rssimin24),
                        Integer.parseInt(rssimax24));
            }
        }

        // Get Bitmap
        Bitmap imageRounded = viewModel.createImageRounded(150,150, String.valueOf(fromPrevious ? previousPointNumber : mPoints.size() + 1), level, rssi);

        // Imagen de recuadro borroso
        Bitmap createdBitmap = viewModel.createImageBlur(getContext(), pixelView.getScreenWidth(),
                pixelView.getScreenHeight(),
                touchX,
                touchY,
                radHeatMap.getProgress() + 10,
                level);

        if(!fromPrevious){
            // Save points
            PointBitmap pointBitmap = new PointBitmap();
            pointBitmap.setBmNumber(imageRounded);
            pointBitmap.setTouchX(touchX);
            pointBitmap.setTouchY(touchY);
            // Stores the raw progress; the +10 is added again wherever the blur is drawn.
            pointBitmap.setRadius(radHeatMap.getProgress());
            pointBitmap.setLevel(level);
            pointBitmap.setDistance(distance);
            pointBitmap.setRssi(rssi);
            pointBitmap.setFrequency(viewModel.getFrecuency(mContext));
            pointBitmap.setNumber_of_point(String.valueOf(mPoints.size() + 1));
            mPoints.add(pointBitmap);
        }

        // Enables the radius bar, which redraws every point in mPoints when moved.
        radHeatMap.setEnabled(true);

        // Dibujo de puntos
        Canvas canvas = new Canvas(createdBitmap);

        int px = imageRounded.getWidth();
        int py = imageRounded.getHeight();

        canvas.drawBitmap(imageRounded, touchX - px/2, touchY - py/2, null);

        Bitmap bmp = pixelView.getmPointsBitmap();
        // The new blur layer is drawn onto the existing points layer, so earlier points stay
        // visible.
        new Canvas(bmp).drawBitmap(createdBitmap, 0, 0, null);

        pixelView.invalidate();

        // The next timer tick sees this and empties the trace.
        isPointCreated = true;

        // A new point needs new movement evidence, so calibration state resets here.
        isCalibrated = false;
        isMovingClose = false;
        rssiCatch = 0;
        distanceCatch = 0;
        lastDeviation = 0;

        // Starts background sampling after a new point when none runs; a measuring timer stops
        // itself before makeMedition calls this, so sampling resumes after each measured point.
        if(timer == null && !fromPrevious) startTimer(false, 0, 0);

        if(!fromPrevious) {
            setCoolDown();
            setFlagLabel(false);

            // With the router reported as "0", only the router button is enabled after the first
            // point, so that label comes first.
            if (plantaInfo != null && plantaInfo.getRouterInstalled().equals("0") && mPoints.size() == 1) {
                enableLabels(false);
                enableRouter(true);
            } else {
                enableLabels(true);
            }
        } else {
            enableLabels(false);
        }
    }

    /**
     * btnRouter is only touched here to enable it, when the router is not installed and no router
     * label exists yet. With false, plantaInfo is never read, so this can run before the plant
     * data loads.
     */
    public void enableLabels(boolean bValue){
        btnLiving.setEnabled(bValue);
        btnLiving.setAlpha(bValue ? 1 : 0.5f);

        btnCocina.setEnabled(bValue);
        btnCocina.setAlpha(bValue ? 1 : 0.5f);

        btnComedor.setEnabled(bValue);
        btnComedor.setAlpha(bValue ? 1 : 0.5f);

        if(bValue && plantaInfo != null && plantaInfo.getRouterInstalled().equals("0") && !checkForRouter()){
            enableRouter(bValue);
        }

        btnDormitorio.setEnabled(bValue);
        btnDormitorio.setAlpha(bValue ? 1 : 0.5f);

        btnBano.setEnabled(bValue);
        btnBano.setAlpha(bValue ? 1 : 0.5f);

        btnOficina.setEnabled(bValue);
        btnOficina.setAlpha(bValue ? 1 : 0.5f);

        btnOtro.setEnabled(bValue);
        btnOtro.setAlpha(bValue ? 1 : 0.5f);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PointBitmap> getmPoints() {
        return mPoints;
    }

    public boolean isFlagLabel() {
        return flagLabel;
    }

    public void setFlagLabel(boolean flagLabel) {
        this.flagLabel = flagLabel;
    }

    public int getCountDorm() {
        return countDorm;
    }

    public void setCountDorm(int countDorm) {
        this.countDorm = countDorm;
    }

    public int getCountBath() {
        return countBath;
    }

    public void setCountBath(int countBath) {
        this.countBath = countBath;
    }

    /**
     * Asks for the client's 2.4 GHz and 5 GHz network names. The spinners are fields because
     * WifiReceiver fills them when a scan result arrives; the refresh button and the closing
     * startScan call both request one. Position 0 in each spinner is a hint, so at least one real
     * choice is required, and an unchosen band is stored as an empty name before the router
     * instruction shows.
     */
    private void selectClientNetworkDialog(){
        Dialog dialog = new Dialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_client_network);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        spn24List = dialog.findViewById(R.id.spn24List);
        spn5List = dialog.findViewById(R.id.spn5List);

        Button btnClientNetworkRefresh = dialog.findViewById(R.id.btnClientNetworkRefresh);
        btnClientNetworkRefresh.setOnClickListener(v -> startScan());

        Button btnClientNetworkCancelar = dialog.findViewById(R.id.btnClientNetworkCancelar);
        btnClientNetworkCancelar.setOnClickListener(v -> dialog.dismiss());

        Button btnClientNetworkAceptar = dialog.findViewById(R.id.btnClientNetworkAceptar);
        btnClientNetworkAceptar.setOnClickListener(v -> {
            if(spn24List.getSelectedItemPosition() <= 0 && spn5List.getSelectedItemPosition() <= 0){
                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                getString(R.string.msg_must_select_network_one), false)
                        .setPositiveButton(getString(R.string.action_accept), null)
                        .show();
            } else {
                Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                                getString(R.string.msg_confirm_network_selection), false)
                        .setPositiveButton(getString(R.string.action_accept), (d, which) -> {
                            String network24 = spn24List.getSelectedItemPosition() <= 0 ? "" : spn24List.getSelectedItem().toString();
                            String network5 = spn5List.getSelectedItemPosition() <= 0 ? "" : spn5List.getSelectedItem().toString();

                            // Store in global
                            globales.setHeatmapNetwork24Name(network24);
                            globales.setHeatmapNetwork5Name(network5);

                            // Complete flow
                            d.dismiss();
                            dialog.dismiss();
                            showRouterInstruction();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), null)
                        .show();
            }
        });

        dialog.show();
        startScan();
    }

    /**
     * Splits scan results by frequency: under 2500 MHz into the 2.4 GHz list, otherwise the 5 GHz
     * list. Results with an empty SSID are skipped, while an SSID seen from several access points
     * is added once per result. Each list starts with its hint, so position 0 means no choice.
     */
    private void loadNetworkSpinner(List<ScanResult> results){
        int counter = 0;
        ArrayList<String> n24List = new ArrayList<>();
        n24List.add(getString(R.string.msg_select_network_24));

        ArrayList<String> n5List = new ArrayList<>();
        n5List.add(getString(R.string.msg_select_network_5));

        while (counter < results.size()){
            String ssid = results.get(counter).SSID.replace("\"","");

            if(!ssid.isEmpty()){

                if(results.get(counter).frequency < 2500){
                    n24List.add(ssid);
                } else {
                    n5List.add(ssid);
                }
            }
            counter++;
        }

        spn24List.setAdapter(new CustomSpinnerAdapter(mContext, n24List));

        spn5List.setAdapter(new CustomSpinnerAdapter(mContext, n5List));
    }

    /**
     * Marks the next scan broadcast as wanted and shows a progress dialog that WifiReceiver
     * dismisses. Does nothing before initWifiReceiver sets mainWifi.
     */
    private void startScan(){
        if(mainWifi != null){
            mustRead = true;
            mainWifi.startScan();
            scanDialog = Funciones.createProgressDialog(mContext, mContext.getString(R.string.msg_cargando));
            scanDialog.show();
        }
    }

    /**
     * Stores the points locally without pushing, then finishes the activity.
     */
    public void showExitDialog(){
        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                        getString(R.string.msg_heatmap_exit), false)
                .setPositiveButton(getString(R.string.action_accept), (dialog, which) -> {
                    if(mPoints.size() > 0) saveData(false);
                    getActivity().finish();
                })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show();
    }

    /**
     * Plain notice; accepting only closes it.
     */
    private void showRouterInstruction(){
        Funciones.makeAlert(mContext, getString(R.string.title_aviso),
                        getString(R.string.msg_heatmap_start), false)
                .setPositiveButton(getString(R.string.action_accept), null)
                .show();
    }

    /**
     * Handles scan broadcasts only while mustRead is set. The first handled scan sets support5Ghz
     * when any result is above 2500 MHz and then loads the plant; each later one refills the
     * network spinners.
     */
    class WifiReceiver extends BroadcastReceiver {

        public void onReceive(Context c, Intent intent) {
            if(mustRead){

                if(scanDialog != null) {
                    if (scanDialog.isShowing()) {
                        scanDialog.dismiss();
                    }
                }

                mustRead = false;
                // Read from mainWifi after the broadcast, so the list holds the latest results.
                List<ScanResult> list = mainWifi.getScanResults();

                if(isChecking5Ghz){
                    isChecking5Ghz = false;
                    for(int i = 0; i < list.size(); i++){
                        if(list.get(i).frequency > 2500){
                            support5Ghz = true;
                            break;
                        }
                    }
                    getPlantas();
                } else {
                    loadNetworkSpinner(list);
                }
            }
        }

    }

}
