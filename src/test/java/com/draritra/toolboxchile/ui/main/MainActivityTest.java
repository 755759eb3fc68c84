/*
 * Robolectric tests of MainActivity, the screen with the technician's order drawer and button
 * grid. Before each test the device is configured for a technician through ConfiguracionesTask,
 * and after each test StartApp.close runs. Helpers walk the window's view tree to find grid titles
 * by the txtTitulo id. A tap clicks the title's parent and then drains the main looper.
 * Asynchronous loads, such as the drawer rows or the Formularios button appearing, are waited for
 * with Await.until. The public static helpers take the Globales and IMEI as arguments instead of
 * reading this class's field.
 */
package com.draritra.toolboxchile.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.objects.GridButton;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.tasks.ConfiguracionesTask;
import com.draritra.toolboxchile.utils.Funciones;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen with the technician's orders, an order's buttons, the menu grid, dark mode and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
public class MainActivityTest {
    /** The start technician's device (technicians.json, MEU user 1003). */
    public static final String TECHNICIAN = "352099001761481";

    /**
     * Reassigned before every test from StartApp.device. It is used both to configure the device
     * and as the Context for every Intent built here.
     */
    private Globales glob;

    @Before
    public void loadConfiguration() {
        // The start technician (technicians.json), configured as LIV's start leaves the device.
        glob = (Globales) StartApp.device();
        // The configuration must finish before any test opens a screen, because configure blocks
        // until the task reports its result code.
        configure(glob, TECHNICIAN);
    }

    /** The technician's phone configured as LIV's start leaves it. */
    public static void configure(Globales glob, String imei) {
        // Set first so the configuration task created next runs with this device's IMEI on glob.
        glob.setIMEI(imei);
        // A one-slot array lets the callback lambda write the result code. It stays null until the
        // callback fires, which is what the wait below polls.
        String[] code = new String[1];
        new ConfiguracionesTask(glob, (c, data, message) -> code[0] = c).execute();
        // The task is asynchronous, so without this wait the assertion could read a null code.
        Await.until(() -> code[0] != null);
        // Only code "0" is accepted; any other result fails the setup before a screen opens.
        assertEquals("0", code[0]);
    }

    @After
    public void restoreMenu() {
        // Funciones.gridButtons is a static map shared by every test in the JVM. Its "Ruta" entry
        // is therefore replaced with a new GridButton after each test, overwriting what that
        // test's configuration stored there.
        StartApp.close();
        Funciones.gridButtons.put("Ruta", new GridButton(R.drawable.ic_ruta, "Ruta", 0, true));
    }

    private static MainActivity open(Intent intent) {
        return (MainActivity) StartApp.open(intent);
    }

    /**
     * Asks the adapter for position i's view with no recycled view and reads its
     * android.R.id.text1. This checks the row text without depending on the ListView's layout.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /** The grid's buttons (titles), on every page the pager holds. */
    private static List<TextView> buttons(View view, List<TextView> out) {
        // Depth-first walk that matches by id and descends into every ViewGroup child. Titles come
        // out in view-tree order, and the expected title lists in the tests use that same order.
        if (view.getId() == R.id.txtTitulo) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // Starts from the activity's decor view, so only views in this window are found, not those
        // in dialogs.
        for (TextView title : buttons(main.getWindow().getDecorView(), new ArrayList<>())) titles.add(title.getText().toString());
        return titles;
    }

    public static void tap(MainActivity main, String title) {
        for (TextView button : buttons(main.getWindow().getDecorView(), new ArrayList<>())) {
            // The click goes to the title's parent view rather than to the TextView itself. Every
            // title whose text matches is clicked, so duplicate titles would each fire.
            if (button.getText().toString().equals(title)) ((View) button.getParent()).performClick();
        }
        // Runs the queued main-looper work so the click's effects, such as a started activity or a
        // shown dialog, are visible when tap returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity openWithOrderLoaded() {
        // Same as the static version, using this test's configured glob.
        return openWithOrderLoaded(glob);
    }

