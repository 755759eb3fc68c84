/*
 * Drives the Wi-Fi design flow end to end under Robolectric. The setup prepares a phone with the
 * app's configuration loaded, a GPS fix, four scanned networks and a connection to "Casa". Each
 * test then walks the LIV screens through chained helpers, each one reusing the one before, from
 * the flow list to the channels, tutorial, floor data, heat map, recommendation, points and speed
 * test. The helpers share the LIV activity and the shadow Wi-Fi manager, and most of them idle the
 * main looper or poll with Await so queued work finishes before a screen or dialog is read. The
 * last tests open the channel step from the stand-alone design activity and check the speed test
 * header's link check.
 */
package com.draritra.toolboxchile.wifidesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.tasks.ConfiguracionesTask;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map.PointsResumeFragment;
import com.draritra.toolboxchile.ui.heat_map.recomendation.RecomendationFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.multimedia.ViewMultimedia;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestViewModel;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** H1-H9: the Wi-Fi design, from Módulo LIV's flow "DISEÑO WIFI" and from the main menu's WifiDesign. */
@RunWith(RobolectricTestRunner.class)
// A small screen: every measured point's row keeps the whole plan as PNG, which must fit a cursor window.
@Config(qualifiers = "w240dp-h400dp-ldpi")
public class WifiDesignTest {
    /**
     * Set in device() and used by every helper for system services, the loaded configuration and
     * the design order number the flow stores.
     */
    private Globales glob;
    /**
     * Tests replace its scan results and connection between steps; the screens see the new values
     * on their next scan or check.
     */
    private ShadowWifiManager wifi;
    /**
     * Assigned only by startFlow, so the helpers that read fragments or alerts through it need
     * that chain to have run first.
     */
    private LivActivity liv;

    /** The technician's phone after the app start's configuration, with the home's networks in reach. */
    @After
    public void closeScreens() {
        // Closes what StartApp opened, so one test's screens do not carry into the next.
        StartApp.close();
    }

