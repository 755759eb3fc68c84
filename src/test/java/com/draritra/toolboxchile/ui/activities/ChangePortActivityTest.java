/*
 * Tests ChangePortActivity, which moves the order's activity to another DSL port and later shows
 * the outcome. open builds the screen with a Petition as CurrentPetition, and a push service
 * started in the test is stopped after each one. The main test picks a port and the origin port's
 * state, checks the port details dialog, confirms, then finds the notification posted for the
 * result push and builds the screen from its content intent to read the outcome. The other test
 * checks the refusal for an activity with no DSL port.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.TechnicianDevice;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Change the DSL port ("Planta Interna"), then the result from the #_CHANGE_PORT_# push. */
@RunWith(RobolectricTestRunner.class)
public class ChangePortActivityTest {

    /** Opened as MainMenuFragment's "Planta Interna" opens it. */
    private ChangePortActivity open(Globales glob) {
        // Only activity id, TOA number and phone are filled, and the item list is passed as null.
        Petition petition = new Petition("Técnico", new ToaPetitionItem(glob.getIdActivity(), glob.getToaNumber(),
                glob.getPhone(), "", "", "", "", ""), null);
        return Robolectric.buildActivity(ChangePortActivity.class,
                new Intent(glob, ChangePortActivity.class).putExtra("CurrentPetition", petition)).setup().get();
    }

    @After
    public void stopPushes() {
        // Stops the push service this test started so it does not keep running into the next test.
        StartApp.stopPushService();
    }

    @Test
    public void changesToTheChosenPortAndShowsThePushedResult() {
        Globales glob = TechnicianDevice.setUp("4711001", "225550001");
        StartApp.startPushService(glob);
        ChangePortActivity screen = open(glob);
        RadioGroup ports = screen.findViewById(R.id.rg_ports);
        Await.until(() -> ports.getChildCount() > 0);
        // Activity 4711001 offers two ports, one radio button each.
        assertEquals(2, ports.getChildCount());

        ((RadioButton) ports.getChildAt(0)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.sp_state_port_origin)).setSelection(1);
        // Runs what the selections posted on the main looper before the info action is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The port's details, from the toolbar's info action.
        ((Toolbar) screen.findViewById(R.id.changePortToolbar)).getMenu().findItem(R.id.menu_info).getActionView().performClick();
        // The info action shows a DialogFragment tagged "txn_tag"; its view holds the chosen
        // port's details.
        Await.until(() -> screen.getSupportFragmentManager().findFragmentByTag("txn_tag") != null);
        View details = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("txn_tag")).requireView();
        String port = ((TextView) details.findViewById(R.id.tv_content_port)).getText().toString();
        assertTrue(port, port.contains("STGO-CENTRO-01"));

        screen.findViewById(R.id.btn_select_port).performClick();
        // Confirming finishes the screen, and the toast it leaves holds only digits.
        Await.until(screen::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+"));

        // The notification MQPullService posts for the push opens the result.
        NotificationManager notifications = glob.getSystemService(NotificationManager.class);
        Notification[] done = new Notification[1];
        // done is a one-element array so the lambda can store the first notification titled
        // "Cambio de Puerto completado".
        Await.until(() -> (done[0] = shadowOf(notifications).getAllNotifications().stream().filter(n ->
                "Cambio de Puerto completado".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null)) != null);
        // The PendingIntent is not fired; its saved intent builds the result screen directly.
        ChangePortActivity result = Robolectric.buildActivity(ChangePortActivity.class, shadowOf(done[0].contentIntent).getSavedIntent()).setup().get();
        String description = ((TextView) result.findViewById(R.id.tv_description)).getText().toString();
        // Only the start is checked: the port as "STGO-CENTRO-01 / 1 / 1 / "; tv_code stays hidden
        // for this outcome.
        assertTrue(description, description.startsWith("Puerto cambiado a STGO-CENTRO-01 / 1 / 1 / "));
        assertEquals(View.GONE, result.findViewById(R.id.tv_code).getVisibility());
    }

    @Test
    public void anActivityWithoutDslPortIsRefused() {
        ChangePortActivity screen = open(TechnicianDevice.setUp("4799999", "225550009"));
        // Waits for a dialog that has been created and is showing.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("La actividad 4799999 no tiene un puerto DSL asociado", shadowOf(alert).getMessage().toString());
        // With no port to change, the spinners card is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.cv_spinners).getVisibility());
    }
}
