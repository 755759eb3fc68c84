// Stand-in for the MEU customer chat server: STOMP 1.2 over WebSocket (wss://chat-qa.example:8181/appws).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A client SUBSCRIBEs to /topic/ROUTINGKEY and SENDs ChatMessage JSON to /app/chat.addUser (JOIN)
 * or /app/chat.sendMessage (CHAT); both are relayed as MESSAGE frames to every subscriber of
 * /topic/{topicRoute of the message}. Kept in data set meu_chats: the routing key each sender
 * joined last (users) and each routing key's CHAT messages (topics), which Chat.active answers.
 */
final class ChatServer extends WebSocketServer {

    static final String ADD_USER = "/app/chat.addUser";
    static final String SEND_MESSAGE = "/app/chat.sendMessage";
    static final String TOPIC = "/topic/";

    private final DataStore data;
    private final AtomicLong ids = new AtomicLong();

    private ChatServer(InetSocketAddress address, DataStore data) {
        super(address, Collections.<Draft>singletonList(new Draft_6455(Collections.emptyList(),
                Arrays.<IProtocol>asList(new Protocol("v12.stomp"), new Protocol("")))));
        this.data = data;
    }

    static void start(DataStore data) {
        int port = Integer.getInteger("stubs.chat.port", 8181);
        try {
            ChatServer server = new ChatServer(new InetSocketAddress("127.0.0.1", port), data);
            server.setReuseAddr(true);
            server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls()));
            server.start();
        } catch (Exception e) {
            Backend.log("chat server not started: " + e);
        }
    }

    /** The stand-ins' certificate and key (stubs/run/tls, next to the state folder). */
    private static SSLContext tls() throws Exception {
        Path dir = Path.of(System.getProperty("stubs.tls",
                Path.of(System.getProperty("stubs.state", "target/state")).toAbsolutePath().getParent().resolve("tls").toString()));
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("cert.pem"))));
        String pem = Files.readString(dir.resolve("key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("chat", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void onStart() {
        Backend.log("chat server on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/appws")) {
            conn.close(1008, "unknown path " + handshake.getResourceDescriptor());
            return;
        }
        // Subscription id -> destination, per connection.
        conn.setAttachment(new ConcurrentHashMap<String, String>());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        // Any content-length header is ignored and every NUL ends a frame, so a NUL inside a body
        // cuts the frame short. In STOMP 1.2, content-length lets a body contain NUL bytes.
        for (String part : text.split("\0")) {
            String raw = part.replaceFirst("^[\r\n]+", "");
            if (!raw.isEmpty()) {
                try {
                    frame(conn, Frame.parse(raw));
                } catch (Exception e) {
                    Backend.log("chat: bad frame (" + e + ")");
                    // The connection stays open after this ERROR. STOMP 1.2 has the server close
                    // the connection just after it sends an ERROR frame.
                    conn.send(Frame.compile("ERROR", Map.of("message", "invalid frame"), String.valueOf(e.getMessage())));
                }
            }
        }
    }

    private void frame(WebSocket conn, Frame frame) throws Exception {
        Map<String, String> subscriptions = conn.getAttachment();
        switch (frame.command) {
            case "CONNECT":
            case "STOMP":
                conn.send(Frame.compile("CONNECTED", Map.of("version", "1.2", "heart-beat", "0,0"), ""));
                break;
            case "SUBSCRIBE":
                subscriptions.put(frame.headers.get("id"), frame.headers.get("destination"));
                break;
            case "UNSUBSCRIBE":
                subscriptions.remove(frame.headers.get("id"));
                break;
            case "SEND":
                send(frame.headers.getOrDefault("destination", ""), frame.body);
                break;
            case "DISCONNECT":
                // Only DISCONNECT is answered with a RECEIPT, and a receipt header on SUBSCRIBE,
                // SEND or UNSUBSCRIBE is ignored. STOMP 1.2 answers a receipt header on any client
                // frame other than CONNECT.
                if (frame.headers.containsKey("receipt")) {
                    conn.send(Frame.compile("RECEIPT", Map.of("receipt-id", frame.headers.get("receipt")), ""));
                }
                conn.close();
                break;
            default:
                // As after a frame that fails to parse, the connection is left open after this
                // ERROR, whereas STOMP 1.2 closes it.
                conn.send(Frame.compile("ERROR", Map.of("message", "unknown command " + frame.command), ""));
        }
    }

    private void send(String destination, String body) throws Exception {
        JsonObject message = JsonParser.parseString(body).getAsJsonObject();
        String route = DataStore.str(message, "topicRoute");
        String sender = DataStore.str(message, "sender");
        synchronized (data) {
            JsonObject chats = data.object("meu_chats");
            if (destination.equals(ADD_USER)) {
                chats.getAsJsonObject("users").addProperty(sender, route);
            } else if (destination.equals(SEND_MESSAGE)) {
                JsonObject topics = chats.getAsJsonObject("topics");
                if (!topics.has(route)) {
                    topics.add(route, new JsonArray());
                }
                topics.getAsJsonArray(route).add(message);
            } else {
                throw new IllegalArgumentException("unknown destination " + destination);
            }
            data.save("meu_chats");
        }
        int delivered = 0;
        for (WebSocket conn : getConnections()) {
            Map<String, String> subscriptions = conn.getAttachment();
            if (subscriptions == null) {
                continue;
            }
            for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
                if (subscription.getValue().equals(TOPIC + route)) {
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("destination", TOPIC + route);
                    headers.put("subscription", subscription.getKey());
                    headers.put("message-id", "chat-" + ids.incrementAndGet());
                    headers.put("content-type", "application/json");
                    conn.send(Frame.compile("MESSAGE", headers, body));
                    delivered++;
                }
            }
        }
        Backend.log("chat " + destination + " " + sender + " -> " + TOPIC + route + " (" + delivered + " subscribers)");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        Backend.log("chat server: " + e);
    }

    /** One STOMP frame: command, headers (first one of a name wins), body. */
    static final class Frame {
        final String command;
        final Map<String, String> headers = new LinkedHashMap<>();
        final String body;

        private Frame(String command, String body) {
            this.command = command;
            this.body = body;
        }

        static Frame parse(String raw) {
            int blank = raw.indexOf("\n\n");
            List<String> lines = new ArrayList<>(Arrays.asList((blank < 0 ? raw : raw.substring(0, blank)).split("\r?\n")));
            Frame frame = new Frame(lines.remove(0).trim(), blank < 0 ? "" : raw.substring(blank + 2));
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Header names and values are kept as sent: the STOMP 1.2 escapes \c, \n, \r
                    // and \\ are not decoded here, and compile does not escape them. The standard
                    // requires this for every frame other than CONNECT and CONNECTED.
                    frame.headers.putIfAbsent(line.substring(0, colon), line.substring(colon + 1));
                }
            }
            return frame;
        }

        static String compile(String command, Map<String, String> headers, String body) {
            StringBuilder out = new StringBuilder(command).append('\n');
            headers.forEach((key, value) -> out.append(key).append(':').append(value).append('\n'));
            return out.append('\n').append(body).append('\0').toString();
        }
    }
}
