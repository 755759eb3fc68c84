package com.draritra.toolboxchile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.draritra.toolboxchile.service.MQPullService;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (not a test; surefire's default names leave it out): opens the launcher
 * activity of the app's manifest as the device does, with the permissions granted, then follows
 * every screen the app opens by itself, printing each screen's activity and visible texts and
 * writing its picture to target/start/N-Activity.png. With -Dstart.rut=RUT the RUT is typed on
 * the registration screen; -Dstart.screens (default 3) and -Dstart.wait (seconds, default 8)
 * bound how far and how long it follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    /** The device as a technician's phone: permissions granted, GPS on, developer options off. */
    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Settings.Global.putString(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, "0");
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /** The next of the app's activities that the app starts, waiting up to seconds for it (null when none). */
    public static Intent nextStarted(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        Intent next;
        // System screens (the permission dialog) have no component of the app.
        while (((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null || next.getComponent() == null)
                && System.currentTimeMillis() < end) {
            // The screen's clock moves with the real one, so its animations play.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
        return next != null && next.getComponent() != null ? next : null;
    }

    private static MQPullService pushService;

    /**
     * MQPullService started as the app's screens start it, checking its connection every second, on
     * a device of its own so that its queue holds only this test's pushes.
     */
    public static MQPullService startPushService(Globales glob) {
        stopPushService();
        glob.setIMEI("P" + System.currentTimeMillis());
        glob.setTimeConectionMQ(1);
        pushService = Robolectric.buildService(MQPullService.class).create().startCommand(0, 1).get();
        return pushService;
    }

    /**
     * Stops the service; the notification connection is one per process (a device has one IMEI),
     * so the one left open is closed and the next test starts without it.
     */
    public static void stopPushService() {
        if (pushService != null) pushService.onDestroy();
        pushService = null;
        String imei = ((Globales) RuntimeEnvironment.getApplication()).getIMEI();
        MQRequestMovistar.getInstance(imei);
        MQRequestMovistar.getInstanceSA(imei).disconnect();
    }

    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /** Opens the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /** Closes the screens opened (as leaving the app does), so that nothing of theirs runs on in later tests. */
    public static void close() {
        for (ActivityController<? extends Activity> screen : OPENED) {
            try {
                // Finished screens show no more dialogs from timers that outlive them.
                screen.get().finish();
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already finished or destroyed.
            }
        }
        OPENED.clear();
    }

    /** The texts a person sees: shown text views (hints of empty fields) of the screen and its open dialogs. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) texts.add(shown.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws the screen, and its open dialogs over it, into a PNG. */
    public static File picture(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View window = dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
            if (window == null || window.getWidth() == 0) continue;
            canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // In the build directory (target/start/), found from the resources it names for Robolectric.
        Properties config = new Properties();
        try (InputStream in = StartApp.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File build = new File(config.getProperty("android_resource_apk")).getParentFile().getParentFile();
        File file = new File(build, "start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void idle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            // The screen's clock moves with the real one, so its animations play.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    private static void report(int number, Activity activity) throws Exception {
        File picture = picture(activity, number + "-" + activity.getClass().getSimpleName());
        System.out.println("[start] screen " + number + ": " + activity.getClass().getName());
        System.out.println("[start]   texts: " + texts(activity));
        System.out.println("[start]   picture: " + picture.getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        Application app = device();
        String rut = System.getProperty("start.rut", "");
        int screens = Integer.getInteger("start.screens", 3);
        double wait = Double.parseDouble(System.getProperty("start.wait", "8"));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int number = 1; intent != null && number <= screens; number++) {
            Activity activity = open(intent);
            if (activity.getClass().getSimpleName().equals("InputRUTActivity") && !rut.isEmpty()) {
                ((EditText) activity.findViewById(R.id.txt_input_rut_tecnico)).setText(rut);
                report(number, activity);
                activity.findViewById(R.id.btn_enviar_rut_tecnico).performClick();
            } else {
                idle(number == 1 ? 2 : wait);
                report(number, activity);
            }
            intent = nextStarted(wait);
        }
        System.out.println("[start] done");
    }
}
