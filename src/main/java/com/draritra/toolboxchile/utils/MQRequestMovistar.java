/*
 * Manages STOMP-over-WebSocket connections to a message broker, one per channel: default, Ifaz,
 * SA, Liv, MeuCustom, WifiDesign, Dform and chat. Each channel has a static cached instance and a
 * static StompClient. Each getInstance variant builds its instance from MQConfig, gives it a reply
 * destination made from a random UUID, and opens the connection. Later calls reuse the cached
 * instance while its client reports connected. The send methods post a SEND frame with a reply-to
 * header and return the client's reply Observable. The SA client also carries the per-device queue
 * subscriptions, and the chat client has its own host, endpoint and destinations.
 */
package com.draritra.toolboxchile.utils;

import com.draritra.lib.LifecycleEvent;
import com.draritra.lib.Stomp;
import com.draritra.lib.StompHeader;
import com.draritra.lib.client.StompClient;
import com.draritra.lib.client.StompMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.java_websocket.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * STOMP over WebSocket connection manager
 */
public class MQRequestMovistar {
    // Runtime Editable Parameters
    private String MQ_HOST;
    /**
     * Host and port form the wss URL in the connect methods, while user, pass, heart-beat and
     * virtual host become the connect headers built in init.
     */
    private String MQ_PORT;
    private String MQ_VIRTUAL_HOST;
    private String MQ_USER;
    private String MQ_PASS;
    /**
     * A new random UUID is made for each rebuilt instance and appended to the configured return
     * prefix, so each connection's replies go to their own destination.
     */
    private String MQ_SESS_UID;
    private String MQ_REQUEST_PATH;
    private String MQ_SUBSCRIBE_PATH;
    private String MQ_RETURN_PATH;
    private String MQ_HEART_BEAT;
    private String MQ_REQUEST_NULL;

    // Chat Parameters
    private String MQ_SUBSCRIBE;
    /**
     * These chat destinations are set only by getInstanceChat. MQ_SUBSCRIBE is the prefix of the
     * chat topic, and the other two are SEND destinations for messages and for adding users.
     */
    private String MQ_SEND_MESSAGE;
    private String MQ_ADD_USER;

    /**
     * Device identifier that subscribeQueue and subscribeQueueNotificaciones place in the queue
     * names.
     */
    private String IMEI;
    /**
     * One cached instance per channel. Each getInstance variant replaces its field when the field
     * is null or when its paired client no longer reports connected.
     */
    private static MQRequestMovistar mInstance;
    private static MQRequestMovistar mInstanceIfaz;
    private static MQRequestMovistar mInstanceSA;
    private static MQRequestMovistar mInstanceLiv;
    private static MQRequestMovistar mInstanceMeuCustom;
    private static MQRequestMovistar mInstanceWifiDesign;
    private static MQRequestMovistar mInstanceDform;
    private static MQRequestMovistar mInstanceChat;
    /**
     * Clients are static and belong to a channel, not to an instance. Every instance's send method
     * for a channel uses the same client, and a rebuild overwrites the client that older
     * references still reach.
     */
    private static StompClient mStompClient;
    private static StompClient mStompClientSA;
    private static StompClient mStompClientIfaz;
    private static StompClient mStompClientLiv;
    private static StompClient mStompClientMeuCustom;
    private static StompClient mStompClientWifiDesign;
    private static StompClient mStompClientDform;
    private static StompClient mStompClientChat;
    /**
     * Connect headers shared by every client except chat. init clears and refills them on each
     * construction, so a client connects with whatever the most recently constructed instance
     * wrote.
     */
    private static List<StompHeader> stompConnectHeaders = new ArrayList<>();
    private static List<StompHeader> stompSendHeaders = new ArrayList<>();
    private static final String TAG = "MQRequestMovistar";

