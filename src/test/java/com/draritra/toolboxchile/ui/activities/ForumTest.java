/*
 * Exercises the forum list (ForoActivity) and a topic's discussion (DiscusionForo) against the
 * back end. openForum starts the list and waits for rows. search submits a toolbar query.
 * openTopic searches, taps the matching row and builds the discussion from the intent that the tap
 * started. The tests cover paging, searching, new topics, reply paging and sending replies,
 * including over Wi-Fi only. Titles and replies carry a timestamp so each run can find its own
 * entries.
 */
package com.draritra.toolboxchile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The forum (Soporte > Foros) against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * Sets an IMEI on the application before each test, so the forum screens run with a device id.
     */
    @Before
    public void registeredDevice() {
        ((Globales) RuntimeEnvironment.getApplication()).setIMEI("356938035643809");
    }

    /** The forum's GPS check timer outlives it: its screens are finished with the test. */
    @After
    public void leave() {
        StartApp.close();
    }

    private ForoActivity openForum() {
        ForoActivity activity = (ForoActivity) StartApp.open(new Intent(RuntimeEnvironment.getApplication(), ForoActivity.class));
        ListView list = activity.findViewById(R.id.list_item);
        // The list fills asynchronously, so this waits for an adapter with rows.
        Await.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    private static String title(ListView list, int row) {
        // Builds a fresh row view through the adapter (no recycled view) and reads its title.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvPregunta)).getText().toString();
    }

    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title(list, i).equals(title)) return i;
        }
        // A missing topic fails the test and names the title.
        throw new AssertionError("topic not listed: " + title);
    }

    /** Searches the topic list, taps the topic and opens DiscusionForo with the intent the row starts. */
    private DiscusionForo openTopic(ForoActivity forum, String title) {
        // Searching first puts the wanted topic among the loaded rows, so rowOf can find it.
        ListView list = search(forum, title);
        list.getAdapter().getView(rowOf(list, title), null, list).performClick();
        Intent intent = shadowOf(forum).getNextStartedActivity();
        DiscusionForo topic = Robolectric.buildActivity(DiscusionForo.class, intent).setup().get();
        // The discussion is ready once its progress bar stops being visible.
        Await.until(() -> topic.findViewById(R.id.progressBarCircular).getVisibility() != View.VISIBLE);
        return topic;
    }

    private static ListView search(ForoActivity forum, String text) {
        ListView list = forum.findViewById(R.id.list_item);
        Toolbar toolbar = forum.findViewById(R.id.foroToolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_foro).getActionView()).setQuery(text, true);
        // true submits the query. The wait checks only row 0, case-insensitively.
        Await.until(() -> list.getAdapter() != null && title(list, 0).toLowerCase().contains(text.toLowerCase()));
        return list;
    }

    @Test
    public void listsSearchesAndPagesTopics() {
        ForoActivity activity = openForum();
        ListView list = activity.findViewById(R.id.list_item);
        // The first page holds 10 topics.
        assertEquals(10, list.getAdapter().getCount());

        // The next page is asked for when the user scrolls to the last row.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(list, 5, 5, 10);
        Await.until(() -> list.getAdapter().getCount() > 10);

        search(activity, "potencia");
        // Only two topics match "potencia", and both titles contain it.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) assertTrue(title(list, i), title(list, i).toLowerCase().contains("potencia"));
    }

    @Test
    public void createsATopicShownInTheNextListAndRefusesAnEmptyTitle() {
        ForoActivity activity = openForum();
        activity.findViewById(R.id.fab_foro).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.edit_text_titulo_foro);
        EditText content = dialog.findViewById(R.id.edit_text_conten_foro);

        content.setText("Contenido de prueba");
        dialog.findViewById(R.id.fab_nuevo_tema).performClick();
        // A missing title is refused on the field and the dialog stays open.
        assertEquals("Campo requerido", String.valueOf(title.getError()));
        assertTrue(dialog.isShowing());

        // The timestamp makes the title unique, so the new topic can be found at the top of the
        // list.
        String typed = "Tema de prueba " + System.currentTimeMillis();
        title.setText(typed);
        dialog.findViewById(R.id.fab_nuevo_tema).performClick();
        ListView list = activity.findViewById(R.id.list_item);
        // Waits for both the creation toast and the new topic as the first row of the reloaded
        // list.
        Await.until(() -> "Tema creado. ".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                && list.getAdapter() != null && title(list, 0).equals(typed));
    }

    @Test
    public void opensATopicAndPagesItsReplies() {
        DiscusionForo topic = openTopic(openForum(), "Medición de potencia óptica en CTO");
        assertEquals("Medición de potencia óptica en CTO", ((TextView) topic.findViewById(R.id.titulo_foro_respuesta)).getText().toString());
        LinearLayout replies = topic.findViewById(R.id.listLayout_item_comentarios);
        // The first load shows 5 replies and a "more" control. Clicking it loads the remaining 2
        // (7 in all) and then hides it.
        assertEquals(5, replies.getChildCount());
        View more = topic.findViewById(R.id.carga_comentarios);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Await.until(() -> replies.getChildCount() == 7);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void repliesToATopicShownOnReload() {
        DiscusionForo topic = openTopic(openForum(), "Decodificador sin señal después del cambio");
        topic.findViewById(R.id.btn_enviar).performClick();
        // An empty comment is refused with an alert before anything is sent.
        assertEquals("Campo comentario vacío, ingrese por favor",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        String typed = "Revisar el LNB y el cable coaxial " + System.currentTimeMillis();
        ((EditText) topic.findViewById(R.id.txt_comentario)).setText(typed);
        topic.findViewById(R.id.btn_enviar).performClick();
        LinearLayout replies = topic.findViewById(R.id.listLayout_item_comentarios);
        // The new reply is shown as the first child after the reload.
        Await.until(() -> replies.getChildCount() > 0 && ((TextView) replies.getChildAt(0).findViewById(R.id.tvPregunta)).getText().toString().equals(typed));
        assertEquals("Comentario Ingresado con Éxito", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWifiOnlyDeviceSendsAReply() {
        DiscusionForo topic = openTopic(openForum(), "Decodificador sin señal después del cambio");
        ConnectivityManager cm = (ConnectivityManager) topic.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is removed and Wi-Fi is connected, so the send must work with Wi-Fi alone.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        ((EditText) topic.findViewById(R.id.txt_comentario)).setText("Solo Wi-Fi " + System.currentTimeMillis());
        topic.findViewById(R.id.btn_enviar).performClick();
        Await.until(() -> "Comentario Ingresado con Éxito".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReplyWithALessThanSignIsShownAsTyped() {
        DiscusionForo topic = openTopic(openForum(), "Decodificador sin señal después del cambio");
        // The stamp finds this run's reply. The '<' must come back as typed, not escaped.
        String stamp = " " + System.currentTimeMillis(), typed = "Potencia < -27 dBm en la CTO" + stamp;
        ((EditText) topic.findViewById(R.id.txt_comentario)).setText(typed);
        topic.findViewById(R.id.btn_enviar).performClick();
        LinearLayout replies = topic.findViewById(R.id.listLayout_item_comentarios);
        Await.until(() -> replies.getChildCount() > 0 && ((TextView) replies.getChildAt(0).findViewById(R.id.tvPregunta)).getText().toString().endsWith(stamp));
        // Compares the whole text, so any change to the '<' fails here.
        assertEquals(typed, ((TextView) replies.getChildAt(0).findViewById(R.id.tvPregunta)).getText().toString());
    }
}
