// Stand-in for the customer's side of the MEU chat (the customer's own chat client): run by stubs/customer.
package stubs.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * ChatCustomer ROUTINGKEY [MESSAGE...]: connects to the chat server, subscribes to the routing
 * key's topic, joins it, sends the message (if any) and prints what arrives on the topic for
 * customer.wait seconds.
 */
public final class ChatCustomer {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ChatCustomer ROUTINGKEY [MESSAGE...]");
            System.exit(2);
        }
        String route = args[0];
        String text = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
        String name = System.getProperty("customer.name", "Cliente");
        URI uri = URI.create(System.getProperty("chat.url", "wss://chat-qa.example:8181/appws"));
        CountDownLatch connected = new CountDownLatch(1);

        WebSocketClient client = new WebSocketClient(uri, new Draft_6455(Collections.emptyList(),
                Arrays.<IProtocol>asList(new Protocol("v12.stomp"), new Protocol("")))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                send(ChatServer.Frame.compile("CONNECT", Map.of("accept-version", "1.2", "host", uri.getHost()), ""));
            }

            @Override
            public void onMessage(String message) {
                // Every NUL ends a frame here, and content-length is never read. A body holding a
                // NUL byte would be cut short, unlike STOMP 1.2, where content-length lets a body
                // carry NULs.
                for (String part : message.split("\0")) {
                    String raw = part.replaceFirst("^[\r\n]+", "");
                    if (raw.isEmpty()) {
                        continue;
                    }
                    ChatServer.Frame frame = ChatServer.Frame.parse(raw);
                    if (frame.command.equals("CONNECTED")) {
                        connected.countDown();
                    } else if (frame.command.equals("MESSAGE")) {
                        JsonObject chat = JsonParser.parseString(frame.body).getAsJsonObject();
                        String type = DataStore.str(chat, "type");
                        System.out.println(DataStore.str(chat, "sender")
                                + (type.equals("CHAT") ? ": " + DataStore.str(chat, "content") : " (" + type + ")"));
                    } else {
                        System.out.println(frame.command + " " + frame.headers + " " + frame.body);
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                System.err.println("chat: " + e);
            }
        };
        if (uri.getScheme().equals("wss")) {
            client.setSocketFactory(SSLContext.getDefault().getSocketFactory());
        }
        if (!client.connectBlocking(10, TimeUnit.SECONDS) || !connected.await(10, TimeUnit.SECONDS)) {
            System.err.println("chat server not reachable at " + uri);
            System.exit(1);
        }
        client.send(ChatServer.Frame.compile("SUBSCRIBE", Map.of("id", "sub-0", "destination", ChatServer.TOPIC + route), ""));
        client.send(send(ChatServer.ADD_USER, message("JOIN", "", name, route)));
        if (text != null) {
            client.send(send(ChatServer.SEND_MESSAGE, message("CHAT", text, name, route)));
        }
        Thread.sleep(Integer.getInteger("customer.wait", 5) * 1000L);
        // This DISCONNECT has no receipt header, so the socket closes without waiting for the
        // RECEIPT that STOMP 1.2 uses to confirm a graceful disconnect.
        client.send(ChatServer.Frame.compile("DISCONNECT", Map.of(), ""));
        client.closeBlocking();
    }

    private static String message(String type, String content, String sender, String route) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("content", content);
        message.addProperty("origin", "web");
        message.addProperty("sender", sender);
        message.addProperty("topicRoute", route);
        message.addProperty("createdAt", System.currentTimeMillis());
        return message.toString();
    }

    private static String send(String destination, String body) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("destination", destination);
        headers.put("content-type", "application/json");
        return ChatServer.Frame.compile("SEND", headers, body);
    }
}
