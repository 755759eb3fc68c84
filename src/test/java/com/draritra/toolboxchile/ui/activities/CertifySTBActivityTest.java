/*
 * Checks CertifySTBActivity's two-step voice certification, where each step's result arrives as a
 * push. open passes a Petition built from the Globales activity id, TOA number and phone as
 * CurrentPetition. call taps request call, waits for its dialog, takes the next push holding
 * #_CERTIFY_STB_RESPONSE_# from the queue, and rebuilds the screen with that push's second ';'
 * field as ResultMessage. The queue comes from CertificationDevice.pushes, called once before the
 * first call, and the second call is made on the screen rebuilt from the first push.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Voice certification in two calls, each answered by the Ifaz.certifySTB push. */
@RunWith(RobolectricTestRunner.class)
public class CertifySTBActivityTest {

    /** Opened as the menu's "VOZ" entry opens it. */
    private CertifySTBActivity open(Globales glob) {
        // Only activity id, TOA number and phone are filled; the other five fields are empty
        // strings and the item list is empty.
        Petition petition = new Petition("Juan", new ToaPetitionItem(glob.getIdActivity(), glob.getToaNumber(),
                glob.getPhone(), "", "", "", "", ""), new ArrayList<>());
        Intent intent = new Intent(glob, CertifySTBActivity.class).putExtra("CurrentPetition", petition);
        return Robolectric.buildActivity(CertifySTBActivity.class, intent).setup().get();
    }

    /** Requests the call; MQPullService turns the result push into the notification that reopens the screen. */
    private CertifySTBActivity call(CertifySTBActivity screen, BlockingQueue<String> pushes, String expected) throws Exception {
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btn_request_call).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // push skips pushes without the marker and gives null after 30 s, which assertNotNull
        // reports as "no push".
        String push = CertificationDevice.push(pushes, "#_CERTIFY_STB_RESPONSE_#");
        assertNotNull("no push", push);
        assertTrue(push, push.contains(expected));
        // For a push "A;B;C" the extra is "B"; a push without ';' throws
        // ArrayIndexOutOfBoundsException here.
        Intent notification = new Intent(screen, CertifySTBActivity.class).putExtra("ResultMessage", push.split(";")[1]);
        return Robolectric.buildActivity(CertifySTBActivity.class, notification).setup().get();
    }

    @Test
    public void twoCallsCertifyTheVoiceLine() throws Exception {
        Globales glob = CertificationDevice.setUp("8800123", "225551234");
        // Subscribing before the first call keeps its response from being missed; pushes() also
        // drops what earlier runs left in the queue.
        BlockingQueue<String> pushes = CertificationDevice.pushes();
        // First call, from the customer to the system; the rebuilt screen then shows step 2 of 2.
        CertifySTBActivity screen = call(open(glob), pushes, "del cliente al sistema");
        assertEquals("Paso 2 de 2", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(screen.getString(R.string.feedback_ingoing_call), ((TextView) screen.findViewById(R.id.tv_content)).getText().toString());

        // Second call, from the verification system to the customer; afterwards the button reads
        // close and getVozCT is OK.
        screen = call(screen, pushes, "del sistema de verificación al cliente");
        assertEquals(screen.getString(R.string.feedback_certify_stb_success), ((TextView) screen.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(screen.getString(R.string.action_close), ((Button) screen.findViewById(R.id.btn_request_call)).getText().toString());
        assertEquals("OK", glob.getVozCT());
    }

    @Test
    public void aLineWithoutVoiceIsRefused() {
        // A phone without voice service gets a refusal dialog, and the button stays enabled for
        // another try.
        CertifySTBActivity screen = open(CertificationDevice.setUp("8800124", "229990000"));
        screen.findViewById(R.id.btn_request_call).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("229990000 no tiene servicio de voz"));
        assertTrue(screen.findViewById(R.id.btn_request_call).isEnabled());
    }
}
