/*
 * Robolectric tests for the Soporte tools: the capsule WebView, the manual list and its download,
 * a failed manual download, and notifications being marked read. Two of them also read the
 * server's pages directly over HTTP, outside the app, to confirm what the app reported. get
 * fetches a page, views reads a per-capsule counter out of it, and row reads one list row's title
 * from a freshly built adapter view.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.tasks.ConfiguracionesTask;
import com.draritra.toolboxchile.tasks.DownloadManualTask;
import com.draritra.toolboxchile.utils.Funciones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Capsules, manuals and notifications (Soporte dialog) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SupportToolsTest {

    /**
     * Reads the whole response body as UTF-8; the stream is closed even when reading fails.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Finds the number inside the element tagged data-id="id", for example 5 from data-id="2">5<.
     * The assertion fails with the whole page as its message if the element is missing.
     */
    private static int views(String page, String id) {
        Matcher m = Pattern.compile("data-id=\"" + id + "\">(\\d+)<").matcher(page);
        assertTrue(page, m.find());
        return Integer.parseInt(m.group(1));
    }

    /**
     * A null convertView makes the adapter build a new row view, so the text comes from the
     * adapter's data and not from what is on screen.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvPregunta)).getText().toString();
    }

    @Test
    public void capsulePageLinkReportsTheCapsuleViewed() throws Exception {
        Globales glob = (Globales) RuntimeEnvironment.getApplication();
        glob.setIMEI("356938035643809");
        // The capsule address comes with the configuration loaded at start.
        String[] code = new String[1];
        // The callback sets the code whether the load succeeded or not; the wait only ensures the
        // configuration task has finished before CapsulasActivity reads Funciones.CAPSULA_URL.
        new ConfiguracionesTask(glob, (c, data, message) -> code[0] = c).execute();
        Await.until(() -> code[0] != null);

        CapsulasActivity activity = Robolectric.buildActivity(CapsulasActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.capsule_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Funciones.CAPSULA_URL, url);
        String page = get(url);
        // The capsule link whose query ends in id=2; its count is read before the tap so the
        // increase can be measured.
        Matcher link = Pattern.compile("href=\"([^\"]*\\?id=2)\"").matcher(page);
        assertTrue(page, link.find());
        int before = views(page, "2");

        // Calling the WebViewClient directly stands for the user tapping the link. The client is
        // expected to load the link in the same WebView.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        assertEquals(link.group(1), shadowOf(webView).getLastLoadedUrl());
        // The view is reported in the background, so the page is fetched again until the count is
        // exactly one higher. The lambda cannot throw checked exceptions, so a fetch failure
        // becomes an AssertionError.
        Await.until(() -> {
            try {
                return views(get(url), "2") == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void tappedManualIsDownloadedAndOpened() throws Exception {
        ManualesActivity activity = Robolectric.buildActivity(ManualesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_item_manuals);
        Await.until(() -> list.getAdapter() != null);
        assertEquals("Manual de instalación HGU", row(list, 0));
        // The third row is a Word document and carries the Word icon as its left compound
        // drawable.
        TextView docx = list.getAdapter().getView(2, null, list).findViewById(R.id.tvPregunta);
        assertEquals(R.drawable.ic_word, shadowOf(docx.getCompoundDrawables()[0]).getCreatedFromResId());

        list.getAdapter().getView(0, null, list).performClick();
        Intent[] opened = new Intent[1];
        // Downloading happens in the background, so the test polls until the viewer intent has
        // been started.
        Await.until(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        // The PDF goes to the viewer through the app's FileProvider authority.
        assertEquals("com.draritra.toolboxchilebeta.provider", opened[0].getData().getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), "ToolBox/Document1.pdf");
        // ISO-8859-1 maps each byte to one character, so the binary PDF decodes without loss and
        // its header and text can be searched.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Manual de instalaci"));
    }

    @Test
    public void manualMissingAtTheServerShowsTheDownloadErrorAndOpensNoViewer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is enough as host, since the task only needs a context for its dialog
        // and for starting the viewer.
        new DownloadManualTask(activity).execute("http://api.example:18080/manuales/no-existe.pdf");
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error al descargar el manual".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openedNotificationIsMarkedReadAtTheStandIn() {
        // A device of its own, so the notification for every device starts unread.
        ((Globales) RuntimeEnvironment.getApplication()).setIMEI("test-" + UUID.randomUUID());
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_item_notificaciones);
        Await.until(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // An unread row has the #E0E0E0 background; once read it turns white.
        assertEquals(Color.parseColor("#E0E0E0"), ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());

        list.getAdapter().getView(0, null, list).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("id_notificacion"));
        // The intent the list started is replayed into ExpandNotificationActivity, because
        // Robolectric records started activities without launching them.
        ExpandNotificationActivity expanded = Robolectric.buildActivity(ExpandNotificationActivity.class, intent).setup().get();
        assertTrue(((TextView) expanded.findViewById(R.id.txt_not)).getText().toString().startsWith("Mantención programada"));

        boolean[] read = new boolean[1];
        // The read mark reaches the server asynchronously, so the list is rebuilt up to 20 times
        // until the first row turns white.
        for (int i = 0; i < 20 && !read[0]; i++) {
            NotificationsActivity reloaded = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
            ListView again = reloaded.findViewById(R.id.list_item_notificaciones);
            Await.until(() -> again.getAdapter() != null);
            read[0] = ((ColorDrawable) again.getAdapter().getView(0, null, again).getBackground()).getColor() == Color.WHITE;
        }
        assertTrue(read[0]);
    }
}
