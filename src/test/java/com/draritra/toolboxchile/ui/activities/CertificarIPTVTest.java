/*
 * Runs the Coppergate home-network test from CertificarIPTV and checks its results. runTest opens
 * the screen, picks an entry of the packages spinner, taps start, then creates and starts
 * CoppergateTestService itself from the intent the screen asked for. awaitSteps moves the main
 * looper's clock forward on each check, so the service's timed steps run. The tests read the
 * results matrix, description and toast, or the error text and the start button's state.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bluejamesbond.text.DocumentView;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.TechnicianDevice;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.service.CoppergateTestService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home-network (Coppergate/HPNA) test against the router, its results matrix and upload. */
@RunWith(RobolectricTestRunner.class)
public class CertificarIPTVTest {

    /** Opened as the IPTV certification opens it; the start button runs the test service. */
    private CertificarIPTV runTest(Globales glob, int packagesChoice) {
        CertificarIPTV screen = Robolectric.buildActivity(CertificarIPTV.class, new Intent(glob, CertificarIPTV.class)).setup().get();
        ((Spinner) screen.findViewById(R.id.sp_packages_number)).setSelection(packagesChoice);
        // Lets the spinner's selection be handled before start is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        screen.findViewById(R.id.btn_start_service).performClick();
        // The intent is taken from the application's shadow, so the service must be started
        // through the application context.
        Intent service = shadowOf(glob).getNextStartedService();
        assertEquals(CoppergateTestService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the test creates it and delivers the
        // intent with startId 1.
        Robolectric.buildService(CoppergateTestService.class, service).create().startCommand(0, 1);
        return screen;
    }

    /** The service waits a second between its router commands. */
    private static void awaitSteps(BooleanSupplier done) {
        Await.until(() -> {
            // Each check advances the clock by 500 ms, so a one-second gap between router commands
            // passes every two checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    @Test
    public void testsTheHomeNetworkShowsTheMatrixAndUploadsIt() {
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        CertificarIPTV screen = runTest(glob, 0);
        // Done once the matrix view exists and Hawk holds true under "CertifyIPTV".
        awaitSteps(() -> screen.findViewById(R.id.ll_results) != null && Hawk.get("CertifyIPTV", false));

        // Three devices on the home network: a header row and one row per origin, one cell per destination.
        LinearLayout matrix = screen.findViewById(R.id.ll_results);
        // One header row plus three origin rows gives 4; an origin row holds its label and three
        // destination cells, also 4.
        assertEquals(4, matrix.getChildCount());
        assertEquals("[ 4D:01 ]", ((TextView) ((LinearLayout) matrix.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals(4, ((LinearLayout) matrix.getChildAt(1)).getChildCount());
        DocumentView description = screen.findViewById(R.id.tv_description);
        assertEquals("Los resultados de la prueba fueron satisfactorios.", ((TextView) description.getChildAt(0)).getText().toString());
        assertEquals("Resultados del test (OK) guardados para la petición TOA-4711001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void morePacketsThanTheRouterAcceptsIsAnError() {
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        // Entry 2 of the packages spinner asks for more packets than the router accepts; the start
        // error is shown and the button is enabled again.
        CertificarIPTV screen = runTest(glob, 2);
        awaitSteps(() -> ((TextView) screen.findViewById(R.id.tv_value)).getText().toString().startsWith("Error"));
        assertEquals("Error:\n\nError al iniciar el test de Coppergate", ((TextView) screen.findViewById(R.id.tv_value)).getText().toString());
        assertTrue(screen.findViewById(R.id.btn_start_service).isEnabled());
    }
}