    /**
     * Returns the default-channel instance, rebuilding and reconnecting it when none exists or
     * mStompClient is no longer connected. The null check comes first, so isConnected is reached
     * only after connectStomp has stored a client. Unlike the other variants, IMEI is updated on
     * every call, so the cached instance carries the latest caller's value.
     */
    public static MQRequestMovistar getInstance(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstance == null || !mStompClient.isConnected()) {
            // The constructor rewrites the shared connect headers from these config values before
            // connectStomp reads them below.
            mInstance = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstance.MQ_HOST = conf.getMqHost();
            mInstance.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstance.MQ_PORT = conf.getMqPort();
            mInstance.MQ_USER = conf.getMqUser();
            mInstance.MQ_PASS = conf.getMqPass();
            mInstance.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstance.MQ_REQUEST_PATH = conf.getMqRequestPath();
            mInstance.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            // Reply destination is the configured prefix plus this session's UUID. For example,
            // prefix "/r/" and UUID "u1" give "/r/u1".
            mInstance.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstance.MQ_SESS_UID;
            mInstance.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstance.MQ_REQUEST_NULL = conf.getMqRequestNull();
            // Connecting comes last because connectStomp builds its URL from MQ_HOST and MQ_PORT,
            // which are only assigned above.
            mInstance.connectStomp();
        }
        // Assigned outside the if, so a reused instance still takes the imei of the current call.
        mInstance.IMEI = imei;

