/*
 * Robolectric tests of ChatActivity and ChatViewModel, with the test acting as the customer
 * through its own STOMP client subscribed to the route's topic. Before each test the technician's
 * name is set on the application and the customer connects. Every payload the customer receives is
 * parsed into a ChatMessage and kept in a thread-safe list, which customerGot searches by type,
 * sender and content. One test runs the screen's send and receive path and then the view model's
 * background connection, which stores incoming messages and hands them to a listener. The other
 * test opens the screen without a route key.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draritra.lib.Stomp;
import com.draritra.lib.client.StompClient;
import com.draritra.toolboxchile.Await;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.google.gson.Gson;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The technician chats with the customer (the test plays the customer on the chat stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private static final String ROUTE = "ruta-5001";
    private static final String TECHNICIAN = "Juan Pérez Soto";
    private final Gson gson = new Gson();
    /**
     * Filled from the STOMP callback thread while the test thread reads it, hence a
     * CopyOnWriteArrayList.
     */
    private final List<ChatMessage> atCustomer = new CopyOnWriteArrayList<>();
    /**
     * nanoTime in base 36, appended to every text in a test, so messages left on the topic by
     * earlier runs cannot match.
     */
    private final String nonce = Long.toString(System.nanoTime(), 36);
    private StompClient customer;

    @Before
    public void customerJoins() {
        ((Globales) RuntimeEnvironment.getApplication()).setTechnicianName(TECHNICIAN);
        customer = Stomp.over(WebSocket.class, "wss://chat-qa.example:8181/appws");
        customer.connect(null, true);
        customer.topic("/topic/" + ROUTE).subscribe(m -> atCustomer.add(gson.fromJson(m.getPayload(), ChatMessage.class)));
    }

    @After
    public void customerLeaves() {
        customer.disconnect();
    }

    private void customerSays(String text) {
        ChatMessage message = new ChatMessage(ChatMessage.MessageType.CHAT, text, "web", "Ana Morales Díaz", ROUTE, System.currentTimeMillis());
        customer.send("/app/chat.sendMessage", gson.toJson(message)).subscribe();
    }

    private boolean customerGot(ChatMessage.MessageType type, String content) {
        for (ChatMessage m : atCustomer) {
            // A null content matches any content, which is how the JOIN check below ignores the
            // body.
            if (m.getType() == type && TECHNICIAN.equals(m.getSender()) && (content == null || content.equals(m.getContent()))) return true;
        }
        return false;
    }

    /** The message texts as the conversation's rows show them. */
    private static List<String> shown(ChatActivity activity) {
        RecyclerView list = activity.findViewById(R.id.reyclerview_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is built with the adapter's view type for position i and bound there. The
            // body is then read from text_message_body.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            texts.add(((TextView) row.itemView.findViewById(R.id.text_message_body)).getText().toString());
        }
        return texts;
    }

    @Test
    public void chatsWithTheCustomerAndStoresWhatTheCustomerSays() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("routeKey", ROUTE);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = controller.get();
        Await.until(() -> activity.findViewById(R.id.reyclerview_message_list) != null);
        // The loading bar being gone marks the history as loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.pbLoadingChat).getVisibility());
        assertTrue(shown(activity).contains("Hola, estaré en casa toda la tarde.")); // history from Chat.active

        EditText box = activity.findViewById(R.id.edittext_chatbox);
        box.setText("Voy en camino " + nonce);
        activity.findViewById(R.id.button_chatbox_send).performClick();
        Await.until(() -> customerGot(ChatMessage.MessageType.CHAT, "Voy en camino " + nonce));
        // Sending clears the input box.
        assertEquals("", box.getText().toString());

        customerSays("Lo espero " + nonce);
        Await.until(() -> shown(activity).contains("Lo espero " + nonce));
        assertTrue(shown(activity).contains("Voy en camino " + nonce));
        // The screen is torn down before the view model is exercised on its own.
        controller.pause().stop().destroy();

        // Back on the MEU menu its background listener stores what the customer says and hands it on.
        List<ChatMessage> handedOn = new CopyOnWriteArrayList<>();
        List<List<ChatEntity>> stored = new ArrayList<>();
        ChatViewModel chat = new ChatViewModel(RuntimeEnvironment.getApplication());
        // Cleared so the JOIN awaited below can only come from this view model's connect, not from
        // the screen's earlier session.
        atCustomer.clear();
        chat.connect(TECHNICIAN, ROUTE, handedOn::add);
        chat.getChats(ROUTE).observeForever(stored::add);
        Await.until(() -> customerGot(ChatMessage.MessageType.JOIN, null));
        customerSays("¿Cuánto falta? " + nonce);
        // Waits until the listener got a message and the observed LiveData emitted a non-empty
        // list.
        Await.until(() -> !handedOn.isEmpty() && !stored.isEmpty() && !stored.get(stored.size() - 1).isEmpty());
        assertEquals("¿Cuánto falta? " + nonce, handedOn.get(handedOn.size() - 1).getContent());
        // The newest entry is at index 0 of the latest emission.
        ChatEntity newest = stored.get(stored.size() - 1).get(0);
        assertEquals(ROUTE, newest.getRoutingKey());
        assertEquals("¿Cuánto falta? " + nonce, newest.getChatMessage().getContent());
        assertEquals("CHAT", newest.getChatMessage().getType());
        chat.disconnect();
    }

    @Test
    public void withoutRouteKeyTheChatDoesNotConnect() {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        Await.until(() -> true);
        // Without a route key, no chat instance exists, the loading bar stays visible and the
        // message list is absent.
        assertNull(MQRequestMovistar.getmInstanceChat());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbLoadingChat).getVisibility());
        assertNull(activity.findViewById(R.id.reyclerview_message_list));
    }
}
