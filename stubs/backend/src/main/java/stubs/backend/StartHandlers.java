// Stand-in for the operator's start services: the resources of an order (App.Resource) and the
// operations center's console that publishes notifications and the contingency flag by push.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: start_resources.json (per activity: the certification, FATC and PGU button states, the
 * services that can be certified and the resource elements, written as the XML they become).
 */
final class StartHandlers {

    static void register() {
        Handlers.HANDLERS.put("App.Resource", StartHandlers::resource);
        Http.ROUTES.put("/ops/notification", StartHandlers::publishNotification);
        Http.ROUTES.put("/ops/contingency", StartHandlers::publishContingency);
    }

    /**
     * App.Resource: the order's buttons and resources, found by activity id and checked against the
     * order's number; BotonCertifica's Message is {"cert": [ObjectCert JSON text, ...]}.
     */
    static Reply resource(Map<String, String> values, DataStore data) throws Exception {
        String idActivity = SupportHandlers.arg(values, "idActivity");
        JsonObject order = DataStore.find(data.list("start_resources"), "idActivity", idActivity, String::trim);
        if (order == null || !str(order, "apptNumber").equals(SupportHandlers.arg(values, "toa"))) {
            return Reply.error("2", "La actividad " + idActivity + " no tiene recursos para la orden "
                    + SupportHandlers.arg(values, "toa"));
        }
        JsonArray certs = new JsonArray();
        for (JsonElement cert : order.getAsJsonArray("certs")) {
            certs.add(cert.toString());
        }
        JsonObject message = new JsonObject();
        message.add("cert", certs);
        JsonObject certify = order.getAsJsonObject("certify");
        StringBuilder body = new StringBuilder("<Data><BotonCertifica>").append(el("State", str(certify, "State")))
                .append(el("Type", str(certify, "Type"))).append(el("Message", message.toString())).append("</BotonCertifica>");
        body.append("<BotonFact>").append(Reply.xml(order.get("fact"))).append("</BotonFact>");
        body.append("<BotonPGU>").append(Reply.xml(order.get("pgu"))).append("</BotonPGU>");
        JsonArray elements = order.getAsJsonArray("elements").deepCopy();
        int decos = 0;
        for (JsonElement element : elements) {
            JsonObject tv = element.getAsJsonObject();
            if (str(tv, "Value").equals("SERVICIO TELEVISION")) {
                // Its decoder rows are the decoders now on the order's TV line, when it names one.
                if (tv.has("line")) tv.add("Identification", decoderRows(data, tv.remove("line").getAsString()));
                decos += tv.has("Identification") ? tv.getAsJsonArray("Identification").size() : 0;
            }
        }
        body.append(el("CantDecos", String.valueOf(decos)));
        for (JsonElement element : elements) {
            body.append("<Element>").append(Reply.xml(element)).append("</Element>");
        }
        return Reply.ok(body.append("</Data>").toString());
    }

    /** The decoders on a TV line (tvplant.json) as decoder rows: model, decoder and card serials. */
    private static JsonArray decoderRows(DataStore data, String phone) throws Exception {
        JsonArray rows = new JsonArray();
        JsonObject line = DataStore.find(data.object("tvplant").getAsJsonArray("lines"), "phone", phone, String::trim);
        for (JsonElement deco : line != null ? line.getAsJsonArray("decos") : new JsonArray()) {
            JsonArray fields = new JsonArray();
            for (String[] field : new String[][]{{"Modelo", "modelo"}, {"SerieDeco", "deco"}, {"SerieTarjeta", "tarjeta"}}) {
                JsonObject item = new JsonObject();
                item.addProperty("l", field[0]);
                item.addProperty("v", str(deco.getAsJsonObject(), field[1]));
                fields.add(item);
            }
            JsonObject row = new JsonObject();
            row.add("I", fields);
            rows.add(row);
        }
        return rows;
    }

    /**
     * POST /ops/notification imei, user, message: the operations center publishes a notification;
     * it joins the device's list (support_notifications) and reaches the device by push "id##message".
     */
    static void publishNotification(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> form = SupportHandlers.form(Http.body(exchange));
        String imei = form.getOrDefault("imei", "").trim();
        String message = form.getOrDefault("message", "").trim();
        if (imei.isEmpty() || message.isEmpty()) {
            Http.send(exchange, 400, "text/plain", "imei and message are required");
            return;
        }
        JsonArray notifications = data.list("support_notifications");
        String id;
        synchronized (notifications) {
            int last = 0;
            for (JsonElement item : notifications) {
                last = Math.max(last, Integer.parseInt(str(item.getAsJsonObject(), "id")));
            }
            id = String.valueOf(last + 1);
            JsonObject notification = new JsonObject();
            notification.addProperty("id", id);
            notification.addProperty("imei", imei);
            notification.addProperty("date", SupportHandlers.now());
            notification.addProperty("user", form.getOrDefault("user", "Centro de Operaciones"));
            notification.addProperty("message", message);
            notification.add("readBy", new JsonArray());
            notifications.add(notification);
        }
        data.save("support_notifications");
        Backend.push(imei, "notification", id + "##" + message);
        Http.send(exchange, 200, "text/plain", id);
    }

    /**
     * POST /ops/contingency imei, status (true/false): the TOA contingency is declared or lifted
     * (support_contingency) and the device hears it by push "#_CONTINGENCY_#;status".
     */
    static void publishContingency(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> form = SupportHandlers.form(Http.body(exchange));
        String imei = form.getOrDefault("imei", "").trim();
        if (imei.isEmpty()) {
            Http.send(exchange, 400, "text/plain", "imei is required");
            return;
        }
        boolean status = Boolean.parseBoolean(form.getOrDefault("status", "false").trim());
        data.object("support_contingency").addProperty("contingency", status);
        data.save("support_contingency");
        Backend.push(imei, "contingency", "#_CONTINGENCY_#;" + status);
        Http.send(exchange, 200, "text/plain", String.valueOf(status));
    }
}
