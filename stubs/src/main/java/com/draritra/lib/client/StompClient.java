// Stand-in for the STOMP client library (com.draritra.lib) that the app's build lacks.
package com.draritra.lib.client;

import com.draritra.lib.LifecycleEvent;
import com.draritra.lib.StompHeader;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.Subscriptions;

/**
 * A STOMP 1.2 session over one WebSocket (ws or wss). connect() is asynchronous: frames sent
 * before the broker answers CONNECTED wait in order and go out right after it. Heart-beats are
 * not used (0,0).
 *
 * Each subscriber of topic()/topicChat() gets its own STOMP subscription id: SUBSCRIBE when it
 * subscribes, UNSUBSCRIBE when it unsubscribes. sendReplyTo() sends a SEND frame carrying
 * reply-to (RabbitMQ /temp-queue/...) and a correlation-id, and emits the one MESSAGE frame that
 * answers it, then completes. RabbitMQ delivers such replies with a subscription header equal to
 * the reply-to value; a reply that carries a correlation-id only goes to the request with that id.
 */
public class StompClient {

    private static final int CONNECT_TIMEOUT_MS = 15000;

    private final URI uri;
    private final Subject<LifecycleEvent, LifecycleEvent> lifecycle =
            PublishSubject.<LifecycleEvent>create().toSerialized();
    private final List<Outgoing> waiting = new ArrayList<>();
    private final Map<String, Subscriber<? super StompMessage>> topics = new ConcurrentHashMap<>();
    private final List<Reply> replies = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile Socket socket;
    private volatile boolean connected;

    public StompClient(String url) {
        this.uri = URI.create(url);
    }

    public Observable<LifecycleEvent> lifecycle() {
        return lifecycle.asObservable();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the socket and sends CONNECT with the given headers (null means none). With reconnect,
     * a socket already open is dropped and a new one made; without it, a live session is kept.
     */
    public synchronized void connect(List<StompHeader> headers, boolean reconnect) {
        if (socket != null) {
            if (connected && !reconnect) {
                return;
            }
            socket.close();
            connected = false;
        }
        List<StompHeader> connectHeaders = new ArrayList<>();
        connectHeaders.add(new StompHeader("accept-version", "1.2"));
        if (headers != null) {
            connectHeaders.addAll(headers);
        }
        StompMessage connect = new StompMessage("CONNECT", connectHeaders, null);
        if (connect.findHeader("heart-beat") == null) {
            connectHeaders.add(new StompHeader("heart-beat", "0,0"));
        }
        socket = new Socket(uri, connect.compile());
        if ("wss".equalsIgnoreCase(uri.getScheme())) {
            try {
                // The JVM's default context, so the trust store given as JVM settings applies.
                socket.setSocketFactory(SSLContext.getDefault().getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR));
                return;
            }
        }
        socket.connect();
    }

    public void disconnect() {
        Socket closing;
        synchronized (this) {
            if (connected) {
                write(frame("DISCONNECT"));
            }
            connected = false;
            waiting.clear();
            closing = socket;
            // A connect still under way is dropped too: its socket's events are ignored from now on.
            socket = null;
        }
        if (closing != null) {
            closing.close();
        }
    }

    public Observable<StompMessage> topic(String destination) {
        return topicChat(destination, null);
    }

    /**
     * Like topic(), and calls onSubscribed.onCompleted() once the SUBSCRIBE frame went out.
     */
    public Observable<StompMessage> topicChat(String destination, Subscriber<Void> onSubscribed) {
        return Observable.unsafeCreate(subscriber -> {
            String id = "sub-" + ids.incrementAndGet();
            topics.put(id, subscriber);
            subscriber.add(Subscriptions.create(() -> {
                if (topics.remove(id) != null) {
                    transmit(frame("UNSUBSCRIBE", "id", id), null);
                }
            }));
            transmit(frame("SUBSCRIBE", "id", id, "destination", destination, "ack", "auto"),
                    onSubscribed == null ? null : onSubscribed::onCompleted);
        });
    }

    /**
     * Sends the frame when subscribed to, and completes once it went out.
     */
    public Observable<Void> send(StompMessage message) {
        return Observable.unsafeCreate(subscriber -> transmit(message.compile(), subscriber::onCompleted));
    }

    public Observable<Void> send(String destination, String body) {
        return send(new StompMessage("SEND",
                Collections.singletonList(new StompHeader("destination", destination)), body));
    }

