/*
 * Robolectric tests that follow the app from its launcher intent through Splash's permission
 * request, RUT registration and LivActivity's first start. The helpers chain together: launcher
 * builds the launch intent, typeRut and startLiv open it through StartApp and then open the
 * activity Splash started, and alert waits for a dialog shown after background work. Whether
 * Splash goes to InputRUTActivity or to LivActivity depends on whether an IMEI was set on Globales
 * before launch. Shared static state (StartApp and Funciones.gridButtons) is reset after each test
 * by restoreMenu.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.objects.GridButton;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.utils.Funciones;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, registration by RUT, the configuration on LIV start and the notifications alert. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Technicians of the stand-in (technicians.json): the start technician and one offered version 2. */
    static final String RUT = "15.555.555-6";
    /**
     * The IMEI a successful registration of RUT stores on Globales, and the IMEI startLiv uses to
     * get that technician's configuration and the unread-notifications alert.
     */
    static final String IMEI = "352099001761481";
    /**
     * With this IMEI, LivActivity's start offers version 2, so the update dialog appears instead
     * of the notifications alert.
     */
    static final String PILOT_IMEI = "353918057342671";

    /**
     * The Ruta button is set back to enabled because livStartLoadsTheTechniciansConfiguration
     * leaves it disabled in the static map, and that map outlives each test.
     */
    @After
    public void restoreMenu() {
        StartApp.close();
        // The configuration's button states live in a static map; later tests start from the defaults.
        Funciones.gridButtons.put("Ruta", new GridButton(R.drawable.ic_ruta, "Ruta", 0, true));
    }

    /**
     * The intent a home screen would fire for this package; StartApp.open on it yields the Splash
     * activity, as launcherAsksPermissionsThenOpensRegistration casts it.
     */
    private static Intent launcher() {
        Globales app = (Globales) RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Polls until the latest dialog exists and is showing, because the dialogs under test open
     * after network work finishes. The result is whatever dialog was created last.
     */
    private static AlertDialog alert() {
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs the work the click posted, so finishing an activity or starting
     * another is visible to the assertions that follow.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches with no IMEI set, so Splash opens InputRUTActivity. The RUT is typed and sent, but
     * the outcome is not awaited; each caller waits for the next activity or the alert itself.
     */
    private static InputRUTActivity typeRut(String rut) throws Exception {
        StartApp.device();
        StartApp.open(launcher());
        InputRUTActivity screen = (InputRUTActivity) StartApp.open(StartApp.nextStarted(6));
        ((EditText) screen.findViewById(R.id.txt_input_rut_tecnico)).setText(rut);
        screen.findViewById(R.id.btn_enviar_rut_tecnico).performClick();
        return screen;
    }

    /**
     * The IMEI is set before the launcher runs, so Splash skips registration and the activity it
     * starts is LivActivity.
     */
    private static LivActivity startLiv(String imei) throws Exception {
        ((Globales) StartApp.device()).setIMEI(imei);
        StartApp.open(launcher());
        return (LivActivity) StartApp.open(StartApp.nextStarted(6));
    }

    @Test
    public void launcherAsksPermissionsThenOpensRegistration() throws Exception {
        // Denying CAMERA makes Splash request it, so the first requested permission can be
        // checked.
        Globales app = (Globales) StartApp.device();
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        Splash splash = (Splash) StartApp.open(launcher());
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The grant result is fed in by hand, as the system would after the user's answer. Splash
        // then starts registration and finishes itself.
        splash.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(InputRUTActivity.class.getName(), StartApp.nextStarted(6).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionsCloseTheApp() throws Exception {
        Globales app = (Globales) StartApp.device();
        // A denied answer leaves the app with a toast and a finishing Splash, and no activity is
        // started within the wait given to nextStarted.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Splash splash = (Splash) StartApp.open(launcher());
        splash.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No se han concedido los permisos necesarios para ejecutar Toolbox", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(StartApp.nextStarted(4));
    }

    @Test
    public void knownRutRegistersTheDeviceAndOpensLiv() throws Exception {
        InputRUTActivity screen = typeRut(RUT);
        // The wait is longer than the launcher's because registration goes to the server before
        // LivActivity is started.
        assertEquals(LivActivity.class.getName(), StartApp.nextStarted(30).getComponent().getClassName());
        assertEquals(IMEI, ((Globales) screen.getApplication()).getIMEI());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyAndUnknownRutsAreRefused() throws Exception {
        // An empty RUT is refused on the field itself, so no activity starts.
        InputRUTActivity screen = typeRut("");
        assertEquals("Ingresa tu RUT", ((EditText) screen.findViewById(R.id.txt_input_rut_tecnico)).getError().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.txt_input_rut_tecnico)).setText("9.999.999-9");
        screen.findViewById(R.id.btn_enviar_rut_tecnico).performClick();
        // An RUT the server does not know gets an alert. Confirming it finishes the screen and
        // leaves "noexiste" as the device's IMEI.
        String message = shadowOf(alert()).getMessage().toString();
        assertTrue(message, message.contains("no está registrado"));
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals("noexiste", ((Globales) screen.getApplication()).getIMEI());
    }

    @Test
    public void livStartLoadsTheTechniciansConfiguration() throws Exception {
        LivActivity liv = startLiv(IMEI);
        Globales glob = (Globales) liv.getApplication();
        // The technician's name appears last among the loaded values, so waiting on it means the
        // rest of the configuration is in place too.
        Await.until(() -> glob.getTechnicianName().equals("Carlos Muñoz Vera"));
        assertEquals("1003", glob.getUserIdMeu());
        assertEquals("15.555.555-6", glob.getTechnicianRUT());
        assertTrue(Funciones.webservicesInicio);
        assertTrue(liv.getSupportFragmentManager().findFragmentById(R.id.fragment_place) instanceof MeuMainFragment);
        // The server's button state for "Ruta" reaches the main menu's fixed button.
        assertTrue(!Funciones.gridButtons.get("Ruta").getEnabled());
    }

    @Test
    public void anotherPublishedVersionForcesTheUpdate() throws Exception {
        LivActivity liv = startLiv(PILOT_IMEI);
        AlertDialog update = alert();
        assertEquals("Hay una nueva versión de la Aplicación", shadowOf(update).getTitle().toString());
        String message = shadowOf(update).getMessage().toString();
        // The published version offered to this device is 2. Declining the update closes
        // LivActivity.
        assertTrue(message, message.contains("Versión a Instalar: 2"));
        click(update, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(liv.isFinishing());
    }

    @Test
    public void theUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        LivActivity liv = startLiv(PILOT_IMEI);
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // The package of the configuration's updateUrl, downloaded and handed to the installer.
        Intent[] install = new Intent[1];
        Await.until(() -> {
            Intent next = shadowOf(liv.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction())) install[0] = next;
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The APK is shared through the app's FileProvider authority rather than as a file path;
        // the URI maps to Explorador/toolbox.apk under external storage.
        assertEquals("content://com.draritra.toolboxchilebeta.provider/external/Explorador/toolbox.apk", install[0].getData().toString());
        // The downloaded file is opened as a zip, and its single text entry holds the server path
        // it was served from, which shows the configured updateUrl was the one fetched.
        try (ZipInputStream apk = new ZipInputStream(new FileInputStream(new File(Environment.getExternalStorageDirectory(), "Explorador/toolbox.apk")))) {
            assertEquals("package.txt", apk.getNextEntry().getName());
            assertEquals("/toolbox/app/toolbox.apk", new String(apk.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void unreadNotificationsAlertOpensTheList() throws Exception {
        LivActivity liv = startLiv(IMEI);
        AlertDialog unread = alert();
        // The count of unread notifications varies, so only the message's shape is checked.
        assertTrue(shadowOf(unread).getMessage().toString().matches("Usted tiene \\d+ notificaciones sin leer\\."));
        click(unread, AlertDialog.BUTTON_POSITIVE);
        assertEquals(NotificationsActivity.class.getName(), shadowOf(liv).getNextStartedActivity().getComponent().getClassName());
    }
}