    /** "Formularios": the dialog of the order's operations ("name&active&blocked&message" each). */
    public static AlertDialog formOperations(MainActivity main) {
        // After the tap, the wait requires a showing AlertDialog that already has its ListView, so
        // an unrelated dialog does not end it early.
        tap(main, "Formularios");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The main screen of the device's technician, configured as LIV's start leaves it, with the first started order loaded. */
    public static MainActivity openMenu(Globales glob, String imei) {
        // Configuration first, then the screen, matching the order loadConfiguration and the tests
        // follow.
        configure(glob, imei);
        return openWithOrderLoaded(glob);
    }

    /** Picks the drawer's order of this row, as a tap does, and waits for its resources. */
    public static void select(MainActivity main, int row, String petition) {
        ((ListView) main.findViewById(R.id.nav_list_view)).performItemClick(null, row, row);
        // Completion is detected when the latest toast's text equals the petition number.
        Await.until(() -> petition.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opened as LIV opens it without extras; the first started order is selected and its resources load. */
    public static MainActivity openWithOrderLoaded(Globales glob) {
        // The Intent has no extras, so the activity picks the order itself.
        MainActivity main = open(new Intent(glob, MainActivity.class));
        // The wait ends once "Formularios" is among the grid titles.
        Await.until(() -> titles(main).contains("Formularios"));
        return main;
    }

    @Test
    public void drawerListsTheTechniciansStartedOrders() {
        MainActivity main = open(new Intent(glob, MainActivity.class));
        ListView orders = main.findViewById(R.id.nav_list_view);
        // The drawer fills asynchronously. Three rows are expected: two started PET orders, then
        // one pending INC order.
        Await.until(() -> orders.getAdapter().getCount() == 3);
        assertEquals("PET-300101 (Iniciada)", row(orders, 0));
        assertEquals("PET-300102 (Iniciada)", row(orders, 1));
        assertEquals("INC000300104 (Pendiente)", row(orders, 2));
        assertEquals("Carlos Muñoz Vera", ((TextView) main.findViewById(R.id.txt_nombre_tecnico)).getText().toString());
    }

    @Test
    public void orderHandedOverByLivIsTheOnlyRow() {
        String order = "{\"idActivity\":\"88102\",\"petitionNumber\":\"PET-300102\",\"phoneNumber\":\"225550102\",\"status\":\"pending\"}";
        MainActivity main = open(new Intent(glob, MainActivity.class).putExtra("orderSelectedMeu", order));
        ListView orders = main.findViewById(R.id.nav_list_view);
        // There is no wait before counting: with the extra, the drawer holds exactly this one
        // order as soon as the activity is open.
        assertEquals(1, orders.getAdapter().getCount());
        assertEquals("PET-300102 (Iniciada)", row(orders, 0));
        Await.until(() -> "PET-300102".equals(ShadowToast.getTextOfLatestToast()));
        // Once the toast shows, glob carries the idActivity taken from the extra's JSON.
        assertEquals("88102", glob.getIdActivity());
    }

    @Test
    public void selectedOrderGainsItsActivityButtonsAndCertifications() {
        MainActivity main = openWithOrderLoaded();
        // Without extras, row 0 of the drawer (PET-300101) is the order selected and announced by
        // toast.
        assertEquals("PET-300101", ShadowToast.getTextOfLatestToast());
        // The expected titles are listed in view-tree order across all pages.
        assertEquals(Arrays.asList("Soporte", "TOA", "Ruta", "Plantas Externas", "Localizar Averia", "Vista Topologica",
                "Modulo LIV", "Caja Terminal Óptica", "Diagnóstico Express", "Central Virtual", "Servicio Televisión",
                "Caja Terminal", "WifiDesign", "Planta Interna", "Certificar", "Formularios"), titles(main));
        tap(main, "Certificar");
        AlertDialog certify = ShadowAlertDialog.getLatestAlertDialog();
        List<String> services = new ArrayList<>();
        for (int i = 0; i < certify.getListView().getAdapter().getCount(); i++) {
            services.add(certify.getListView().getAdapter().getItem(i).toString());
        }
        // Each item of the Certificar dialog is read through the adapter's getItem(i).toString(),
        // in list order.
        assertEquals(Arrays.asList("VOZ", "TOIP (Opcional)", "Banda Ancha", "HSI", "DTH", "IPTV"), services);
    }

    @Test
    public void orderWithoutResourcesShowsTheServersError() {
        // This JSON has no status field. The wait below expects the "no tiene recursos" error for
        // this order.
        String order = "{\"idActivity\":\"88199\",\"petitionNumber\":\"PET-300199\",\"phoneNumber\":\"225550199\"}";
        open(new Intent(glob, MainActivity.class).putExtra("orderSelectedMeu", order));
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no tiene recursos"));
        // The error dialog's title is checked only after its message has matched.
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void everyMenuButtonOpensItsScreen() {
        MainActivity main = openWithOrderLoaded();
        // Each pair holds a button title and the expected class name relative to the app package;
        // both "Modulo LIV" and "Central Virtual" open LivActivity.
        String[][] screens = {{"TOA", "ui.activities.ToaActivity"}, {"Plantas Externas", "ui.activities.PlantasExternasActivity"},
                {"Localizar Averia", "ui.activities.LocalizarAveriasActivity"}, {"Vista Topologica", "ui.activities.VistaTopologica"},
                {"Modulo LIV", "ui.liv.LivActivity"}, {"Central Virtual", "ui.liv.LivActivity"},
                {"Servicio Televisión", "ui.activities.ServicioTelevisionActivity"}, {"Caja Terminal", "ui.activities.CajaTerminalActivity"},
                {"WifiDesign", "wifidesign.WifiDesignActivity"}, {"Planta Interna", "ui.activities.ChangePortActivity"}};
        for (String[] screen : screens) {
            tap(main, screen[0]);
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the intent its own tap started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screen[0], "com.draritra.toolboxchile." + screen[1], started.getComponent().getClassName());
        }
        // The server turned "Ruta" off for this technician at the app's start: it opens nothing.
        tap(main, "Ruta");
        // The loop above consumed every started intent, so null here means the Ruta tap itself
        // started nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Soporte opens its dialog of support tools; the order's access is not "FO", so the optical box is refused.
        tap(main, "Soporte");
        // Checked through the Soporte dialog's llSoporteCapsulas view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.llSoporteCapsulas) != null);
        tap(main, "Caja Terminal Óptica");
        assertEquals("Petición incompatible para esta funcionalidad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(main, "Diagnóstico Express");
        // Diagnóstico Express opens a list dialog with three choices.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        tap(main, "Formularios");
        // This wait reads every text on screen through StartApp.texts, not just the latest dialog.
        Await.until(() -> StartApp.texts(main).contains("¿Que acción desea realizar?"));
    }

    @Test
    public void darkModeAndExit() {
        MainActivity main = openWithOrderLoaded();
        ((View) main.findViewById(R.id.switch_dark_mode)).performClick();
        assertTrue(glob.isDarkTheme());
        // A second MainActivity opened afterwards shows its switch already checked, read from the
        // stored flag.
        MainActivity dark = openWithOrderLoaded();
        assertTrue(((androidx.appcompat.widget.SwitchCompat) dark.findViewById(R.id.switch_dark_mode)).isChecked());

        // A started LIV row is inserted through the content provider before exiting.
        ContentValues liv = new ContentValues();
        liv.put("id_liv", "7001");
        liv.put("status", "Started");
        dark.getContentResolver().insert(Contract.Liv.CONTENT_URI, liv);
        dark.findViewById(R.id.nav_exit_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Exit first asks for confirmation; nothing finishes until the positive button is pressed.
        assertEquals("¿Desea salir de Toolbox?", shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dark.isFinishing());
        // Confirming exit both finishes the activity and leaves the Liv table with no rows.
        assertEquals(0, dark.getContentResolver().query(Contract.Liv.CONTENT_URI, null, null, null, null).getCount());
    }
}