    @Before
    public void device() {
        // Everything below configures this application object and its system services before any
        // screen opens.
        glob = (Globales) StartApp.device();
        shadowOf(glob).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        glob.setIMEI("356938035643809");
        // No measurement left on the phone by an earlier test (the provider's database outlives it).
        glob.getContentResolver().delete(Contract.Record.CONTENT_URI, null, null);
        // The fix is timestamped now and set as the last known GPS location, so the screens can
        // read a position without waiting for updates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.4489);
        fix.setLongitude(-70.6693);
        fix.setTime(System.currentTimeMillis());
        shadowOf(glob.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A one-slot array lets the callback lambda record its status. Await then holds the setup
        // until the configuration task's callback has run with any status; success is not checked
        // here.
        Object[] done = new Object[1];
        new ConfiguracionesTask(glob, (status, data, message) -> done[0] = status).execute();
        Await.until(() -> done[0] != null);
        wifi = shadowOf((WifiManager) glob.getSystemService(WifiManager.class));
        // 5 GHz support is reported on, which the heat map's first scan checks.
        wifi.setIs5GHzBandSupported(true);
        // Casa is on channel 6 (2437 MHz), the two Vecino access points are on channels 1 and 11
        // (2412 and 2462 MHz), and Casa-5G is on 5180 MHz. The channel tests rely on the
        // neighbours sitting at both ends of the 2.4 GHz band.
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("Casa", "aa:bb:cc:00:00:01", "[WPA2]", -40, 2437),
                ShadowScanResult.newInstance("Vecino", "aa:bb:cc:00:00:02", "[WPA2]", -62, 2412),
                ShadowScanResult.newInstance("Vecino", "aa:bb:cc:00:00:03", "[WPA2]", -70, 2462),
                ShadowScanResult.newInstance("Casa-5G", "aa:bb:cc:00:00:04", "[WPA2]", -55, 5180)));
        // At -45 dBm and online, on the network the heat map steps later require.
        connect("Casa", -45);
    }

    private void connect(String ssid, int rssi) {
        // A null SSID means no connection, so it is also reported offline; any named network is
        // reported online.
        connect(ssid, rssi, ssid != null);
    }

    /** The phone's Wi-Fi connection (null: none); online false: associated but without a working link. */
    private void connect(String ssid, int rssi, boolean online) {
        // A new WifiInfo replaces the previous connection info on every call.
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        // A missing SSID is reported as Android reports an unknown one, not as null.
        shadow.setSSID(ssid == null ? "<unknown ssid>" : ssid);
        // The BSSID and frequency stay those of Casa whatever SSID is given, so only the name and
        // level tell one connection from another.
        shadow.setBSSID("aa:bb:cc:00:00:01");
        shadow.setRssi(rssi);
        shadow.setFrequency(2437);
        wifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        dhcp.ipAddress = 0x0A01A8C0;
        wifi.setDhcpInfo(dhcp);
        // The Wi-Fi network info follows online: when it is false the state is DISCONNECTED and
        // not connected, yet still available. That models a phone still associated with Casa but
        // without a working link, as measure uses for the point where the signal is lost.
        shadowOf((ConnectivityManager) glob.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(!online ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, online));
    }

    /**
     * Idles first so pending fragment transactions commit, then reads whatever fragment fills the
     * LIV container.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return liv.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /**
     * Idles so an alert posted to the main looper exists before the latest one is read; returns
     * null when no alert has been created.
     */
    private AlertDialog alert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the latest alert's positive button, then runs whatever that click posts.
     */
    private void accept() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String alertText() {
        // Empty when there is no alert or the latest one was dismissed, so a check made after a
        // dismiss never reads a stale message.
        return alert() == null || !alert().isShowing() ? "" : shadowOf(alert()).getMessage().toString();
    }

    /** The newest open dialog holding the view (progress dialogs open over the others). */
    private Dialog dialogWith(int id) {
        // Null when no open dialog holds the view, which callers poll for through Await.
        Dialog found = null;
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog.findViewById(id) != null) found = dialog;
        return found;
    }

    private <T extends Fragment> T await(Class<T> type) {
        // Each check goes through shown(), which idles the looper so transactions can land. The
        // fragment is read again after the wait because shown() keeps nothing.
        Await.until(() -> type.isInstance(shown()));
        return type.cast(shown());
    }

    /** Main menu "Módulo LIV" for the selected order, then Enviar and the flow "DISEÑO WIFI". */
    private InstructionsFragment startFlow() {
        // Opens LIV with the order's appointment number, activity id and phone number as extras.
        liv = (LivActivity) StartApp.open(new Intent(glob, LivActivity.class).putExtra("apptNumber", "PET-200301")
                .putExtra("idActivity", "88001").putExtra("phoneNumber", "221234567").putExtra("fromMeu", false));
        liv.findViewById(R.id.btnSend).performClick();
        // Waits until the alert's list adapter exists, then picks "DISEÑO WIFI" by its text, so
        // the test does not depend on the list's order.
        Await.until(() -> alert() != null && alert().isShowing() && alert().getListView() != null && alert().getListView().getAdapter() != null);
        shadowOf(alert()).clickOnItem(Arrays.asList(shadowOf(alert()).getItems()).indexOf("DISEÑO WIFI"));
        return await(InstructionsFragment.class);
    }

    /** The flow's first design step, then Next: the channel screen of the flow. */
    private SeleccionCanalFragment toChannels() {
        InstructionsFragment step = startFlow();
        // The order number starts at "0"; waiting for it to change ensures the design order exists
        // before Next opens the channel step.
        Await.until(() -> !"0".equals(glob.getWifiInternalOrder()));
        step.getView().findViewById(R.id.btnNext).performClick();
        return await(SeleccionCanalFragment.class);
    }

    /** Scan: the channel screen counts five scans of the host's scanner (one every 5 s). */
    private void scan(Fragment channels) {
        // After the first click, the main looper's clock is advanced 5 s five times, 25 s in all,
        // so each scheduled scan fires in turn.
        channels.getView().findViewById(R.id.rlChannelScan).performClick();
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Scan and Continue: the tutorial. */
    private HeatMapTutorialFragment toTutorial() {
        SeleccionCanalFragment channels = toChannels();
        // Scanning waits for the channel step's progress dialog to close.
        Await.until(() -> !liv.getProgressDialog().isShowing());
        scan(channels);
        channels.getView().findViewById(R.id.rlChannelContinue).performClick();
        return await(HeatMapTutorialFragment.class);
    }

    /** The tutorial's Next: the floor data screen. */
    private HeatmapPlantFragment toPlant() {
        toTutorial().getView().findViewById(R.id.btnTutorialNext).performClick();
        return await(HeatmapPlantFragment.class);
    }

    /** 20 m² of concrete on the first floor: the heat map, with the customer's network "Casa" chosen. */
    private HeatMapFragment toHeatMap() {
        // The floor data: area "20", material index 1 and floor index 1, which is "Piso 1" as
        // floorDataNeedsTheAreaAndRegistersTheFloor checks.
        View plant = toPlant().getView();
        Spinner floors = plant.findViewById(R.id.spnPlanta);
        // The floor list loads after the screen opens; selecting before it has more than one row
        // would have nothing to pick.
        Await.until(() -> floors.getAdapter() != null && floors.getAdapter().getCount() > 1);
        ((EditText) plant.findViewById(R.id.etMts)).setText("20");
        ((Spinner) plant.findViewById(R.id.spnMaterial)).setSelection(1);
        floors.setSelection(1);
        plant.findViewById(R.id.btnNext).performClick();
        HeatMapFragment map = await(HeatMapFragment.class);
        // The first scan checks for 5 GHz and loads the floor: the router's floor asks for the customer's network.
        Await.until(() -> dialogWith(R.id.spn24List) != null);
        Dialog networks = dialogWith(R.id.spn24List);
        Spinner spn24 = networks.findViewById(R.id.spn24List);
        Await.until(() -> spn24.getAdapter() != null && spn24.getAdapter().getCount() > 1);
        // Casa is found by matching the adapter's items rather than by position, so the other
        // networks may come in any order.
        for (int i = 0; i < spn24.getAdapter().getCount(); i++) if ("Casa".equals(spn24.getAdapter().getItem(i))) spn24.setSelection(i);
        // Accepting the chosen network raises a confirmation that accept() presses. The start
        // message that follows is dismissed, so later alertText checks begin empty.
        networks.findViewById(R.id.btnClientNetworkAceptar).performClick();
        accept();
        assertEquals(liv.getString(R.string.msg_heatmap_start), alertText());
        alert().dismiss();
        return map;
    }

    private void touch(HeatMapFragment map, float x, float y) {
        // The plan is the first child of pixelViewLayout; touches and drops go straight to it in
        // that view's coordinates.
        View grid = ((ViewGroup) map.getView().findViewById(R.id.pixelViewLayout)).getChildAt(0);
        // Only ACTION_DOWN is sent, and that alone adds a point, as measure asserts after each
        // touch.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A label button's tag dropped on the plan, as Android delivers the drag started by ZonasOnTouchListener. */
    private void drop(HeatMapFragment map, int label, float x, float y) {
        View grid = ((ViewGroup) map.getView().findViewById(R.id.pixelViewLayout)).getChildAt(0);
        ClipData clip = ClipData.newPlainText("", liv.getString(label));
        // Builds the drop as Android delivers it: the label's text as plain ClipData at (x, y),
        // with no local state.
        grid.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, null, clip.getDescription(), clip, null, null, false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two points (the router's, and one where the signal is lost), labelled, saved with a reason for fewer points. */
    private RecomendationFragment measure(HeatMapFragment map) {
        // The first point at (40, 40), taken on Casa at -45 dBm, is labelled with hm_btn03 at the
        // same spot, and its label dialog is saved.
        touch(map, 40, 40);
        assertEquals(1, map.getmPoints().size());
        drop(map, R.string.hm_btn03, 40, 40);
        dialogWith(R.id.btnSaveGuardar).findViewById(R.id.btnSaveGuardar).performClick();
        // The second point is taken at -85 dBm with the link down, which raises the no-coverage
        // alert. Accepting that alert still records the point, so the count reaches 2.
        connect("Casa", -85, false);
        touch(map, 140, 220);
        assertEquals(liv.getString(R.string.msg_heatmap_no_cover), alertText());
        accept();
        assertEquals(2, map.getmPoints().size());
        drop(map, R.string.hm_btn00, 140, 220);
        map.getView().findViewById(R.id.save).performClick();
        // The floor asks for 4 points: the reason for fewer.
        Dialog fewer = dialogWith(R.id.spnPointCountList);
        ((Spinner) fewer.findViewById(R.id.spnPointCountList)).setSelection(1);
        // Spinner index 1 chooses a reason from the list; which reason it is is not checked.
        fewer.findViewById(R.id.btnPointCountAceptar).performClick();
        // The lost point is weak: the recommendation.
        RecomendationFragment recommendation = await(RecomendationFragment.class);
        // Waits for the message text, because the recommendation screen raises its alert after it
        // has loaded.
        Await.until(() -> liv.getString(R.string.msg_recomendacion_cliente).equals(alertText()));
        alert().dismiss();
        return recommendation;
    }

    /** The recommendation's options dialog with one choice taken and accepted. */
    private Dialog choose(RecomendationFragment recommendation, int option) {
        recommendation.getView().findViewById(R.id.btnRecomendationNext).performClick();
        Dialog options = dialogWith(R.id.btnRecOptionsAccept);
        // Option 0 leaves every radio button unchecked. Choosing "none" also needs a reason, set
        // as spinner index 2.
        if (option != 0) ((RadioButton) options.findViewById(option)).setChecked(true);
        if (option == R.id.rbRecomendacionNone) ((Spinner) options.findViewById(R.id.spnRecMotivos)).setSelection(2);
        options.findViewById(R.id.btnRecOptionsAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return options;
    }

    /** No device recommended (a reason given), the points sent: the speed test. */
    private SpeedTestFragment toSpeedTest() {
        choose(measure(toHeatMap()), R.id.rbRecomendacionNone);
        PointsResumeFragment points = await(PointsResumeFragment.class);
        // The points are uploaded only after LIV has been told it is online.
        network(true);
        points.getView().findViewById(R.id.btnPoints).performClick();
        return await(SpeedTestFragment.class);
    }

    /** The network change broadcast that tells LIV whether it is online. */
    private void network(boolean online) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) glob.getSystemService(ConnectivityManager.class));
        // Sets the active network, null when offline, then sends the connectivity broadcast and
        // idles so receivers run before the next click.
        cm.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        glob.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flowStepLoadsTheConfigurationAndCreatesTheOrder() {
        InstructionsFragment step = startFlow();
        // This text shows before the order exists, so the order is awaited separately.
        assertEquals("Configuración del diseño Wi-Fi cargada", ((TextView) step.getView().findViewById(R.id.tvInstruccion)).getText().toString());
        Await.until(() -> !"0".equals(glob.getWifiInternalOrder()));
        // The thresholds and lists of the stand-in's configuration are the app's now.
        assertEquals("-90", glob.getRssiMin24());
        assertTrue(glob.getWifiDesignMaterialList().contains("Hormigón"));
        // Kept so the channel step's own order request can be compared against it.
        String order = glob.getWifiInternalOrder();
        // The same LIV flow keeps its order when the channel step asks again.
        step.getView().findViewById(R.id.btnNext).performClick();
        await(SeleccionCanalFragment.class);
        // The progress dialog closing marks the end of the channel step's order request.
        Await.until(() -> !liv.getProgressDialog().isShowing());
        assertEquals(order, glob.getWifiInternalOrder());
    }

    @Test
    public void scansRecommendChannelsAndSaveThem() {
        SeleccionCanalFragment channels = toChannels();
        Await.until(() -> !liv.getProgressDialog().isShowing());
        // The SSID shown is that of the connection set in device().
        assertEquals("Casa", ((TextView) channels.getView().findViewById(R.id.tv_ssid)).getText().toString());
        // Continue before any scan is refused.
        channels.getView().findViewById(R.id.rlChannelContinue).performClick();
        // Continuing before a scan reuses the disconnected message.
        assertEquals(liv.getString(R.string.msg_wifi_disconnected), alertText());
        alert().dismiss();

        scan(channels);
        // The list entries end in "/". The leading space in " 1/" stops it from matching inside
        // "11/", so the check reads channel 1 and channel 11 separately.
        String recommended = ((TextView) channels.getView().findViewById(R.id.canales_recomendados)).getText().toString();
        assertTrue(recommended, recommended.startsWith("Canales recomendados 2.4 GHz: "));
        // The neighbours sit on 1 and 11: neither is recommended.
        assertTrue(recommended, !recommended.contains(" 1/") && !recommended.contains("11/"));
        // The graph of the scan.
        shadowOf(liv).clickMenuItem(R.id.menu_graph);
        Intent graph = shadowOf(liv).getNextStartedActivity();
        // All four scan results from both bands are passed to the graph.
        assertEquals(4, graph.getParcelableArrayListExtra("data").size());

        channels.getView().findViewById(R.id.rlChannelContinue).performClick();
        await(HeatMapTutorialFragment.class);
    }

    @Test
    public void fortyMegahertzNeighbourTakesOnlyTheChannelsItCovers() {
        // The neighbour on channel 1 spans 40 MHz (channels 1 to 5); the one on 11 spans 20 (9 to 13).
        ScanResult wide = ShadowScanResult.newInstance("Vecino", "aa:bb:cc:00:00:02", "[WPA2]", -62, 2412);
        // The width is a public field of ScanResult, set after creation because newInstance takes
        // no width.
        wide.channelWidth = ScanResult.CHANNEL_WIDTH_40MHZ;
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("Casa", "aa:bb:cc:00:00:01", "[WPA2]", -40, 2437), wide,
                ShadowScanResult.newInstance("Vecino", "aa:bb:cc:00:00:03", "[WPA2]", -70, 2462)));
        SeleccionCanalFragment channels = toChannels();
        Await.until(() -> !liv.getProgressDialog().isShowing());
        scan(channels);
        // With channels 1 to 5 and 9 to 13 taken, only 6, 7 and 8 remain, and the exact text lists
        // each with a trailing "/".
        assertEquals("Canales recomendados 2.4 GHz: 6/7/8/", ((TextView) channels.getView().findViewById(R.id.canales_recomendados)).getText().toString());
    }

    @Test
    public void tutorialShowsTheMediaAndMovesOn() {
        HeatMapTutorialFragment tutorial = toTutorial();
        tutorial.getView().findViewById(R.id.btnTutorialGo).performClick();
        // Go starts ViewMultimedia with the tutorial title. Robolectric only records the start, so
        // the tutorial stays in place for Next.
        Intent media = shadowOf(liv).getNextStartedActivity();
        assertEquals(ViewMultimedia.class.getName(), media.getComponent().getClassName());
        assertEquals(liv.getString(R.string.title_tutorial_heatmap), media.getStringExtra("title"));
        tutorial.getView().findViewById(R.id.btnTutorialNext).performClick();
        await(HeatmapPlantFragment.class);
    }

    @Test
    public void floorDataNeedsTheAreaAndRegistersTheFloor() {
        View plant = toPlant().getView();
        Spinner floors = plant.findViewById(R.id.spnPlanta);
        Await.until(() -> floors.getAdapter() != null && floors.getAdapter().getCount() > 1);
        // Index 1 of the floor list is the first floor.
        assertEquals("Piso 1", floors.getAdapter().getItem(1));
        ((Spinner) plant.findViewById(R.id.spnMaterial)).setSelection(2);
        floors.setSelection(1);
        plant.findViewById(R.id.btnNext).performClick();
        // With no area entered, Next only shows a toast and stays on the floor screen.
        assertEquals(liv.getString(R.string.msg_ingresar_mts), ShadowToast.getTextOfLatestToast());
        ((EditText) plant.findViewById(R.id.etMts)).setText("45");
        plant.findViewById(R.id.btnNext).performClick();
        await(HeatMapFragment.class);
        // The heat map loads the floor just registered.
        Await.until(() -> String.valueOf(liv.getSupportActionBar().getTitle()).endsWith(" - Piso 1"));
    }

    @Test
    public void measuresTheFloorOnTheChosenNetwork() {
        HeatMapFragment map = toHeatMap();
        // Measuring on another network than the customer's is refused.
        connect("Vecino", -50);
        // The touch at (40, 40) while on Vecino raises an alert naming Casa and adds no point.
        touch(map, 40, 40);
        assertEquals(String.format(liv.getString(R.string.msg_must_connect_to_network), "Casa"), alertText());
        assertEquals(0, map.getmPoints().size());
        alert().dismiss();
        // Back on Casa so measure begins from a valid connection.
        connect("Casa", -45);
        // Saving without points is refused.
        map.getView().findViewById(R.id.save).performClick();
        assertEquals(liv.getString(R.string.msg_make_one_medition), alertText());
        alert().dismiss();
        measure(map);
    }

    @Test
    public void recommendsAndKeepsTheRouterPlacement() {
        RecomendationFragment recommendation = measure(toHeatMap());
        // Router, Wi-Fi repeater and cabled repeater pages.
        assertEquals(3, ((TabLayout) recommendation.getView().findViewById(R.id.tlRecomendation)).getTabCount());
        // Accepting with nothing checked only shows a toast and leaves the dialog open, so it is
        // dismissed by hand.
        Dialog options = choose(recommendation, 0);
        assertEquals(liv.getString(R.string.msg_debe_seleccionar_opcion), ShadowToast.getTextOfLatestToast());
        options.dismiss();
        // Keeping the router placement sends the points and opens the heat map again.
        choose(recommendation, R.id.rbRecomendacionRouter);
        // Kept and the points sent: the floor is measured again with the router moved.
        HeatMapFragment map = await(HeatMapFragment.class);
        // The argument "type" marks this heat map as the FINAL measurement.
        assertEquals(HeatMapFragment.FINAL, map.getArguments().getString("type"));
    }

    @Test
    public void pointsSummaryUploadsOnlyOnline() {
        choose(measure(toHeatMap()), R.id.rbRecomendacionNone);
        PointsResumeFragment points = await(PointsResumeFragment.class);
        // The floor's area and material, then the two points.
        assertEquals(4, ((RecyclerView) points.getView().findViewById(R.id.rvHistoricoHPNA)).getAdapter().getItemCount());
        // Offline by broadcast, the send is refused with the no-internet alert; once back online,
        // the same click moves on.
        network(false);
        points.getView().findViewById(R.id.btnPoints).performClick();
        assertEquals(liv.getString(R.string.msg_no_internet_enviar_datos), alertText());
        alert().dismiss();
        network(true);
        points.getView().findViewById(R.id.btnPoints).performClick();
        await(SpeedTestFragment.class);
    }

    @Test
    public void speedTestResultIsSavedAndEndsTheFlow() throws IOException {
        SpeedTestFragment test = toSpeedTest();
        WebView page = test.getView().findViewById(R.id.wvSpeedTest);
        // Network changes still queued (the screen reloads its page on them) come before the page load.
        shadowOf(Looper.getMainLooper()).idle();
        // The page the screen loaded last finishes loading.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Continue before the page's result is refused.
        test.getView().findViewById(R.id.continuarButton).performClick();
        assertEquals(liv.getString(R.string.msg_esperar_test_velocidad), alertText());
        alert().dismiss();
        // The page's script reports through the "Android" bridge.
        SpeedTestFragment.WebAppInterface bridge = (SpeedTestFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
        // These calls are the ones the page's script makes: partial results first, then setResult
        // with the JSON holding ping, download, upload and an id.
        bridge.onPingFinished(12);
        bridge.onDownloadFinished(85.5f);
        bridge.onUploadFinished(40.2f);
        bridge.setResult("{\"ping\":\"12\",\"download\":\"85.5\",\"upload\":\"40.2\",\"resultId\":\"WD-1\"}");
        // Idles so updates posted by the bridge reach the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("85.5", ((TextView) test.getView().findViewById(R.id.txt_download_result)).getText().toString());
        test.getView().findViewById(R.id.continuarButton).performClick();
        Dialog result = dialogWith(R.id.btn_accept_result_speed_test);
        // Keeps only digits and the point, so any unit or label around "40.2" is ignored.
        assertEquals("40.2", ((TextView) result.findViewById(R.id.upload_result_speed_test)).getText().toString().replaceAll("[^0-9.]", ""));
        result.findViewById(R.id.btn_accept_result_speed_test).performClick();
        EndFragment end = await(EndFragment.class);
        assertEquals("Diseño Wi-Fi de la orden PET-200301 terminado", ((TextView) end.getView().findViewById(R.id.tvEnd)).getText().toString());
        // The saved run carries the times the test started and ended.
        JsonArray saved = JsonParser.parseString(Files.readString(Path.of("stubs/run/data/wifi_orders.json"))).getAsJsonObject().getAsJsonArray("speedTests");
        // The last entry is the run just saved, since runs from earlier tests may also be in the
        // file.
        JsonObject run = saved.get(saved.size() - 1).getAsJsonObject();
        assertTrue(run.toString(), run.has("datetime_init") && run.has("datetime_end"));
    }

    @Test
    public void standAloneFromTheMainMenuSavesTheChannels() {
        WifiDesignActivity design = standAlone("PET-200301");
        // The stand-alone activity uses its own container and opens straight on the channel step.
        Fragment channels = design.getSupportFragmentManager().findFragmentById(R.id.wifidesign_fragment_place);
        assertTrue(channels instanceof SeleccionCanalFragment);
        Await.until(() -> !"0".equals(glob.getWifiInternalOrder()));
        scan(channels);
        assertTrue(((TextView) channels.getView().findViewById(R.id.canales_recomendados)).getText().toString().startsWith("Canales recomendados 2.4 GHz: "));
        channels.getView().findViewById(R.id.rlChannelContinue).performClick();
        // Here Continue saves the channels and finishes the activity instead of moving to the
        // tutorial; the toast confirms the save.
        Await.until(design::isFinishing);
        assertEquals(design.getString(R.string.recommended_channels_saved), ShadowToast.getTextOfLatestToast());

        // The next stand-alone design (no LIV flow either) gets an order of its own.
        String first = glob.getWifiInternalOrder();
        // A second petition without LIV must change the stored order number away from the first
        // one's.
        standAlone("PET-200302");
        Await.until(() -> !first.equals(glob.getWifiInternalOrder()));
    }

    /** As MainMenuFragment's "WifiDesign" opens it: the order's petition and the unset thresholds. */
    private WifiDesignActivity standAlone(String petition) {
        // Each threshold extra is put as a null String, so the key is present but carries no
        // value.
        WifiDesignActivity design = (WifiDesignActivity) StartApp.open(new Intent(glob, WifiDesignActivity.class)
                .putExtra("toaPetitionNumber", petition).putExtra("lowDbm2_4", (String) null).putExtra("mediumDbm2_4", (String) null)
                .putExtra("lowDbm5_0", (String) null).putExtra("mediumDbm5_0", (String) null));
        // Idles so the activity's first fragment is attached before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return design;
    }

    @Test
    public void speedTestHeaderBlanksALinkWithoutAnAccessPoint() {
        SpeedTestViewModel model = new SpeedTestViewModel();
        // Against the connection from device(), the header shows "Casa".
        model.checkNetwork(glob);
        assertEquals("Casa", model.getSSIDText().getValue());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Casa");
        // The same SSID with an all-zero BSSID makes the model blank both the SSID and the MAC
        // texts.
        shadowOf(info).setBSSID("00:00:00:00:00:00");
        wifi.setConnectionInfo(info);
        model.checkNetwork(glob);
        assertEquals("", model.getSSIDText().getValue());
        assertEquals("", model.getMacAddressText().getValue());
    }
}
