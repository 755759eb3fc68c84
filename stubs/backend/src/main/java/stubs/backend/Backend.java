// Stand-in for the operator's back-end services: consumes the app's MQ requests and answers them.
package stubs.backend;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Map;

/**
 * Connects to the broker over AMQP, binds a queue to each exchange the app's channels send to and
 * answers every request on its reply-to. "push IMEI TIPO PAYLOAD" as arguments sends one push and
 * exits.
 */
public class Backend {

    /** The exchanges behind the app's SEND destinations /exchange/NAME. */
    static final String[] EXCHANGES = {"appin.request_qas", "ifazin.request", "livin.request",
            "meucustin.request", "wfdin.request"};

    private static Channel channel;

    public static void main(String[] args) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("stubs.mq.host", "localhost"));
        factory.setPort(Integer.getInteger("stubs.mq.port", 5672));
        factory.setVirtualHost("/cl-qa");
        factory.setUsername("<MQ_USER>");
        factory.setPassword("<MQ_PASSWORD>");
        Connection connection = factory.newConnection("stubs-backend");
        channel = connection.createChannel();

        if (args.length == 4 && args[0].equals("push")) {
            push(args[1], args[2], args[3]);
            connection.close();
            return;
        }

        DataStore data = new DataStore(Path.of(System.getProperty("stubs.data", "data")),
                Path.of(System.getProperty("stubs.state", "target/state")));
        for (String exchange : EXCHANGES) {
            // The STOMP adapter only publishes to exchanges that exist. Fanout: a SEND with no
            // routing key still reaches the bound queue.
            channel.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, true);
            String queue = channel.queueDeclare("stubs.backend." + exchange, false, true, true, null).getQueue();
            channel.queueBind(queue, exchange, "");
            channel.basicConsume(queue, true, (tag, delivery) -> answer(exchange, delivery, data), tag -> { });
        }
        log("connected, consuming " + String.join(", ", EXCHANGES));
        Backend.log(Handlers.HANDLERS.size() + " request types"); // loads Handlers, which also registers the HTTP routes
        Http.start(data);
        ChatServer.start(data);
        String ready = System.getProperty("stubs.ready");
        if (ready != null) {
            Files.writeString(Path.of(ready), "ready\n");
        }
    }

    private static void answer(String exchange, Delivery delivery, DataStore data) {
        String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
        Reply reply;
        try {
            Request request = Request.parse(body);
            reply = Handlers.handle(request, data);
            log(exchange + " " + request.type + " " + request.values + " -> " + reply.code);
        } catch (Exception e) {
            log(exchange + " bad request (" + e + "): " + body);
            reply = Reply.error("98", "Solicitud no valida");
        }
        String replyTo = delivery.getProperties().getReplyTo();
        if (replyTo == null) {
            log("no reply-to, reply dropped");
            return;
        }
        // STOMP's /temp-queue/ reply-to reaches AMQP as the bare queue name (amq.gen-…); a
        // destination-style name ("/queue/x", "/reply-queue/x") is cut to its last part.
        String queue = replyTo.startsWith("/") ? replyTo.substring(replyTo.lastIndexOf('/') + 1) : replyTo;
        try {
            AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().contentType("text/plain")
                    .correlationId(delivery.getProperties().getCorrelationId()).build();
            synchronized (Backend.class) {
                channel.basicPublish("", queue, props, reply.toXml().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("reply to " + replyTo + " failed: " + e);
        }
    }

    /**
     * Sends a push as the app's notification channel reads it: STOMP /queue/IMEI-NOT with a "tipo"
     * header. The queue is declared as the STOMP adapter declares /queue/ destinations, so a push
     * sent before the app subscribes waits there.
     */
    public static synchronized void push(String imei, String tipo, String payload) throws Exception {
        String queue = imei + "-NOT";
        channel.queueDeclare(queue, true, false, false, null);
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().contentType("text/plain")
                .headers(Map.of("tipo", tipo)).build();
        channel.basicPublish("", queue, props, payload.getBytes(StandardCharsets.UTF_8));
        log("push " + queue + " tipo=" + tipo + ": " + payload);
    }

    /** Sends a push a moment after the reply, as the real services answer later. */
    static void pushLater(String imei, String tipo, String payload) {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                push(imei, tipo, payload);
            } catch (Exception e) {
                log("push failed: " + e);
            }
        }).start();
    }

    static void log(String line) {
        System.out.println(LocalTime.now().withNano(0) + " " + line);
    }
}
