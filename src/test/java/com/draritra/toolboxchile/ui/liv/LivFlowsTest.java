/*
 * Robolectric tests drive the LIV guided flows end to end by clicking real views and then waiting
 * for the fragment, dialog or started activity that follows. The static helpers first build a
 * technician's phone with an IMEI and a last-known GPS fix, with the Liv and LivDetail tables
 * emptied. They then open LivActivity, either through the main menu or directly, and walk its
 * steps. next waits for a new fragment in R.id.fragment_place, answer checks a radio and presses
 * Next, reply answers requests started for a result, and alert and pick handle AlertDialogs. Tests
 * run in name order, and StartApp.close ends each one's screens.
 */
package com.draritra.toolboxchile.ui.liv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;

import android.app.Dialog;
import android.provider.Settings;
import androidx.recyclerview.widget.RecyclerView;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.main.MainActivityTest;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.ui.meu_customer.meu_map.MeuMapFragment;
import org.robolectric.shadows.ShadowDialog;
import android.database.Cursor;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.activities.CapsulasActivity;
import com.draritra.toolboxchile.ui.activities.ManualesActivity;
import com.draritra.toolboxchile.ui.cambio_pelo.CambioPeloFragment;
import com.draritra.toolboxchile.ui.certificacion_ba.BandaAnchaFragment;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The guided flows against the stand-in's flows (liv_flows.json). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LivFlowsTest {
    /** Carlos Muñoz Vera's device (technicians.json). */
    static final String IMEI = "352099001761481";

    /** LIV as the main menu's "Modulo LIV" opens it for the selected order (PET-300101), with a GPS fix. */
    static LivActivity openLiv(String imei) {
        // The intent that MainActivity started is read from its shadow and then opened for real,
        // because Robolectric does not launch started activities on its own.
        Globales app = (Globales) device(imei);
        MainActivity main = MainActivityTest.openMenu(app, imei);
        MainActivityTest.tap(main, "Modulo LIV");
        return open(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The cast throws ClassCastException if the intent opens any activity other than LivActivity.
     */
    static LivActivity open(Intent intent) {
        return (LivActivity) StartApp.open(intent);
    }

    /** The screens of a test leave the foreground (their GPS check timers stop). */
    @After
    public void close() {
        // Runs after every test, so the next test's device() starts with none of the previous
        // test's screens still in the foreground.
        StartApp.close();
    }

    /** The technician's phone of the IMEI, with a GPS fix at the customers' block. */
    static Application device(String imei) {
        // The cast on the next line requires StartApp.device to return the app's Globales
        // application.
        Application app = StartApp.device();
        ((Globales) app).setIMEI(imei);
        // The shadowed LocationManager returns this fix from getLastKnownLocation for
        // GPS_PROVIDER; the fix is stamped with the current time so it is not older than the test
        // run.
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.4263);
        fix.setLongitude(-70.6190);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Clears the latest alert recorded by Robolectric, so an alert(null) wait cannot be
        // satisfied by a dialog left showing by an earlier test.
        ShadowAlertDialog.reset();
        // A fresh install: no LIV records left by an earlier test (the provider's database outlives it).
        app.getContentResolver().delete(Contract.Liv.CONTENT_URI, null, null);
        // Both tables are cleared, and a null selection deletes every row.
        app.getContentResolver().delete(Contract.LivDetail.CONTENT_URI, null, null);
        return app;
    }

    /**
     * The fragment currently in the activity's container; this is null before the first
     * transaction commits.
     */
    static Fragment screen(LivActivity liv) {
        return liv.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /** Waits for the next screen other than the given one, of the type. */
    static <T extends Fragment> T next(LivActivity liv, Fragment old, Class<T> type) {
        // All three conditions are needed: a different instance, the wanted type, and a created
        // view, so callers can read views at once; with old null, any fragment of the type that is
        // present qualifies.
        try {
            Await.until(() -> screen(liv) != old && type.isInstance(screen(liv)) && screen(liv).getView() != null);
        } catch (AssertionError e) {
            // On timeout the AssertionError is replaced by one listing the current screen's texts
            // and any showing dialog's texts, to show where the flow stopped.
            Dialog shown = ShadowDialog.getLatestDialog();
            throw new AssertionError("waiting for " + type.getSimpleName() + ", screen " + screen(liv) + " "
                    + (screen(liv) != null && screen(liv).getView() != null ? texts(screen(liv).getView()) : "")
                    + (shown != null && shown.isShowing() ? ", dialog: " + texts(shown.getWindow().getDecorView()) : ""));
        }
        // The type was checked by the wait, so this cast succeeds unless the screen changes in
        // between.
        return type.cast(screen(liv));
    }

    /** Waits for a new alert (not the given one) and returns it. */
    static AlertDialog alert(AlertDialog old) {
        // getLatestAlertDialog keeps returning a dialog after it is dismissed, so the wait also
        // excludes the alert already handled (old) and requires isShowing.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != old
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a null message into "null", so assertEquals fails with readable text
     * instead of throwing NullPointerException.
     */
    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Picks the item of the shown list dialog whose text is name. */
    static void pick(AlertDialog dialog, String name) {
        // Items are compared through String.valueOf, so an item's toString must equal name
        // exactly; the first match wins, and clickOnItem runs the dialog's item listener.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).equals(name)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    /** Starts the flow from LivFragment's "Enviar": the flows of the TOA activity, then the one named. */
    static InstructionsFragment start(LivActivity liv, String flow) {
        // old is null because no screen exists yet; btnSend opens the list of flows, and picking
        // one must replace home with an InstructionsFragment.
        LivFragment home = next(liv, null, LivFragment.class);
        home.getView().findViewById(R.id.btnSend).performClick();
        pick(alert(null), flow);
        return next(liv, home, InstructionsFragment.class);
    }

    /**
     * Throws ClassCastException if id is not a TextView, and NullPointerException if the screen
     * has no such view.
     */
    static String text(Fragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** Checks the radio answer shown as display, then "Next"; waits for the following screen. */
    static <T extends Fragment> T answer(LivActivity liv, Fragment step, String display, Class<T> type) {
        // A null display skips the radio group for steps answered by a photo, a typed value or
        // nothing, leaving any checked radio as it is.
        if (display != null) check(step, display);
        step.getView().findViewById(R.id.btnNext).performClick();
        return next(liv, step, type);
    }

    /** The first view under root with the tag, or of the type when tag is null. */
    static <T extends View> T find(View root, Object tag, Class<T> type) {
        // The search is depth-first and checks the root before its children, so the outermost
        // matching view is returned; the tag is compared with equals.
        if (type.isInstance(root) && (tag == null || tag.equals(root.getTag()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), tag, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts shown under root. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // EditTexts and Buttons are TextViews, so typed values and button labels are included; '|'
        // keeps neighbouring texts apart, so a label "A" followed by a button "OK" gives "A|OK|".
        if (root instanceof TextView) out.append(((TextView) root).getText()).append('|');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out.toString();
    }

    /** The next activity started of the type (earlier ones are skipped), waiting up to 30 s. */
    static Intent started(Class<?> type) {
        // Each intent of another type is consumed and dropped, so later calls do not see it;
        // StartApp.nextStarted(30) returning null ends the loop with the failure below.
        for (Intent next; (next = StartApp.nextStarted(30)) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Waits for the activity the screen starts for a result, answers it with OK and data; returns its intent. */
    static Intent reply(LivActivity liv, Intent data) {
        // The peek only waits and does not consume; getNext consumes the request so the next reply
        // waits for a new one.
        Await.until(() -> shadowOf(liv).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(liv).getNextStartedActivityForResult().intent;
        // receiveResult delivers RESULT_OK with data, which may be null, to the activity's
        // onActivityResult; idling the main looper then runs the work that result posted.
        shadowOf(liv).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    /** Pablo Rivas Lagos's device (technicians.json, MEU user 1005: order PET-500301, line 226001001). */
    static final String MEU_IMEI = "359881030314356";

    /**
     * LIV as Splash opens it (the customer visit): the route started on the technician's order, the
     * arrival confirmed on the route map, and at the trip's end the work flow's choice picked.
     */
    static InstructionsFragment meuWork(LivActivity[] opened, String work) {
        // The activity is stored in opened[0] because the method returns only the step, and
        // callers still need the activity for menus and replies.
        LivActivity liv = opened[0] = splashLiv();
        MeuMainFragment menu = (MeuMainFragment) screen(liv);
        // The route option opens the dialog of the technician's orders that is waited for below.
        menu.getView().findViewById(R.id.llMeuRecorrido).performClick();
        // The technician's orders: the one on its way, or the first pending one.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.item_started_order) != null);
        // The dialog always has item_started_order, but it is only shown when an order is already
        // on its way.
        Dialog orders = ShadowDialog.getLatestDialog();
        View started = orders.findViewById(R.id.item_started_order);
        if (started.isShown()) {
            started.performClick();
        } else {
            // A RecyclerView in a dialog has no item views until it is measured and laid out, so
            // it is given an exact 1000x1000 size before the first item is clicked.
            RecyclerView list = find(orders.getWindow().getDecorView(), null, RecyclerView.class);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 1000);
            list.getChildAt(0).performClick();
        }
        // The trip screen is also a MeuMainFragment, but a new instance, which is what next
        // requires.
        MeuMainFragment trip = next(liv, menu, MeuMainFragment.class);
        trip.getView().findViewById(R.id.llMeuRuta).performClick();
        Fragment map = next(liv, trip, MeuMapFragment.class);
        map.getView().findViewById(R.id.btnMeuMapContinuar).performClick();
        // The visit's steps up to the trip's end: each answered, or the form it opened sent.
        Fragment current = next(liv, map, InstructionsFragment.class);
        // Each loop pass either answers a pending request with OK and no data (a form a step
        // opened) or presses Next, then waits for any new screen with a view, until the
        // EndFragment of the trip.
        while (!(current instanceof EndFragment)) {
            Fragment old = current;
            if (shadowOf(liv).peekNextStartedActivityForResult() != null) reply(liv, null);
            else current.getView().findViewById(R.id.btnNext).performClick();
            Await.until(() -> screen(liv) != old && screen(liv).getView() != null);
            current = screen(liv);
        }
        Fragment tripEnd = current;
        // OK on the trip's end leads to the step offering the kinds of work; answer then checks
        // the radio whose text is work.
        tripEnd.getView().findViewById(R.id.btnOk).performClick();
        InstructionsFragment choice = next(liv, tripEnd, InstructionsFragment.class);
        return answer(liv, choice, work, InstructionsFragment.class);
    }

    /** LIV as Splash opens it on the MEU technician's phone: configuration loaded, the visit's menu shown. */
    static LivActivity splashLiv() {
        Application app = device(MEU_IMEI);
        // Sets LOCATION_MODE to high accuracy, so any read of this setting reports location as on.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The intent has no extras, unlike the test whose device belongs to no technician.
        LivActivity liv = open(new Intent().setClass(app, LivActivity.class));
        next(liv, null, MeuMainFragment.class);
        // The menu is only used once the progress dialog shown while the configuration loads has
        // closed; getProgressDialog must not return null here.
        Await.until(() -> !liv.getProgressDialog().isShowing());
        return liv;
    }

    /** Checks the radio answer shown as display on the step. */
    static void check(Fragment step, String display) {
        // Every child is cast to RadioButton; all radios with the text are checked, with no early
        // exit, and the RadioGroup keeps only the last one checked.
        RadioGroup group = step.getView().findViewById(R.id.radioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton radio = (RadioButton) group.getChildAt(i);
            if (radio.getText().toString().equals(display)) radio.setChecked(true);
        }
    }

    /** The latest shown dialog's texts. */
    static String dialogTexts() {
        // Any Dialog qualifies, AlertDialogs included; the wait fails if none is showing.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void plainLivStartsAChosenFlowAndResumesIt() {
        LivActivity liv = openLiv(IMEI);
        InstructionsFragment step = start(liv, "INSTALACION FIBRA");
        String first = text(step, R.id.tvInstruccion);
        // The instruction text carries the selected order's number, so the step's text was filled
        // in for PET-300101.
        assertEquals("Orden PET-300101: confirme que el cliente está en el domicilio", first);

        // Back to the start screen: the started flow, its log and "Continuar".
        liv.onBackPressed();
        LivFragment home = next(liv, step, LivFragment.class);
        assertEquals("Started", text(home, R.id.txtEstado));
        assertEquals("PET-300101", text(home, R.id.txtOrden));
        // The log list must hold at least two entries once the flow has started.
        assertTrue(((ListView) home.getView().findViewById(R.id.lvExp)).getAdapter().getCount() >= 2);
        View resume = home.getView().findViewById(R.id.btnContinuar);
        assertEquals(View.VISIBLE, resume.getVisibility());
        resume.performClick();
        // Nothing was answered, so resuming shows the same first instruction again.
        InstructionsFragment resumed = next(liv, home, InstructionsFragment.class);
        assertEquals(first, text(resumed, R.id.tvInstruccion));
    }

    @Test
    public void aDeviceOfNoTechnicianCannotStartAFlow() {
        // Its menu has no order to pick, so LIV gets the menu's extras for one.
        LivActivity liv = open(new Intent(device("000000000000000"), LivActivity.class).putExtra("apptNumber", "PET-300101")
                .putExtra("idActivity", "88101").putExtra("phoneNumber", "225550101").putExtra("fromMeu", false));
        // The flow list is still offered; the refusal only comes as a second alert after a flow is
        // picked, and alert(flows) skips the list dialog.
        LivFragment home = next(liv, null, LivFragment.class);
        home.getView().findViewById(R.id.btnSend).performClick();
        AlertDialog flows = alert(null);
        pick(flows, "INSTALACION FIBRA");
        assertEquals("El dispositivo 000000000000000 no está asociado a un técnico", message(alert(flows)));
    }

    @Test
    public void guidedStepsTakeAnswerPhotoTypedValueAndScannedMac() throws Exception {
        LivActivity liv = openLiv(IMEI);
        InstructionsFragment step = start(liv, "INSTALACION FIBRA");
        InstructionsFragment photo = answer(liv, step, "Cliente presente", InstructionsFragment.class);
        assertEquals("Tome una foto de la ONT instalada", text(photo, R.id.tvInstruccion));

        // The photo is mandatory: "Next" without it is refused on screen.
        photo.getView().findViewById(R.id.btnNext).performClick();
        // No camera request has been started yet, so this alert comes from the Next check on its
        // own.
        AlertDialog noPhoto = alert(null);
        assertEquals("Debe capturar una imagen para continuar", message(noPhoto));
        noPhoto.dismiss();
        // The camera writes its picture where the step asked.
        find(photo.getView(), liv.getString(R.string.tag_button_image_create), View.class).performClick();
        // The camera request is only peeked here; reply consumes it after the picture file exists.
        Await.until(() -> shadowOf(liv).peekNextStartedActivityForResult() != null);
        // EXTRA_OUTPUT names where the picture must go; its last path segment is the file name
        // under Toolbox/Liv/Files in external storage.
        Uri output = shadowOf(liv).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Toolbox/Liv/Files/" + output.getLastPathSegment()))) {
            // A 64x48 bitmap compressed as JPEG at quality 90 gives a small valid image file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera writes to the output file rather than returning data, so the reply carries
        // null data.
        reply(liv, null);
        // The photo step has no radio, so display is null.
        InstructionsFragment serial = answer(liv, photo, null, InstructionsFragment.class);

        // A typed value: the ONT's serial.
        find(serial.getView().findViewById(R.id.contentLayout), null, EditText.class).setText("ZTEG1234");
        InstructionsFragment mac = answer(liv, serial, null, InstructionsFragment.class);
        assertEquals("Ingrese o escanee la MAC de la ONT ZTEG1234", text(mac, R.id.tvInstruccion));

        // A MAC the stand-in refuses, then the one read by the QR scanner fills the field.
        TextInputLayout macField = find(mac.getView().findViewById(R.id.contentLayout), null, TextInputLayout.class);
        macField.getEditText().setText("zz");
        mac.getView().findViewById(R.id.btnNext).performClick();
        // noPhoto is the last alert seen, so this waits for a newer one.
        AlertDialog refused = alert(noPhoto);
        assertEquals("La MAC zz no es válida", message(refused));
        refused.dismiss();
        // The TextInputLayout's end icon starts the QR scanner for a result; the reply's
        // SCAN_RESULT extra is written into the field.
        macField.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        reply(liv, new Intent().putExtra("SCAN_RESULT", "a0b1c2d3e4f5"));
        assertEquals("a0b1c2d3e4f5", macField.getEditText().getText().toString());
        InstructionsFragment neighbours = answer(liv, mac, null, InstructionsFragment.class);
        // The neighbours step must list the neighbouring number 225550112.
        assertTrue(texts(neighbours.getView()).contains("225550112"));

        // The final validation shows what was sent; the end of the flow closes the record.
        InstructionsFragment validation = answer(liv, neighbours, null, InstructionsFragment.class);
        String shown = texts(validation.getView());
        // The MAC is shown uppercase and split into pairs with colons: a0b1c2d3e4f5 becomes
        // A0:B1:C2:D3:E4:F5.
        assertTrue(shown, shown.contains("ZTEG1234") && shown.contains("A0:B1:C2:D3:E4:F5"));
        EndFragment end = answer(liv, validation, null, EndFragment.class);
        assertEquals("Instalación de la orden PET-300101 finalizada (ONT ZTEG1234, MAC A0:B1:C2:D3:E4:F5)", text(end, R.id.tvEnd));
        // The end screen's OK goes back to LivFragment, which then reports the state End.
        end.getView().findViewById(R.id.btnOk).performClick();
        LivFragment home = next(liv, end, LivFragment.class);
        assertEquals("End", text(home, R.id.txtEstado));
        home.getView().findViewById(R.id.btnSend).performClick();
        // refused is the last alert seen, so this waits for the refusal to restart a finished
        // flow.
        assertEquals("El flujo Liv para esta petición ya ha sido finalizado con éxito.", message(alert(refused)));
    }

    @Test
    public void endOfFlowClosedHouseFlowsListAndAnotherFlow() {
        LivActivity liv = openLiv(IMEI);
        // Closed house: the end screen opens CasaCerrada; its OK closes the LIV record.
        InstructionsFragment step = start(liv, "INSTALACION FIBRA");
        // Answering "Cliente ausente" skips the remaining steps and goes straight to an
        // EndFragment.
        EndFragment closed = answer(liv, step, "Cliente ausente", EndFragment.class);
        assertEquals("Cliente ausente en la orden PET-300101: registre casa cerrada", text(closed, R.id.tvEnd));
        // The end screen starts CasaCerrada for a result with viewNum 1; the OK reply closes the
        // record and returns home.
        Intent house = reply(liv, null);
        assertEquals(CasaCerrada.class.getName(), house.getComponent().getClassName());
        assertEquals(1, house.getIntExtra("viewNum", 0));
        LivFragment home = next(liv, closed, LivFragment.class);
        assertEquals("End", text(home, R.id.txtEstado));

        // "Flujos disponibles" ends with the list of flows; the one picked starts.
        AlertDialog flows = ShadowAlertDialog.getLatestAlertDialog();
        home.getView().findViewById(R.id.btnSend).performClick();
        pick(flows = alert(flows), "DERIVACIONES");
        InstructionsFragment menu = next(liv, home, InstructionsFragment.class);
        // The "Flujos disponibles" answer ends on an EndFragment that also shows the list of flows
        // in a new alert.
        EndFragment list = answer(liv, menu, "Flujos disponibles", EndFragment.class);
        assertEquals("Seleccione el flujo siguiente", text(list, R.id.tvEnd));
        pick(flows = alert(flows), "MIGRACION COBRE A FIBRA");
        InstructionsFragment migration = next(liv, list, InstructionsFragment.class);
        assertEquals("Ejecute la migración de cobre a fibra de la orden PET-300101", text(migration, R.id.tvInstruccion));

        // "Otro flujo": the step names the flow to continue with (CONTINUAR_ACTIVIDAD_LIV).
        liv.onBackPressed();
        home = next(liv, migration, LivFragment.class);
        home.getView().findViewById(R.id.btnSend).performClick();
        pick(alert(flows), "DERIVACIONES");
        menu = next(liv, home, InstructionsFragment.class);
        // "Otro flujo" continues with the fibre installation flow, so its first instruction is
        // shown.
        InstructionsFragment install = answer(liv, menu, "Otro flujo", InstructionsFragment.class);
        assertEquals("Orden PET-300101: confirme que el cliente está en el domicilio", text(install, R.id.tvInstruccion));
    }

    @Test
    public void leaveLivForTheToolboxMainMenu() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment tools = meuWork(liv, "Herramientas y derivaciones");
        // "Volver a Toolbox": TOA takes the activity back (App.ResourceTOA) and the main menu opens.
        check(tools, "Volver a Toolbox");
        tools.getView().findViewById(R.id.btnNext).performClick();
        Intent main = started(MainActivity.class);
        // The order chosen in the visit is passed on to the main menu in the orderSelectedMeu
        // extra.
        assertTrue(main.getStringExtra("orderSelectedMeu").contains("PET-500301"));
    }

    @Test
    public void customerDataDialog() {
        LivActivity[] liv = new LivActivity[1];
        meuWork(liv, "Instalación de fibra");
        // The customer-data menu item shows a dialog with the customer's details.
        shadowOf(liv[0]).clickMenuItem(R.id.menu_info_client);
        // dialogTexts waits for a showing dialog by itself; this outer wait repeats until the
        // customer's name appears.
        Await.until(() -> dialogTexts().contains("Luis Herrera Campos"));
        assertTrue(dialogTexts().contains("13.456.789-0"));
    }

    @Test
    public void neighboursPowerFromTheSupportDialog() {
        LivActivity liv = splashLiv();
        shadowOf(liv).clickMenuItem(R.id.menu_support);
        // Clicking the menu item shows the support dialog at once, so the latest dialog is read
        // without waiting.
        Dialog support = ShadowDialog.getLatestDialog();
        support.findViewById(R.id.llSoporteWebPotencia).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // An empty number is refused; a number of no CTO gets the stand-in's message.
        input.findViewById(R.id.btn_consultar_web_potencia).performClick();
        AlertDialog empty = alert(null);
        assertEquals("Debe ingresar un número de teléfono", message(empty));
        empty.dismiss();
        ((EditText) input.findViewById(R.id.phone_input_web_potencia)).setText("211111111");
        input.findViewById(R.id.btn_consultar_web_potencia).performClick();
        AlertDialog unknown = alert(empty);
        assertEquals("El número 211111111 no tiene CTO asociada", message(unknown));
        unknown.dismiss();

        // The support menu is used again to get a new input dialog for the second number.
        shadowOf(liv).clickMenuItem(R.id.menu_support);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSoporteWebPotencia).performClick();
        input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.phone_input_web_potencia)).setText("912345678");
        input.findViewById(R.id.btn_consultar_web_potencia).performClick();
        // input is reassigned above, so a final copy is needed for use inside the lambda.
        Dialog asked = input;
        // The result is a new dialog, other than the input, that holds the ll_tab_view table.
        Await.until(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().findViewById(R.id.ll_tab_view) != null);
        String table = dialogTexts();
        assertTrue(table, table.contains("Tipo CTO: CTO 1x8") && table.contains("CTO-0102") && table.contains("-28.1 dBm"));
    }

    @Test
    public void supportShortcutsAndCancelTheFlow() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment step = meuWork(liv, "Instalación de fibra");
        shadowOf(liv[0]).clickMenuItem(R.id.menu_support);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSoporteManuales).performClick();
        // started skips any intents started before ManualesActivity.
        assertEquals(ManualesActivity.class.getName(), started(ManualesActivity.class).getComponent().getClassName());
        shadowOf(liv[0]).clickMenuItem(R.id.menu_support);
        ShadowDialog.getLatestDialog().findViewById(R.id.llSoporteCapsulas).performClick();
        started(CapsulasActivity.class);

        // Cancelling the flow, once confirmed, clears the LIV data and goes back to the visit's start.
        shadowOf(liv[0]).clickMenuItem(R.id.menu_cancel_flow);
        AlertDialog confirm = alert(null);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(liv[0], step, MeuMainFragment.class);
        // After the cancel, the Liv table has no rows left.
        try (Cursor rows = liv[0].getContentResolver().query(Contract.Liv.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void handOffToHadaReturnsItsResultToTheNextStep() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment tools = meuWork(liv, "Herramientas y derivaciones");
        InstructionsFragment hada = answer(liv[0], tools, "Certificar HSI (HADA)", InstructionsFragment.class);
        // The HADA step starts CorreccionCertificacionActivity with TECH_TYPE HSI; the reply's
        // status extra appears in the next step, as in "Resultado de HADA: CERTIFICADO".
        Intent request = reply(liv[0], new Intent().putExtra("status", "CERTIFICADO"));
        assertEquals(CorreccionCertificacionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("HSI", request.getStringExtra("TECH_TYPE"));
        InstructionsFragment result = next(liv[0], hada, InstructionsFragment.class);
        assertEquals("Resultado de HADA: CERTIFICADO", text(result, R.id.tvInstruccion));
    }

    @Test
    public void migrateCopperToFibreThenTheFibreFlow() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment migration = meuWork(liv, "Migración de cobre a fibra");
        // "Migración realizada" before migrating is refused by the stand-in.
        check(migration, "Migración realizada");
        migration.getView().findViewById(R.id.btnNext).performClick();
        AlertDialog refused = alert(null);
        assertEquals("La orden PET-500301 aún no se migra a fibra", message(refused));
        refused.dismiss();
        // The first Button inside the step's content layout is the migration action.
        Button migrate = find(migration.getView().findViewById(R.id.contentLayout), null, Button.class);
        assertEquals("MIGRACIÓN Cu a FO y ACTIVACIÓN DE TRASLADO", migrate.getText().toString());
        migrate.performClick();
        // After the migration action the same answer is accepted, and the flow moves on to the
        // fibre flow's step.
        assertEquals("Migración de 226001001 a fibra realizada", message(alert(refused)));
        // The break (QUIEBRE) leads to the fibre flow.
        InstructionsFragment fibre = answer(liv[0], migration, "Migración realizada", InstructionsFragment.class);
        assertEquals("Flujo de fibra de la orden PET-500301: complete el formulario de quiebre", text(fibre, R.id.tvInstruccion));
    }

    @Test
    public void dynamicFormFromAStep() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment tools = meuWork(liv, "Herramientas y derivaciones");
        InstructionsFragment step = answer(liv[0], tools, "Formulario del paso", InstructionsFragment.class);
        // (The visit's order form opened too; the step's form is the one with its form id.)
        Intent form = stepForm();
        // The step's form carries form id 101 and the order in NUMPET.
        assertEquals("101", form.getStringExtra("formId"));
        assertEquals("PET-500301", form.getStringExtra("NUMPET"));
        // The step's own "ABRIR FORMULARIO" button opens it again.
        Button open = find(step.getView().findViewById(R.id.contentLayout), null, Button.class);
        assertEquals("ABRIR FORMULARIO", open.getText().toString());
        // The button opens the form again, with the same form id.
        open.performClick();
        assertEquals("101", stepForm().getStringExtra("formId"));
        // Next on the form step leads to a step that shows the form result "OK".
        InstructionsFragment result = answer(liv[0], step, null, InstructionsFragment.class);
        assertEquals("Resultado de FORM: OK", text(result, R.id.tvInstruccion));
    }

    /** The next FormActivity opened with a form id (the order forms have none). */
    static Intent stepForm() {
        // Order forms, which have no formId, are skipped until a form with one is started; started
        // fails if none comes within 30 seconds.
        Intent form = started(FormActivity.class);
        while (form.getStringExtra("formId") == null) form = started(FormActivity.class);
        return form;
    }

    @Test
    public void broadbandCertificationInsideTheFlow() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment tools = meuWork(liv, "Herramientas y derivaciones");
        BandaAnchaFragment broadband = answer(liv[0], tools, "Certificar banda ancha", BandaAnchaFragment.class);
        // Next is only pressed once the Wi-Fi status reads "Status: OK"; the result step then
        // shows "OK" for BA.
        Await.until(() -> text(broadband, R.id.txt_wifi_status).equals("Status: OK"));
        broadband.getView().findViewById(R.id.btnRedNext).performClick();
        InstructionsFragment result = next(liv[0], broadband, InstructionsFragment.class);
        assertEquals("Resultado de BA: OK", text(result, R.id.tvInstruccion));
    }

    @Test
    public void fibreChangeStepShowsTheCtoAndGoesOn() {
        LivActivity[] liv = new LivActivity[1];
        InstructionsFragment tools = meuWork(liv, "Herramientas y derivaciones");
        CambioPeloFragment fibre = answer(liv[0], tools, "Cambio de pelo", CambioPeloFragment.class);
        // The wait ends once the CTO code EC-0101 is shown; the assigned strand must be a positive
        // integer with no leading zero.
        Await.until(() -> text(fibre, R.id.txtCodigoCTO).equals("EC-0101"));
        assertTrue(text(fibre, R.id.txtPeloAsignado).matches("[1-9][0-9]*"));
        // Continuing leads to a step that shows the PELO result "OK".
        fibre.getView().findViewById(R.id.continuarButton).performClick();
        InstructionsFragment result = next(liv[0], fibre, InstructionsFragment.class);
        assertEquals("Resultado de PELO: OK", text(result, R.id.tvInstruccion));
    }
}
