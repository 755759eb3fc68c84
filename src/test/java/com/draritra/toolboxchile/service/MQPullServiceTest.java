/*
 * Starts the push service on the device, publishes through the HTTP console, and reads what
 * arrived from Robolectric's notification manager. One notification must appear per message. Its
 * content intent must open ExpandNotificationActivity with the published id and text. A later
 * contingency push must change the stored Hawk flag without posting the earlier message again. The
 * push service is stopped after each test.
 */
package com.draritra.toolboxchile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.StartApp;
import com.draritra.toolboxchile.ui.activities.ExpandNotificationActivity;
import com.orhanobut.hawk.Hawk;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operations center's pushes reach the device's notification queue and their screens, once per message. */
@RunWith(RobolectricTestRunner.class)
public class MQPullServiceTest {

    /** The operations center's console of the stand-in (StartHandlers): publishes and pushes. */
    private static String publish(String path, String form) throws Exception {
        // Posts the form body and returns the response body as text. For a notification, that text
        // is the id later matched against the notification's intent.
        HttpURLConnection http = (HttpURLConnection) new URL("http://api.example:18080" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Collects the notifications whose text equals the given text. String.valueOf turns a missing
     * text into "null", which matches no real message.
     */
    private static List<Notification> posted(Globales glob, String text) {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf(glob.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) found.add(n);
        }
        return found;
    }

    @After
    public void stop() {
        StartApp.stopPushService();
    }

    @Test
    public void pushesReachTheirScreensOncePerMessage() throws Exception {
        Globales glob = (Globales) StartApp.device();
        StartApp.startPushService(glob);
        String imei = glob.getIMEI();

        String message = "Corte programado en Providencia a las 14:00";
        // Spaces become '+' as in form encoding. Other characters are sent as they are.
        String id = publish("/ops/notification", "imei=" + imei + "&message=" + message.replace(' ', '+'));
        Await.until(() -> posted(glob, message).size() == 1);
        // After the first notification, the main looper keeps being idled for three seconds, every
        // 50 ms, so a duplicate delivery has time to post. The count must still be 1.
        long ticks = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < ticks) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, posted(glob, message).size());
        Intent open = shadowOf(posted(glob, message).get(0).contentIntent).getSavedIntent();
        assertEquals(ExpandNotificationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("id_notificacion"));
        assertEquals(message, open.getStringExtra("contenido_notificacion"));

        // The flag is reset to false first, so seeing true proves the contingency push set it.
        Hawk.put("Contingency", false);
        publish("/ops/contingency", "imei=" + imei + "&status=true");
        Await.until(() -> Hawk.get("Contingency", false));
        // The contingency push must not repost the earlier message.
        assertTrue(posted(glob, message).size() == 1);
    }
}
