package com.draritra.toolboxchile.ui.meu_customer.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.meu_customer.objects.ChatActive;
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage;
import com.draritra.toolboxchile.meu_customer.utils.Utils;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Activity del chat. Genera el entorno de conexión del chat
 */

public class ChatActivity extends AppCompatActivity implements ChatConversationFragment.OnListFragmentInteractionListener {
    private String routingKey, user;
    private MQRequestMovistar MQ;
    private List<ChatMessage> messageList = new ArrayList<>();
    private Timer timer;
    private Gson gson;
    private TimerTask timerTask;
    private Globales glob;
    private ProgressBar progressBar;
    private TextView tvLoading;
    private Context mContext;
    private Toolbar toolbar;

    private ChatConversationFragment chatFrag;

    /**
     * Stays true until this user's own JOIN comes back from the queue. While true, each timer run
     * sends the JOIN payload when it subscribes. After that it passes null.
     */
    private boolean joinChat = true;
    private rx.Subscription chatSubscription;
    private rx.Subscription activeChatSubscription;
    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meu_chat);
        onNewIntent(getIntent());
        mContext = this;

        gson = new Gson();
        glob = (Globales) getApplicationContext();
        // Opening the chat clears the pending chat-notification flag on the application object.
        glob.setMeuCustomChatNotification(false);

        toolbar = findViewById(R.id.toolbar);
        initToolbar();
        progressBar = findViewById(R.id.pbLoadingChat);
        tvLoading = findViewById(R.id.tvLoadingChat);
        user = glob.getTechnicianName();

        Bundle bundle = getIntent().getExtras();
        // Without a "routeKey" extra, routingKey stays null and initChat never runs, so nothing
        // subscribes to the chat queue.
        if(bundle != null) {
            if(bundle.containsKey("routeKey")) {
                routingKey = bundle.getString("routeKey", null);
            }
        }

        //Si se recibió correctamente la routingKey entonces puede ingresar al chat
        if (routingKey != null) {
            initChat();
        }
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        if(getSupportActionBar() !=null) {
            getSupportActionBar().setTitle("MEU Chat");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the resubscribing timer and closes the chat channel, so the menu's background
        // chat listener can connect again.
        if (timer != null) timer.cancel();
        if (chatSubscription != null) chatSubscription.unsubscribe();
        if (activeChatSubscription != null) activeChatSubscription.unsubscribe();
        if (MQRequestMovistar.getmInstanceChat() != null) MQRequestMovistar.getmInstanceChat().disconnectStompChat();
    }

    /**
     * True while the active-chat request has had no reply. onNext clears it, so a later error
     * cannot load the fragment a second time.
     */
    private boolean timeout;

    /**
     * Generar fecha y usuario para la sesión, generar MessageObject para la comunicación completa de mensajes
     * Generar un timerTask (30 segundos) el cual levanta el registro de la routingKey a RabbitMq (rxStomp)
     * Escuchar en la routingKey del usuario por mensajes productores para el Chat && permite enviar sus mensajes
     */
    private void initChat(){
        // The current user is stored in Utils so onNext can tell this user's JOIN and LEAVE from
        // other senders', and the fragment can stamp outgoing messages.
        Utils.setCurrentUser(user);
        final ChatMessage message = new ChatMessage();
        message.setType(ChatMessage.MessageType.JOIN);
        message.setSender(user);
        message.setTopicRoute(routingKey);
        message.setOrigin("app");
        message.setCreatedAt(new Date().getTime());
        // The JOIN message is serialized once, and the same string is reused on every timer run
        // while joinChat is true.
        final String jsonChatMessage = gson.toJson(message);

        timer = new Timer();
        timerTask = new TimerTask() {
            // Runs first at once, then every 30 s. Each run fetches MQ again and subscribes a new
            // chain in place of the previous one, so each message arrives once. timeout(60 s)
            // turns a silent queue into an error, and repeat() resubscribes whenever the source
            // completes.
            public void run() {
                MQ = MQRequestMovistar.getInstanceChat();
                rx.Subscription previous = chatSubscription;
                chatSubscription = (MQ.subscribeQueueChat(routingKey, joinChat ? jsonChatMessage : null)
                        .timeout(60, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .repeat())
                        .subscribe(new Subscriber<StompMessage>() {
                            // With an unbounded repeat() upstream, completion leads to a
                            // resubscribe, so this is never reached.
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any error, including the 60 s timeout, ends this chain with only
                                // a stack trace. The next timer run subscribes again.
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(StompMessage stompMessage) {
                                String stomPayload = stompMessage.getPayload();

                                // The payload must be a JSON ChatMessage. A message with no type
                                // makes the switch throw NullPointerException.
                                ChatMessage receivedMessage = gson.fromJson(stomPayload, ChatMessage.class);
                                switch (receivedMessage.getType()){
                                    case CHAT:
                                        // A message that arrives before the fragment and its
                                        // adapter exist is dropped, not queued.
                                        if(chatFrag != null && chatFrag.getmMessageAdapter() != null) {
                                            //Si tiene un adapter se agrega el mensaje y se refresca la lista
                                            messageList.add(receivedMessage);
                                            // The scroll target is the last index by the adapter's
                                            // count, for example 5 items gives position 4.
                                            int position = chatFrag.getmMessageAdapter().getItemCount() - 1;
                                            chatFrag.getmMessageRecycler().smoothScrollToPosition(position);
                                            chatFrag.getmMessageAdapter().notifyDataSetChanged();
                                        }
                                        break;
                                    case JOIN:
                                        //Si el remitente es el usuario actual, es su propia unión al chat
                                        //Si no entonces es otro usuario que manda mensaje de unión
                                        if(Utils.getCurrentUser().equals(receivedMessage.getSender())) {
                                            // The echo of this user's JOIN confirms the join.
                                            // Later timer runs stop resending it, and the history
                                            // request starts.
                                            joinChat = false;
                                            getActiveChat(receivedMessage);
                                        }
                                        else {
                                            if(chatFrag != null && chatFrag.getmMessageAdapter() != null) {
                                                messageList.add(receivedMessage);
                                                int position = chatFrag.getmMessageAdapter().getItemCount() - 1;
                                                chatFrag.getmMessageRecycler().smoothScrollToPosition(position);
                                                chatFrag.getmMessageAdapter().notifyDataSetChanged();
                                            }
                                        }
                                        break;
                                    case LEAVE:
                                        // Only this user's own LEAVE is acted on. LEAVE messages
                                        // from others are not added to the list.
                                        if(Utils.getCurrentUser().equals(receivedMessage.getSender())) {
                                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                                            builder.setMessage("Ha salido de la conversación");
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Closing the dialog also closes the chat screen.
                                                    finish();
                                                }
                                            });
                                            android.app.AlertDialog alert = builder.create();
                                            alert.show();
                                        }
                                        break;
                                }
                            }
                        });
                if (previous != null) previous.unsubscribe();
            }
        };
        (timer).schedule(timerTask, 0, 30000);
    }

    /**
     * Pide el chat activo con su historial y luego dibuja el fragmento de la conversación
     */

    @Override
    public void getActiveChat(final ChatMessage lastMessage) {
        // Set before the request, so a timeout that comes before any reply still opens the chat.
        timeout = true;
        // XML request for the active chat and its history. The timestamp uses the device locale,
        // and the user name is concatenated as it is.
        final String meuCustomWsPayload = "<Request><Header><Id>12345678</Id><Datetime>" +
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) +
                "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MEUCUST</DestinationSystem></Header>" +
                "<Data><RequestType>Chat.active</RequestType><Parameter Name=\"IDUSER\">" + user + "</Parameter></Data></Request>";

        // A local instance: the MQ field stays the chat channel that sendChat sends on.
        final MQRequestMovistar MQ = MQRequestMovistar.getInstanceMeuCustomer(Funciones.getDeviceId(mContext));
        activeChatSubscription = MQ.sendReplyToMeuCustom(meuCustomWsPayload)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        if(timeout) {
                            // Any error, the 60 s timeout included, hides the loader and the
                            // chat opens without history.
                            e.printStackTrace();
                            if(progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                                tvLoading.setVisibility(View.GONE);
                            }
                            loadChatFragment(null, lastMessage);
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        timeout = false;
                        String stomPayload = stompMessage.getPayload();
                        if(progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                            tvLoading.setVisibility(View.GONE);
                        }
                        //Este Chat es el que llega por el response como el historial de mensajes
                        ChatActive activeChat = null;
                        // If parsing fails, activeChat stays null and the fragment still opens
                        // with only lastMessage.
                        try {
                            String xmlValue = XMLParser.getMNGData(stomPayload);
                            activeChat = gson.fromJson(xmlValue, ChatActive.class);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                        } catch (SAXException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        loadChatFragment(activeChat, lastMessage);

                    }
                });
    }

    /**
     * Fragment visual en donde se genera el chat con los mensajes
     * @param activeChat
     * @param lastMessage
     */

    private void loadChatFragment(ChatActive activeChat, ChatMessage lastMessage) {
        Bundle args = new Bundle();
        // The fragment reads this key in onCreate to pick its title and to route the messages it
        // sends.
        args.putString("routingKey", this.routingKey);
        //Se revisa si obtuvo una respuesta positiva y tiene historial entonces se agrega a la lista
        if (activeChat != null && activeChat.getHistory() != null && activeChat.getHistory().size() > 0) {
            this.messageList.addAll(activeChat.getHistory());
        }

        chatFrag = ChatConversationFragment.newInstance(args);
        // Added before the commit. The fragment builds its adapter in onCreateView, which runs
        // after the transaction executes, so the adapter sees the complete list.
        messageList.add(lastMessage);
        // commitAllowingStateLoss lets the replace go through even if the reply arrives after the
        // activity state was saved. In that case the transaction may not be restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_place, chatFrag).commitAllowingStateLoss();
    }

    /**
     * Comunicación entre activity y ChatConversationFragment
     */

    @Override
    public void onListFragmentInteraction() {}

    @Override
    public void sendChat(ChatMessage message) {
        MQ.sendMessage(gson.toJson(message));
    }

    @Override
    public List<ChatMessage> getMessageList() {
        // Returns the field itself, not a copy. The activity keeps adding to it after the adapter
        // receives it.
        return messageList;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
