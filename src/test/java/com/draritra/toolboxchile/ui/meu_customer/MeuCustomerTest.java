/*
 * End-to-end Robolectric tests of the MEU customer visit run from LivActivity. A technician starts
 * a route to an order, and tracking reports the device's position until it is inside the
 * customer's fence or the visit ends. Chat, token, route map and order-form steps follow. Each
 * test sets an IMEI and opens LivActivity through start, then drives the menu with startRoute and
 * awaitTrip. The tracking and push services are created by hand with Robolectric controllers.
 * Their controllers are stored in fields so stopServices can tear down whatever a test started.
 * device() gives every test high-accuracy location mode, a position about 2 km from the customer
 * and empty LIV tables.
 */
package com.draritra.toolboxchile.ui.meu_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.meu_customer.GPSTracker;
import com.draritra.toolboxchile.meu_customer.gps.SendCoordsService;
import com.draritra.lib.Stomp;
import com.draritra.lib.client.StompClient;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.meu_customer.tasks.GetOrderByIdTask;
import com.draritra.toolboxchile.meu_customer.tasks.UpdateOrderContactInfoTast;
import com.draritra.toolboxchile.service.MQPullService;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatActivity;
import com.draritra.toolboxchile.ui.meu_customer.meu_map.MeuMapFragment;
import com.draritra.toolboxchile.ui.meu_customer.meu_map.MeuMapViewModelTest;
import com.draritra.toolboxchile.ui.meu_customer.token.MeuTokenFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The customer visit (MEU) from the app's start, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class MeuCustomerTest {
    /** Juan (user 1001): orders 5001 (LIV) and 5002 (TBX); customer of 5001 at -33.4489,-70.6693. */
    static final String JUAN = "356938035643809";
    /**
     * The application returned by StartApp.device; glob is the same object seen as Globales.
     */
    private Application app;
    private Globales glob;
    /**
     * Null until start runs, and reassigned by each start call, so only the latest screen is torn
     * down.
     */
    private ActivityController<LivActivity> controller;
    private LivActivity liv;
    /**
     * Set only by tracking(); destroyed after the test.
     */
    private ServiceController<SendCoordsService> coords;
    /**
     * Set only by pushes(); its teardown also disconnects the STOMP client.
     */
    private ServiceController<MQPullService> mq;

    @Before
    public void device() {
        app = StartApp.device();
        glob = (Globales) app;
        // The location mode is written to the secure settings before any screen reads it.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        at(-33.4569, -70.6483); // about 2 km from the customer
        // A fresh install: no LIV steps stored by an earlier test (the provider outlives it).
        app.getContentResolver().delete(Contract.Liv.CONTENT_URI, null, null);
        app.getContentResolver().delete(Contract.LivDetail.CONTENT_URI, null, null);
    }

    /** The services stop with the test (the push channel too: its subscription would take the next test's pushes). */
    @After
    public void stopServices() {
        try {
            // Lifecycle steps are applied in the order pause, stop, destroy.
            if (controller != null) controller.pause().stop().destroy();
        } catch (RuntimeException finishedAlready) {
            // The test's own flow finished the screen.
        }
        if (coords != null) coords.destroy();
        if (mq != null) {
            mq.destroy();
            // After the service is destroyed, the STOMP client held by the instance for this IMEI
            // is disconnected separately.
            MQRequestMovistar.getInstanceSA(glob.getIMEI()).getStompClientSA().disconnect();
        }
    }

    /** The device's GPS fix. */
    private void at(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A 5 m accuracy and the current time make the position read as precise and fresh.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        // The position is set as the last known location and also delivered as a live update. Code
        // that asks once and code that listens both see it.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(lm).simulateLocation(fix);
    }

    /** LivActivity as Splash opens it (no extras: the MEU menu), once the configuration is loaded. */
    private void start(String imei) {
        glob.setIMEI(imei);
        // setup() drives create, start and resume on an Intent without extras.
        controller = Robolectric.buildActivity(LivActivity.class, new Intent(app, LivActivity.class)).setup();
        liv = controller.get();
        // Ready once the MEU main fragment is in fragment_place and the progress dialog has
        // closed.
        Await.until(() -> shown() instanceof MeuMainFragment && !liv.getProgressDialog().isShowing());
    }

    private Fragment shown() {
        return liv.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    private View view(int id) {
        // requireView throws if the fragment has no view yet, which is why the waits check
        // getView() != null before calling this.
        return shown().requireView().findViewById(id);
    }

    private boolean dialogSays(String text) {
        // Drains the main looper first so a dialog posted by the last action is on screen. It then
        // matches by substring against every text StartApp.texts returns.
        shadowOf(Looper.getMainLooper()).idle();
        for (String shown : StartApp.texts(liv)) {
            if (shown.contains(text)) return true;
        }
        return false;
    }

    /** "Comenzar", then the order the picker offers (the started one, else the first pending). */
    private void startRoute() {
        view(R.id.llMeuRecorrido).performClick();
        // Waits for the picker: the latest dialog is showing and contains llStartedOrder.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.llStartedOrder) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        // The started-order section is visible only when there is one to offer; otherwise the
        // first pending row is picked.
        if (picker.findViewById(R.id.llStartedOrder).getVisibility() == View.VISIBLE) {
            picker.findViewById(R.id.item_started_order).performClick();
        } else {
            RecyclerView orders = picker.findViewById(R.id.listOrdenesPendientes).findViewById(R.id.recyclerOrden);
            // The row is created with view type 0 and bound at position 0 through the adapter.
            // Clicking its itemView then runs the row's click handler.
            RecyclerView.ViewHolder row = orders.getAdapter().createViewHolder(orders, 0);
            orders.getAdapter().bindViewHolder(row, 0);
            row.itemView.performClick();
        }
    }

    /** The visit menu of a started trip: route, chat and token offered, tracking services started. */
    private void awaitTrip() {
        // The trip counts as started when glob marks the customer visit active and the menu's
        // route entry is visible.
        Await.until(() -> glob.getMeuCustomerActive() && shown() instanceof MeuMainFragment && shown().getView() != null
                && view(R.id.llMeuRuta).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startsTheRouteToTheChosenOrder() {
        start(JUAN);
        // Before a trip, only "Comenzar" is offered and the route entry stays hidden.
        assertEquals(View.VISIBLE, view(R.id.llMeuRecorrido).getVisibility());
        assertEquals(View.GONE, view(R.id.llMeuRuta).getVisibility());
        startRoute();
        awaitTrip();
        // The picker chose order 5001, and glob keeps both its id and its petition number.
        assertEquals("5001", glob.getMeuCustomerOrderId());
        assertEquals("PET-200301", glob.getMeuCustomerNumPet());
        assertEquals(View.GONE, view(R.id.llMeuRecorrido).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llMeuChat).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llMeuToken).getVisibility());
        List<String> started = new ArrayList<>();
        // getNextStartedService removes one intent per call. The loop drains them all, collecting
        // their class names.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(SendCoordsService.class.getName()));
        assertTrue(started.contains(GPSTracker.class.getName()));
    }

    @Test
    public void aCancelledOrderIsRefused() {
        start("490154203237518"); // María (user 1002): her only order was cancelled by the customer
        startRoute();
        Await.until(() -> dialogSays("fue cancelada por el cliente"));
        assertFalse(glob.getMeuCustomerActive());
        // After the refusal, "Comenzar" remains offered.
        assertEquals(View.VISIBLE, view(R.id.llMeuRecorrido).getVisibility());
    }

    /** The tracking services as the system runs them once the app has started them: GPS fixes to reports. */
    private void tracking() {
        // SendCoordsService is kept for teardown, while GPSTracker is only created. startCommand
        // with flags 0 and startId 1 begins the reporting.
        coords = Robolectric.buildService(SendCoordsService.class).create();
        Robolectric.buildService(GPSTracker.class).create();
        coords.startCommand(0, 1);
    }

    @Test
    public void trackingEndsInsideTheCustomersFenceAndTheWorkFlowFollows() {
        start(JUAN);
        startRoute();
        awaitTrip();
        tracking();
        // The first report, based on the position set in device(), marks the device as outside the
        // fence.
        Await.until(() -> "NO".equals(glob.getMeuCustomerInCerco())); // first report, 2 km away
        // Advances the main-looper clock 6 seconds, running the tasks due in that time, before the
        // position moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        at(-33.4489, -70.6693); // at the customer's door
        // 10 more seconds of looper time let the next periodic report run with the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the next report
        // Reaching the fence sets InCerco to "SI" and ends the active visit.
        Await.until(() -> "SI".equals(glob.getMeuCustomerInCerco()) && !glob.getMeuCustomerActive());
        Await.until(() -> shown() instanceof MeuMainFragment && shown().getView() != null
                && view(R.id.llMeuRecorrido).getVisibility() == View.VISIBLE); // the menu restarted
        // The customer's latitude stored on glob is cleared once the trip ends.
        assertEquals(null, glob.getMeuCustomerLatCli());

        startRoute(); // the started order again: the trip is over, its work flow starts
        Await.until(() -> shown() instanceof InstructionsFragment && shown().getView() != null);
        // The first instruction begins with the order's petition number.
        assertTrue(((TextView) view(R.id.tvInstruccion)).getText().toString().startsWith("Orden PET-200301: "));
    }

    @Test
    public void continuarResumesTheTripAfterItsWindowEndedInTheBackground() {
        String carlos = "352099001761481"; // user 1003: order 5102 is started, its visit window is over at once
        start(carlos);
        startRoute();
        awaitTrip();
        assertEquals("5102", glob.getMeuCustomerOrderId());
        // The screen is destroyed while glob still marks the visit active. The services created
        // next run with no activity alive.
        controller.pause().stop().destroy(); // the app is closed, tracking goes on
        tracking();
        Await.until(() -> !glob.getMeuCustomerActive()); // expired: tracking ended, visit data cleared
        // "NO" because the device's position stayed about 2 km from the customer.
        assertEquals("NO", glob.getMeuCustomerInCerco());

        start(carlos); // reopened: the stored step is offered
        // The recorrido label reads "Continuar" when a stored step exists.
        assertEquals("Continuar", ((TextView) view(R.id.tvMeuRecorrido)).getText().toString());
        view(R.id.llMeuRecorrido).performClick();
        awaitTrip();
    }

    /** MQPullService as the system runs it once LivActivity has started it: the device's pushes. */
    private void pushes() {
        Intent service = null;
        // Drains every started-service intent and keeps the last MQPullService one. The service is
        // then built with the same intent LivActivity started it with.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(MQPullService.class.getName())) service = i;
        }
        assertNotNull(service);
        // Kept in mq so that stopServices destroys the service and disconnects its client.
        mq = Robolectric.buildService(MQPullService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void chatWithTheCustomer() {
        start(JUAN);
        startRoute();
        awaitTrip();
        pushes();
        // The push channel sets the chat routing key to "ruta-5001" and shows the chat
        // notification dot.
        Await.until(() -> "ruta-5001".equals(glob.getChatRoutingKey()) && view(R.id.ivChatNot).getVisibility() == View.VISIBLE);

        view(R.id.llMeuChat).performClick();
        // Tapping chat starts ChatActivity with the routeKey extra and hides the dot.
        Intent chat = shadowOf(liv).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ruta-5001", chat.getStringExtra("routeKey"));
        assertEquals(View.INVISIBLE, view(R.id.ivChatNot).getVisibility());

        // Back on the menu (ChatActivity's own screen: ChatActivityTest), the customer writes.
        List<ChatMessage> atCustomer = new CopyOnWriteArrayList<>();
        Gson gson = new Gson();
        // A second STOMP client acts as the customer on the chat endpoint and subscribes to the
        // route's topic.
        StompClient customer = Stomp.over(WebSocket.class, "wss://chat-qa.example:8181/appws");
        customer.connect(null, true);
        customer.topic("/topic/ruta-5001").subscribe(m -> atCustomer.add(gson.fromJson(m.getPayload(), ChatMessage.class)));
        Await.until(customer::isConnected); // its SUBSCRIBE is out before the menu connects and sends its JOIN once
        // Pausing and resuming the menu makes it connect to the chat again, which sends the JOIN
        // that the wait below looks for.
        controller.pause().resume();
        Await.until(() -> atCustomer.stream().anyMatch(m -> m.getType() == ChatMessage.MessageType.JOIN && "Juan Pérez Soto".equals(m.getSender())));
        // The nanoTime suffix makes the text unique, so an older message on the same topic cannot
        // satisfy the wait.
        String text = "Estoy en casa " + System.nanoTime();
        customer.send("/app/chat.sendMessage", gson.toJson(new ChatMessage(ChatMessage.MessageType.CHAT, text, "web",
                "Ana Morales Díaz", "ruta-5001", System.currentTimeMillis()))).subscribe();
        // The menu passes a customer's CHAT message on as a toast prefixed "Cliente dice: ".
        Await.until(() -> ("Cliente dice: " + text).equals(ShadowToast.getTextOfLatestToast()));
        customer.disconnect();
    }

    @Test
    public void showsTheCustomersToken() {
        start(JUAN);
        startRoute();
        awaitTrip();
        pushes();
        // The push queue keeps the tokens of earlier visits that no device took; this visit's comes last.
        String token = issuedToken("5001");
        // The token must be exactly six digits; the token itself is the failure message.
        assertTrue(token, token.matches("\\d{6}"));
        // Both the notification dot and the menu's token text must show this visit's token.
        // Earlier tokens arriving first do not end the wait.
        Await.until(() -> view(R.id.ivTokeNot).getVisibility() == View.VISIBLE
                && token.equals(((TextView) view(R.id.tvMeuToken)).getText().toString()));

        view(R.id.llMeuToken).performClick();
        Await.until(() -> shown() instanceof MeuTokenFragment && shown().getView() != null);
        assertEquals(token, ((TextView) view(R.id.tvToken)).getText().toString());
    }

    /** The token the stand-in issued for the order's visit. */
    private static String issuedToken(String orderId) {
        try {
            // Reads the JSON array from a path relative to the working directory. It returns the
            // token of the first entry whose orderId matches.
            for (JsonElement order : JsonParser.parseString(Files.readString(Path.of("stubs/run/data/meu_orders.json"))).getAsJsonArray()) {
                if (orderId.equals(order.getAsJsonObject().get("orderId").getAsString())) return order.getAsJsonObject().get("token").getAsString();
            }
        } catch (IOException e) {
            // A read failure becomes an AssertionError so the helper needs no throws clause.
            throw new AssertionError(e);
        }
        // Reached only when no entry has the requested orderId.
        throw new AssertionError("no order " + orderId);
    }

    /** The route map from the menu, its directions listed once the device's map is ready. */
    private List<String> routeMap() throws Exception {
        // Makes AsyncTasks run inline on the calling thread, so work the map fragment starts
        // completes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GoogleMap map = MeuMapViewModelTest.deviceMap();
        view(R.id.llMeuRuta).performClick();
        Await.until(() -> shown() instanceof MeuMapFragment && shown().getView() != null);
        ((MeuMapFragment) shown()).onMapReady(map);
        RecyclerView list = (RecyclerView) view(R.id.rvInstructions);
        Await.until(() -> list.getAdapter() != null);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is built with view type 0 and bound at position i, and the text is read
            // from tvInstruccion.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.tvInstruccion)).getText().toString());
        }
        return texts;
    }

    @Test
    public void routeMapListsTheDirectionsAndArrives() throws Exception {
        start(JUAN);
        startRoute();
        awaitTrip();
        // Two directions are expected; the second joins its instruction and the arrival note with
        // a blank line.
        assertEquals(List.of("Dirígete al norte", "Gira a la izquierda hacia el oeste\n\nEl destino está al final del tramo"), routeMap());

        view(R.id.btnMeuMapContinuar).performClick(); // at the customer's: the flow moves on
        Await.until(() -> shown() instanceof InstructionsFragment && shown().getView() != null);
        assertEquals("Confirme la llegada al domicilio del cliente", ((TextView) view(R.id.tvInstruccion)).getText().toString());
    }

    @Test
    public void theOrderFormUpdatesTheContactData() throws Exception {
        start(JUAN);
        startRoute();
        awaitTrip();
        routeMap();
        view(R.id.btnMeuMapContinuar).performClick();
        Await.until(() -> shown() instanceof InstructionsFragment && shown().getView() != null);
        view(R.id.btnNext).performClick(); // arrival confirmed: the order form step
        Intent form = StartApp.nextStarted(30);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("5001", form.getStringExtra("idOrder"));

        // Builds a number between +56221000000 and +56229999998. It changes each run, so the check
        // below cannot pass on an earlier run's value.
        String phone = "+5622" + (1000000 + (int) (Math.random() * 8999999));
        FormActivity screen = Robolectric.buildActivity(FormActivity.class, form).setup().get();
        List<EditText> fields = new ArrayList<>();
        // Collects every EditText in view-tree order; the first one receives the phone.
        collect(screen.getWindow().getDecorView(), fields);
        fields.get(0).setText(phone);
        screen.findViewById(R.id.sendFloatButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The form's result is fed back to LivActivity by hand, as the system would deliver it.
        shadowOf(liv).receiveResult(form, Activity.RESULT_OK, null);
        Await.until(() -> shown() instanceof EndFragment && shown().getView() != null);
        assertEquals("Llegada registrada. Presione OK para iniciar el trabajo", ((TextView) view(R.id.tvEnd)).getText().toString());

        Object[] customer = new Object[2]; // the stand-in kept the new phone
        // The callback stores data before code, so once code is non-null the data is already there
        // for the assertion.
        new GetOrderByIdTask(liv, (code, data, message) -> {
            customer[1] = data;
            customer[0] = code;
        }).execute("1001", "5001", false);
        Await.until(() -> customer[0] != null);
        // The first element of the returned list is the phone the form just saved.
        assertEquals(phone, ((List<?>) customer[1]).get(0));
        Object[] restored = new Object[1]; // the customer's own number back, for the other tests
        // Writes the original phone and mail back, so the order's contact data is the same for the
        // other tests.
        new UpdateOrderContactInfoTast(liv, (code, data, message) -> restored[0] = code)
                .execute("1001", "5001", "+56221234567", "cliente.uno@correo.example", false);
        Await.until(() -> restored[0] != null);
    }

    private static void collect(View view, List<EditText> fields) {
        // Depth-first collection of every EditText, in view-tree order.
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }
}
