/*
 * Robolectric tests for the TOA credentials in SettingsActivity and the auto-login in ToaActivity.
 * Credentials are typed the way a user enters them, through each row's edit dialog, and then read
 * back from Hawk and from the list. The portal test does the WebView's HTTP requests itself with
 * HttpURLConnection, feeds each finished page to the activity's WebViewClient, and then posts the
 * values taken from the injected script to the portal to show they log in.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.UserTechnician;
import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Settings (TOA user and password) and the TOA portal with auto-login. */
@RunWith(RobolectricTestRunner.class)
public class ToaSettingsTest {

    /** Edits one settings row the way the user does: pencil, type, Guardar. */
    private static void edit(SettingsActivity settings, int row, String typed) {
        // Rows are read with getChildAt, so the row index must already be laid out on screen. Row
        // 0 is the user and row 1 is the password.
        RecyclerView rv = settings.findViewById(R.id.rv_settings);
        rv.getChildAt(row).findViewById(R.id.ib_edit).performClick();
        // The pencil opens an AndroidX AlertDialog, so the latest dialog is fetched as that type
        // and not through ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.defaultInput)).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save posted by Guardar run before the next edit or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity typeCredentials(String user, String password) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        edit(settings, 0, user);
        edit(settings, 1, password);
        return settings;
    }

    @Test
    public void settingsStoreTheToaCredentialsTyped() {
        SettingsActivity settings = typeCredentials("jperez-usuario-muy-largo", "Toa2026!");
        // Hawk holds the UserTechnician the settings screen saved.
        UserTechnician stored = Hawk.get("UserTechnician");
        // Both fields take at most 20 characters.
        assertEquals("jperez-usuario-muy-l", stored.getToaUsername());
        assertEquals("Toa2026!", stored.getToaPassword());
        RecyclerView rv = settings.findViewById(R.id.rv_settings);
        assertEquals("jperez-usuario-muy-l", ((TextView) rv.getChildAt(0).findViewById(R.id.value_text)).getText().toString());
    }

    @Test
    public void portalWithoutCredentialsSendsToSettings() {
        ToaActivity toa = Robolectric.buildActivity(ToaActivity.class).setup().get();
        // With no TOA credentials stored, ToaActivity shows this alert as soon as it is set up.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("aún no han sido configuradas"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(toa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portalLogsInWithTheCredentialsFromSettings() throws Exception {
        typeCredentials("jperez", "Toa2026!");
        ToaActivity toa = Robolectric.buildActivity(ToaActivity.class).setup().get();
        WebView webView = toa.findViewById(R.id.toa_webview);
        // urlToaContendor is the address ToaActivity loads first.
        String portal = toa.getString(R.string.urlToaContendor);
        assertEquals(portal, shadowOf(webView).getLastLoadedUrl());

        // The portal's first load asks for the same address again (its session's first page); the
        // second load is the login form, which carries the fields the script fills in.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first request yields a meta refresh back to the same address and sets the session
        // cookie.
        HttpURLConnection first = (HttpURLConnection) new URL(portal).openConnection();
        // (?s) lets the dots cross line breaks, so only the refresh target survives. If there is
        // no match, the whole page stays and the next assertion fails.
        String again = read(first).replaceAll("(?s).*http-equiv=\"refresh\" content=\"0; url=([^\"]*)\".*", "$1");
        // The target may be relative, so it is resolved against the portal before being compared.
        assertEquals(portal, new URL(new URL(portal), again).toString());
        // The first onPageFinished stands for the refresh page.
        client.onPageFinished(webView, portal);
        HttpURLConnection second = (HttpURLConnection) new URL(portal).openConnection();
        // Only the name=value part before the first ";" of Set-Cookie is sent back, to stay in the
        // same session.
        second.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").split(";")[0]);
        String page = read(second);
        for (String field : new String[]{"organization", "username", "password", "user_submitted_login_form"}) {
            assertTrue(field, page.contains("name=\"" + field + "\""));
        }
        // The second onPageFinished stands for the login form. The client answers it by loading a
        // javascript: URL, which becomes the WebView's last loaded URL.
        client.onPageFinished(webView, portal);
        String script = shadowOf(webView).getLastLoadedUrl();
        // Captures the two values the script writes into the username and password fields, and
        // requires that it goes on to submit the login form.
        Matcher typed = Pattern.compile("getElementsByName\\('username'\\)\\[0\\]\\.value = '([^']*)'.*getElementsByName\\('password'\\)\\[0\\]\\.value = '([^']*)'.*user_submitted_login_form").matcher(script);
        assertTrue(script, typed.find());

        // Submitting what the script fills in logs in at the stand-in portal.
        HttpURLConnection post = (HttpURLConnection) new URL(portal).openConnection();
        // setDoOutput makes the connection a POST that carries the form-encoded body.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("organization=movistar-cl&username=" + URLEncoder.encode(typed.group(1), "UTF-8")
                    + "&password=" + URLEncoder.encode(typed.group(2), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // The greeting on the reply shows the captured user and password are accepted.
        assertTrue(read(post).contains("Bienvenido(a) Juan Pérez Soto"));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // getInputStream sends the request, with any body already written, and reads the whole
        // reply as UTF-8.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