    public Observable<StompMessage> sendReplyTo(StompMessage message) {
        return Observable.unsafeCreate(subscriber -> {
            List<StompHeader> headers = new ArrayList<>(message.getHeaders());
            String correlationId = message.findHeader("correlation-id");
            if (correlationId == null) {
                correlationId = UUID.randomUUID().toString();
                headers.add(new StompHeader("correlation-id", correlationId));
            }
            Reply reply = new Reply(message.findHeader("reply-to"), correlationId, subscriber);
            replies.add(reply);
            subscriber.add(Subscriptions.create(() -> replies.remove(reply)));
            transmit(new StompMessage(message.getCommand(), headers, message.getPayload()).compile(), null);
        });
    }

    /** Writes the frame now if the session is up, else queues it; then runs "then" once sent. */
    private void transmit(String frame, Runnable then) {
        synchronized (this) {
            if (!connected) {
                waiting.add(new Outgoing(frame, then));
                return;
            }
            write(frame);
        }
        if (then != null) {
            then.run();
        }
    }

    private void write(String frame) {
        try {
            socket.send(frame);
        } catch (WebsocketNotConnectedException e) {
            // The socket closed meanwhile: the frame is lost, as on a real network failure.
        }
    }

    private void onFrame(Socket from, StompMessage frame) {
        switch (frame.getCommand()) {
            case "CONNECTED":
                List<Outgoing> sent;
                synchronized (this) {
                    // A socket dropped or replaced since its message arrived no longer speaks for the session.
                    if (socket != from) {
                        return;
                    }
                    connected = true;
                    sent = new ArrayList<>(waiting);
                    waiting.clear();
                    for (Outgoing outgoing : sent) {
                        write(outgoing.frame);
                    }
                }
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED));
                for (Outgoing outgoing : sent) {
                    if (outgoing.then != null) {
                        outgoing.then.run();
                    }
                }
                break;
            case "MESSAGE":
                deliver(frame);
                break;
            case "ERROR":
                // STOMP ends the session after an ERROR frame; close our side too.
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR));
                socket.close();
                break;
            default:
                break;
        }
    }

    private void deliver(StompMessage message) {
        String subscription = message.findHeader("subscription");
        Subscriber<? super StompMessage> topic = subscription == null ? null : topics.get(subscription);
        if (topic != null) {
            topic.onNext(message);
            return;
        }
        String destination = message.findHeader("destination");
        String correlationId = message.findHeader("correlation-id");
        for (Reply reply : replies) {
            boolean sameQueue = reply.replyTo != null
                    && (reply.replyTo.equals(subscription) || reply.replyTo.equals(destination));
            if (sameQueue && (correlationId == null || correlationId.equals(reply.correlationId))
                    && replies.remove(reply)) {
                reply.subscriber.onNext(message);
                reply.subscriber.onCompleted();
                return;
            }
        }
    }

    private static String frame(String command, String... keysAndValues) {
        List<StompHeader> headers = new ArrayList<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            headers.add(new StompHeader(keysAndValues[i], keysAndValues[i + 1]));
        }
        return new StompMessage(command, headers, null).compile();
    }

    private static class Outgoing {
        final String frame;
        final Runnable then;

        Outgoing(String frame, Runnable then) {
            this.frame = frame;
            this.then = then;
        }
    }

    private static class Reply {
        final String replyTo;
        final String correlationId;
        final Subscriber<? super StompMessage> subscriber;

        Reply(String replyTo, String correlationId, Subscriber<? super StompMessage> subscriber) {
            this.replyTo = replyTo;
            this.correlationId = correlationId;
            this.subscriber = subscriber;
        }
    }

    /** The WebSocket of one connect() call; events of a replaced socket are ignored. */
    private class Socket extends WebSocketClient {

        private final String connectFrame;

        Socket(URI uri, String connectFrame) {
            super(uri, new Draft_6455(Collections.emptyList(), Arrays.<IProtocol>asList(
                    new Protocol("v12.stomp"), new Protocol(""))), null, CONNECT_TIMEOUT_MS);
            this.connectFrame = connectFrame;
        }

        private boolean current() {
            synchronized (StompClient.this) {
                return socket == this;
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!current()) {
                close();
                return;
            }
            send(connectFrame);
        }

        @Override
        public void onMessage(String text) {
            if (!current()) {
                return;
            }
            // One WebSocket message may hold several frames; bare EOLs are heart-beats.
            for (String part : text.split("\0")) {
                String frame = part.replaceFirst("^[\r\n]+", "");
                if (!frame.isEmpty()) {
                    onFrame(this, StompMessage.parse(frame));
                }
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            onMessage(StandardCharsets.UTF_8.decode(bytes).toString());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (current()) {
                connected = false;
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED));
            }
        }

        @Override
        public void onError(Exception e) {
            if (current()) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR));
            }
        }
    }
}