        return mInstance;
    }

    /**
     * Same pattern as getInstance for the Ifaz channel, with its request path taken from
     * getIfazRequestPath. IMEI is set only when the instance is rebuilt, so later calls with
     * another imei keep the earlier value.
     */
    public static MQRequestMovistar getInstanceIfaz(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceIfaz == null || !mStompClientIfaz.isConnected()) {
            mInstanceIfaz = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceIfaz.MQ_HOST = conf.getMqHost();
            mInstanceIfaz.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceIfaz.MQ_PORT = conf.getMqPort();
            mInstanceIfaz.MQ_USER = conf.getMqUser();
            mInstanceIfaz.MQ_PASS = conf.getMqPass();
            mInstanceIfaz.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceIfaz.MQ_REQUEST_PATH = conf.getIfazRequestPath();
            mInstanceIfaz.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceIfaz.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceIfaz.MQ_SESS_UID;
            mInstanceIfaz.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceIfaz.MQ_REQUEST_NULL = conf.getMqRequestNull();
            mInstanceIfaz.IMEI = imei;
            mInstanceIfaz.connectStompIfaz();
        }
        return mInstanceIfaz;
    }

    /**
     * Liv-channel variant with the request path from getMqRequestPathLiv. MQ_REQUEST_NULL is not
     * assigned here, and IMEI is set only on rebuild.
     */
    public static MQRequestMovistar getInstanceLiv(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceLiv == null || !mStompClientLiv.isConnected()) {
            mInstanceLiv = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceLiv.MQ_HOST = conf.getMqHost();
            mInstanceLiv.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceLiv.MQ_PORT = conf.getMqPort();
            mInstanceLiv.MQ_USER = conf.getMqUser();
            mInstanceLiv.MQ_PASS = conf.getMqPass();
            mInstanceLiv.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceLiv.MQ_REQUEST_PATH = conf.getMqRequestPathLiv();
            mInstanceLiv.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceLiv.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceLiv.MQ_SESS_UID;
            mInstanceLiv.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceLiv.IMEI = imei;
            mInstanceLiv.connectStompLiv();
        }
        return mInstanceLiv;
    }

    /**
     * MeuCustom-channel variant with the request path from getMeuCustRequestPath. IMEI is set only
     * on rebuild, and the connection goes through connectStompMeuCustomer.
     */
    public static MQRequestMovistar getInstanceMeuCustomer(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceMeuCustom == null || !mStompClientMeuCustom.isConnected()) {
            mInstanceMeuCustom = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceMeuCustom.MQ_HOST = conf.getMqHost();
            mInstanceMeuCustom.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceMeuCustom.MQ_PORT = conf.getMqPort();
            mInstanceMeuCustom.MQ_USER = conf.getMqUser();
            mInstanceMeuCustom.MQ_PASS = conf.getMqPass();
            mInstanceMeuCustom.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceMeuCustom.MQ_REQUEST_PATH = conf.getMeuCustRequestPath();
            mInstanceMeuCustom.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceMeuCustom.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceMeuCustom.MQ_SESS_UID;
            mInstanceMeuCustom.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceMeuCustom.IMEI = imei;
            mInstanceMeuCustom.connectStompMeuCustomer();
        }
        return mInstanceMeuCustom;
    }

    /**
     * Chat variant. It uses the chat host and port and the three chat destinations in place of
     * request and subscribe paths. Its reply path uses a fresh UUID that is not kept in
     * MQ_SESS_UID. Credentials still pass through the constructor, but connectStompChat does not
     * send the connect headers.
     */
    public static MQRequestMovistar getInstanceChat() {
        MQConfig conf = new MQConfig();
        if (mInstanceChat == null || !mStompClientChat.isConnected()) {
            mInstanceChat = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceChat.MQ_HOST = conf.getMqChatHost();
            mInstanceChat.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceChat.MQ_PORT = conf.getMqChatPort();
            mInstanceChat.MQ_SUBSCRIBE = conf.getMqSubscribe();
            mInstanceChat.MQ_SEND_MESSAGE = conf.getMqChatSendMessage();
            mInstanceChat.MQ_ADD_USER = conf.getMqChatAddUser();
            mInstanceChat.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceChat.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + UUID.randomUUID().toString();
            mInstanceChat.connectStompChat();
        }
        return mInstanceChat;
    }

    /**
     * Returns the cached chat instance without checking or opening a connection. It is null before
     * the first getInstanceChat and after disconnectStompChat.
     */
    public static MQRequestMovistar getmInstanceChat() {
        return mInstanceChat;
    }

    /**
     * Replaces the cached chat instance directly. Setting null makes the next getInstanceChat
     * rebuild, while mStompClientChat is left untouched here.
     */
    public static void setmInstanceChat(MQRequestMovistar mInstanceChat) {
        MQRequestMovistar.mInstanceChat = mInstanceChat;
    }

    /**
     * WifiDesign-channel variant with the request path from getWfRequestPath. IMEI is set only
     * when rebuilt.
     */
    public static MQRequestMovistar getInstanceWifiDesign(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceWifiDesign == null || !mStompClientWifiDesign.isConnected()) {
            mInstanceWifiDesign = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceWifiDesign.MQ_HOST = conf.getMqHost();
            mInstanceWifiDesign.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceWifiDesign.MQ_PORT = conf.getMqPort();
            mInstanceWifiDesign.MQ_USER = conf.getMqUser();
            mInstanceWifiDesign.MQ_PASS = conf.getMqPass();
            mInstanceWifiDesign.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceWifiDesign.MQ_REQUEST_PATH = conf.getWfRequestPath();
            mInstanceWifiDesign.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceWifiDesign.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceWifiDesign.MQ_SESS_UID;
            mInstanceWifiDesign.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceWifiDesign.IMEI = imei;
            mInstanceWifiDesign.connectStompWifiDesign();
        }
        return mInstanceWifiDesign;
    }

    /**
     * Dform-channel variant with the request path from getFdRequestPath. IMEI is set only when
     * rebuilt.
     */
    public static MQRequestMovistar getInstanceDform(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceDform == null || !mStompClientDform.isConnected()) {
            mInstanceDform = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceDform.MQ_HOST = conf.getMqHost();
            mInstanceDform.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceDform.MQ_PORT = conf.getMqPort();
            mInstanceDform.MQ_USER = conf.getMqUser();
            mInstanceDform.MQ_PASS = conf.getMqPass();
            mInstanceDform.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceDform.MQ_REQUEST_PATH = conf.getFdRequestPath();
            mInstanceDform.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceDform.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceDform.MQ_SESS_UID;
            mInstanceDform.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceDform.IMEI = imei;
            mInstanceDform.connectStompDform();
        }
        return mInstanceDform;
    }

    /**
     * SA-channel variant. It connects on the notifications port from getMqPortNotifications but
     * keeps the default request path. Its client is the one subscribeQueue and
     * subscribeQueueNotificaciones subscribe on.
     */
    public static MQRequestMovistar getInstanceSA(String imei) {
        MQConfig conf = new MQConfig();
        if (mInstanceSA == null || !mStompClientSA.isConnected()) {
            mInstanceSA = new MQRequestMovistar(conf.getMqUser(), conf.getMqPass(), conf.getMqHeartBeat(), conf.getMqVirtualHost());
            mInstanceSA.MQ_HOST = conf.getMqHost();
            mInstanceSA.MQ_VIRTUAL_HOST = conf.getMqVirtualHost();
            mInstanceSA.MQ_PORT = conf.getMqPortNotifications();
            mInstanceSA.MQ_USER = conf.getMqUser();
            mInstanceSA.MQ_PASS = conf.getMqPass();
            mInstanceSA.MQ_SESS_UID = UUID.randomUUID().toString();
            mInstanceSA.MQ_REQUEST_PATH = conf.getMqRequestPath();
            mInstanceSA.MQ_SUBSCRIBE_PATH = conf.getMqSubscribePath();
            mInstanceSA.MQ_RETURN_PATH = conf.getMqReturnUniquePath() + mInstanceSA.MQ_SESS_UID;
            mInstanceSA.MQ_HEART_BEAT = conf.getMqHeartBeat();
            mInstanceSA.MQ_REQUEST_NULL = conf.getMqRequestNull();
            mInstanceSA.IMEI = imei;
            mInstanceSA.connectStompSA();
        }

        return mInstanceSA;
    }

    /**
     * Private, so instances come only from the getInstance variants. The four values are stored
     * before init so that the headers it builds carry them.
     */
    private MQRequestMovistar(String user, String pass, String heartBeat, String virtualHost) {
        this.MQ_VIRTUAL_HOST = virtualHost;
        this.MQ_USER = user;
        this.MQ_PASS = pass;
        this.MQ_HEART_BEAT = heartBeat;
        init();
    }

    /**
     * Clearing first keeps the shared list at exactly four headers. Without it, each new instance
     * would append another login, passcode, heart-beat and host set to the list every client
     * connects with.
     */
    private void init() {
        stompConnectHeaders.clear();
        stompConnectHeaders.add(new StompHeader("login", MQ_USER));
        stompConnectHeaders.add(new StompHeader("passcode", MQ_PASS));
        stompConnectHeaders.add(new StompHeader("heart-beat", MQ_HEART_BEAT));
        stompConnectHeaders.add(new StompHeader("host", MQ_VIRTUAL_HOST));
    }

    /**
     * Builds a SEND frame to MQ_REQUEST_PATH with this instance's MQ_RETURN_PATH as reply-to, and
     * returns the default client's sendReplyTo Observable. Each ampersand becomes the letter y
     * first, so "a&b" is sent as "ayb". A null request throws NullPointerException at replace.
     */
    public Observable<StompMessage> sendReplyTo(String request) {
        request = request.replace("&", "y");
        // A new header list is built on each call, so separate sends never share header objects.
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClient.sendReplyTo(message);
    }

    /**
     * Same frame as sendReplyTo, sent through mStompClientIfaz. Destination and reply-to come from
     * the instance this is called on, so call it on the getInstanceIfaz instance to pair the Ifaz
     * request path with the Ifaz client.
     */
    public Observable<StompMessage> sendReplyToIfaz(String request) {
        request = request.replace("&", "y");
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClientIfaz.sendReplyTo(message);
    }

    /**
     * Same frame sent through mStompClientLiv; the paths come from the instance called on.
     */
    public Observable<StompMessage> sendReplyToLiv(String request) {
        request = request.replace("&", "y");
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClientLiv.sendReplyTo(message);
    }

    /**
     * Same frame sent through mStompClientMeuCustom; the paths come from the instance called on.
     */
    public Observable<StompMessage> sendReplyToMeuCustom(String request) {
        request = request.replace("&", "y");
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClientMeuCustom.sendReplyTo(message);
    }

    /**
     * Same frame sent through mStompClientWifiDesign; the paths come from the instance called on.
     */
    public Observable<StompMessage> sendReplyToWifiDesign(String request) {
        request = request.replace("&", "y");
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClientWifiDesign.sendReplyTo(message);
    }

    /**
     * Same frame sent through mStompClientDform; the paths come from the instance called on.
     */
    public Observable<StompMessage> sendReplyToDform(String request) {
        request = request.replace("&", "y");
        List<StompHeader> stompSendHeaders = new ArrayList<>();
        stompSendHeaders.add(new StompHeader("destination", MQ_REQUEST_PATH));
        stompSendHeaders.add(new StompHeader("reply-to", MQ_RETURN_PATH));
        StompMessage message = new StompMessage("SEND", stompSendHeaders, request);
        return mStompClientDform.sendReplyTo(message);
    }

    public void connectStomp() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClient = Stomp.over(WebSocket.class, url);

        mStompClient.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        // OPENED, ERROR and CLOSED each just break, so no lifecycle event changes
                        // any state here.
                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        // Connects with the shared headers as they stand now, which are those written by the most
        // recent constructor.
        mStompClient.connect(stompConnectHeaders, true);
    }

    /**
     * Same as connectStomp, but the client is stored in mStompClientIfaz, which getInstanceIfaz
     * checks and sendReplyToIfaz uses.
     */
    public void connectStompIfaz() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientIfaz = Stomp.over(WebSocket.class, url);

        mStompClientIfaz.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientIfaz.connect(stompConnectHeaders, true);
    }

    /**
     * Same as connectStomp for mStompClientSA. MQ_PORT here holds the notifications port set by
     * getInstanceSA.
     */
    public void connectStompSA() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientSA = Stomp.over(WebSocket.class, url);

        mStompClientSA.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientSA.connect(stompConnectHeaders, true);
    }

    /**
     * Same as connectStomp, storing the client in mStompClientLiv.
     */
    public void connectStompLiv() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientLiv = Stomp.over(WebSocket.class, url);

        mStompClientLiv.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientLiv.connect(stompConnectHeaders, true);
    }

    /**
     * Same as connectStomp, storing the client in mStompClientMeuCustom.
     */
    public void connectStompMeuCustomer() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientMeuCustom = Stomp.over(WebSocket.class, url);

        mStompClientMeuCustom.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientMeuCustom.connect(stompConnectHeaders, true);
    }

    /**
     * Same as connectStomp, storing the client in mStompClientWifiDesign.
     */
    public void connectStompWifiDesign() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientWifiDesign = Stomp.over(WebSocket.class, url);

        mStompClientWifiDesign.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientWifiDesign.connect(stompConnectHeaders, true);
    }

    /**
     * Chat connection uses the chat host and port from getInstanceChat, and its endpoint path is
     * /appws rather than /ws.
     */
    public void connectStompChat() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/appws";

        mStompClientChat = Stomp.over(WebSocket.class, url);

        mStompClientChat.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        // Passing null instead of stompConnectHeaders means no login, passcode, heart-beat or host
        // headers from the shared list go to this client.
        mStompClientChat.connect(null, true);

    }

    /**
     * Same as connectStomp, storing the client in mStompClientDform.
     */
    public void connectStompDform() {
        String url = "wss://" + MQ_HOST + ":" + MQ_PORT + "/ws";

        mStompClientDform = Stomp.over(WebSocket.class, url);

        mStompClientDform.lifecycle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LifecycleEvent>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(LifecycleEvent lifecycleEvent) {

                        switch (lifecycleEvent.getType()) {

                            case OPENED:
                                break;

                            case ERROR:
                                break;

                            case CLOSED:
                                break;
                        }
                    }
                });

        mStompClientDform.connect(stompConnectHeaders, true);
    }

    //suscribe queue use ONLY for chat
    public Observable<StompMessage> subscribeQueueChat(String headId, final String addUser) {
        // Returns topicChat's Observable for the chat topic, which is the subscribe prefix plus
        // headId; "/topic/" and "42" give "/topic/42". The Subscriber passed along sends the
        // add-user frame once it completes.
        String subscribe = MQ_SUBSCRIBE + headId;
        // Copied into a final local so the callback uses the add-user destination as it stood when
        // this method ran.
        final String senderAddUser = MQ_ADD_USER;
        return mStompClientChat.topicChat(subscribe, new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                // A null addUser sends nothing. Otherwise, a SEND frame with addUser as body goes
                // to the add-user destination and is subscribed to at once.
                if (addUser != null) {
                    mStompClientChat.send(new StompMessage("SEND",
                            Collections.singletonList(new StompHeader("destination", senderAddUser)),
                            addUser)).subscribe();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Disconnects both the default and SA clients, so both getInstance and getInstanceSA must have
     * run first. Only mInstance is cleared; mInstanceSA stays cached, and getInstanceSA rebuilds
     * it once its client reports not connected.
     */
    public void disconnect() {
        mStompClient.disconnect();
        mStompClientSA.disconnect();
        mInstance = null;
    }

    /**
     * Clearing mInstanceChat after disconnecting makes the next getInstanceChat build a new
     * instance and client.
     */
    public void disconnectStompChat() {
        mStompClientChat.disconnect();
        mInstanceChat = null;
    }

    /**
     * Transformer for Observable.compose. Upstream work is subscribed on the io scheduler, items
     * arrive on the Android main thread, and unsubscription runs on a new thread. It reads no
     * instance state.
     */
    public <T> Observable.Transformer<T, T> applySchedulers() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                return observable
                        .unsubscribeOn(Schedulers.newThread())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Returns the static default client, the same one whichever instance this is called on.
     */
    public StompClient getStompClient() {
        return mStompClient;
    }

    /**
     * Returns the static SA client, the same one whichever instance this is called on.
     */
    public StompClient getStompClientSA() {
        return mStompClientSA;
    }

    /**
     * Subscribes on the SA client to MQ_SUBSCRIBE_PATH + "/" + IMEI; "/q" and "123" give "/q/123".
     * Path and IMEI come from the instance called on, and a null IMEI yields "/q/null".
     */
    public Observable<StompMessage> subscribeQueue() {
        String queue = MQ_SUBSCRIBE_PATH + "/" + IMEI;
        return mStompClientSA.topic(queue);
    }

    /**
     * Same device queue with a "-NOT" suffix, such as "/q/123-NOT", so notifications arrive on
     * their own queue on the SA client.
     */
    public Observable<StompMessage> subscribeQueueNotificaciones() {
        String queue = MQ_SUBSCRIBE_PATH + "/" + IMEI + "-NOT";
        return mStompClientSA.topic(queue);
    }

    public String getIMEI() {
        return IMEI;
    }

    /**
     * Sends deviceId as the body to the chat add-user destination and subscribes at once with no
     * callbacks, so the caller gets no result back.
     */
    public void addUser(String deviceId) {
        mStompClientChat.send(MQ_ADD_USER, deviceId).subscribe();
    }

    /**
     * Sends message to the chat send destination and subscribes at once with no callbacks;
     * mStompClientChat must exist, so getInstanceChat must have run first.
     */
    public void sendMessage(String message) {
        mStompClientChat.send(MQ_SEND_MESSAGE, message).subscribe();
    }
}
