// Stand-in for the operator's back-end services: MEU customer-visit orders (meucustin.request).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * The technician's route orders and an order's customer data, from meu_orders.json (orders by
 * userIdMeu). Parameters are the plain IDUSER / IDORDER the app's tasks send.
 */
final class MeuHandlers {

    /** The order fields XMLParser.getListPetitionMeu reads, in its Name/Value property form. */
    private static final String[] ORDER_FIELDS = {"activityId", "status", "activityType", "processingType",
            "apptNumber", "customerPhone", "latitude", "longitude", "typeAssigment", "colorTypeAssigment", "broadBand"};

    static void register() {
        Handlers.HANDLERS.put("OutputRequest.getResourcesRouteActivities", MeuHandlers::routeActivities);
        Handlers.HANDLERS.put("OutputRequest.getOrderById", MeuHandlers::orderById);
        Handlers.HANDLERS.put("OutputRequest.selectActivityToWork", MeuHandlers::selectActivityToWork);
        Handlers.HANDLERS.put("OutputRequest.updateGeoReference", MeuHandlers::updateGeoReference);
        Handlers.HANDLERS.put("OutputRequest.updateOrderContactInfo", MeuHandlers::updateOrderContactInfo);
        Handlers.HANDLERS.put("Chat.active", MeuHandlers::chatActive);
        Http.ROUTES.put("/maps/api/directions/json", MeuHandlers::directions);
    }

    static Reply routeActivities(Map<String, String> values, DataStore data) throws Exception {
        String user = values.getOrDefault("IDUSER", "").trim();
        if (user.isEmpty()) {
            return Reply.error("2", "Usuario MEU no informado");
        }
        StringBuilder body = new StringBuilder("<Data>");
        for (JsonElement item : data.list("meu_orders")) {
            JsonObject order = item.getAsJsonObject();
            if (str(order, "userIdMeu").equals(user)) {
                body.append("<Activity>");
                for (String field : ORDER_FIELDS) {
                    body.append(property(field, str(order, field)));
                }
                body.append("</Activity>");
            }
        }
        return Reply.ok(body.append("</Data>").toString());
    }

    /** Customer phone, email, name and RUT in that order (the app reads them by position). */
    static Reply orderById(Map<String, String> values, DataStore data) throws Exception {
        String orderId = values.getOrDefault("IDORDER", "").trim();
        JsonObject order = DataStore.find(data.list("meu_orders"), "orderId", orderId, String::trim);
        if (order == null || !str(order, "userIdMeu").equals(values.getOrDefault("IDUSER", "").trim())) {
            return Reply.error("2", "La orden " + orderId + " no existe para el usuario");
        }
        return Reply.ok("<Data>" + property("customerCellphone", str(order, "customerPhone"))
                + property("customerEmail", str(order, "customerEmail"))
                + property("customerName", str(order, "customerName"))
                + property("customerID", str(order, "customerID")) + "</Data>");
    }

    private static String property(String name, String value) {
        return "<Property>" + el("Name", name) + el("Value", value) + "</Property>";
    }

    /**
     * OutputRequest.selectActivityToWork: the user's order of that activity is started (a cancelled
     * one is refused); answers its idOrder and pushes the visit's token and chat room.
     */
    static Reply selectActivityToWork(Map<String, String> values, DataStore data) throws Exception {
        String activityId = values.getOrDefault("activityId", "").trim();
        JsonObject order = DataStore.find(data.list("meu_orders"), "activityId", activityId, String::trim);
        if (order == null || !str(order, "userIdMeu").equals(values.getOrDefault("userId", "").trim())) {
            return Reply.error("2", "La actividad " + activityId + " no está asignada al usuario");
        }
        if (str(order, "status").equals("cancelled")) {
            return Reply.error("3", "La actividad " + activityId + " fue cancelada por el cliente");
        }
        order.addProperty("status", "started");
        order.addProperty("startedAt", System.currentTimeMillis());
        // The customer's confirmation token for this visit: digits from the order and the start time.
        String token = String.format(Locale.ROOT, "%06d", Math.floorMod((str(order, "orderId") + order.get("startedAt")).hashCode(), 1_000_000));
        order.addProperty("token", token);
        data.save("meu_orders");
        // The trip has begun: the technician's device gets the token and the customer's chat room by push.
        JsonObject technician = DataStore.find(data.list("technicians"), "userIdMeu", str(order, "userIdMeu"), String::trim);
        if (technician != null) {
            Backend.push(str(technician, "imei"), "token", token);
            Backend.push(str(technician, "imei"), "initchat", "ruta-" + str(order, "orderId"));
        }
        return Reply.ok("<Data>" + property("idOrder", str(order, "orderId")) + "</Data>");
    }

    /**
     * OutputRequest.updateGeoReference: keeps the technician's position on the started order. The
     * trip ends (112, CADUCADO "OK") inside the customer's fence (when cerco is on) or once the
     * visit is older than expiryMinutes (the order's, else meu_tracking.json's); else 0 and CADUCADO "NO".
     */
    static Reply updateGeoReference(Map<String, String> values, DataStore data) throws Exception {
        String orderId = values.getOrDefault("orderId", "").trim();
        JsonObject order = DataStore.find(data.list("meu_orders"), "orderId", orderId, String::trim);
        if (order == null || !str(order, "userIdMeu").equals(values.getOrDefault("userId", "").trim())) {
            return Reply.error("2", "La orden " + orderId + " no existe para el usuario");
        }
        if (!order.has("startedAt")) {
            return Reply.error("4", "La orden " + orderId + " no está en ruta");
        }
        double[] position = latLng(values.get("latitude") + "," + values.get("longitude"));
        if (position == null) {
            return Reply.error("3", "Coordenadas no válidas");
        }
        order.addProperty("technicianLatitude", position[0]);
        order.addProperty("technicianLongitude", position[1]);
        order.addProperty("battery", values.getOrDefault("bateria", ""));
        data.save("meu_orders");
        JsonObject tracking = data.object("meu_tracking");
        double meters = meters(position, new double[]{Double.parseDouble(str(order, "latitude")), Double.parseDouble(str(order, "longitude"))});
        boolean inside = Boolean.parseBoolean(values.getOrDefault("cerco", "false")) && meters <= tracking.get("fenceMeters").getAsDouble();
        // An order's own visit window (expiryMinutes) overrides the default one.
        long expiry = (order.has("expiryMinutes") ? order : tracking).get("expiryMinutes").getAsLong();
        boolean expired = System.currentTimeMillis() - order.get("startedAt").getAsLong() >= expiry * 60_000;
        String body = "<Data>" + property("DENTRO_CERCO", inside ? "SI" : "NO")
                + property("CADUCADO", inside || expired ? "OK" : "NO") + "</Data>";
        return new Reply(inside || expired ? "112" : "0", String.format(Locale.ROOT, "A %.0f m del cliente", meters), body);
    }

    /** OutputRequest.updateOrderContactInfo: the order's new contact phone and email are kept. */
    static Reply updateOrderContactInfo(Map<String, String> values, DataStore data) throws Exception {
        String orderId = values.getOrDefault("idOrder", "").trim();
        JsonObject order = DataStore.find(data.list("meu_orders"), "orderId", orderId, String::trim);
        if (order == null) {
            return Reply.error("2", "La orden " + orderId + " no existe");
        }
        String phone = values.getOrDefault("phone", "").trim();
        String email = values.getOrDefault("email", "").trim();
        if (phone.isEmpty() && email.isEmpty()) {
            return Reply.error("3", "Debe informar teléfono o correo");
        }
        if (!phone.isEmpty()) order.addProperty("customerPhone", phone);
        if (!email.isEmpty()) order.addProperty("customerEmail", email);
        data.save("meu_orders");
        return new Reply("0", "Datos de contacto actualizados", "");
    }

    /**
     * Chat.active: the chat the user (IDUSER, the technician's name) joined last on the chat
     * server, with its messages so far; the inner document is the ChatActive JSON itself.
     */
    static Reply chatActive(Map<String, String> values, DataStore data) throws Exception {
        JsonObject chats = data.object("meu_chats");
        String user = values.getOrDefault("IDUSER", "").trim();
        JsonObject active = new JsonObject();
        JsonArray history = new JsonArray();
        if (chats.getAsJsonObject("users").has(user)) {
            String route = chats.getAsJsonObject("users").get(user).getAsString();
            active.addProperty("topicRoute", route);
            if (chats.getAsJsonObject("topics").has(route)) {
                history = chats.getAsJsonObject("topics").getAsJsonArray(route);
            }
        }
        active.add("history", history);
        return Reply.document("0", history.size() + " mensajes", active.toString());
    }

    /**
     * The directions service (/maps/api/directions/json?origin=LAT,LNG&destination=LAT,LNG&mode=
     * &key=): one route of one leg, first along the meridian, then along the parallel.
     */
    static void directions(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Only origin, destination, mode and key are read from the query. Other parameters of the
        // public Directions service, such as waypoints, avoid, alternatives or language, are
        // ignored, so instructions are always in Spanish.
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        // Only "LAT,LNG" pairs are taken as positions; the public service also accepts addresses
        // and place IDs, which give INVALID_REQUEST here.
        double[] from = latLng(query.get("origin"));
        double[] to = latLng(query.get("destination"));
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        // The key is only checked for being non-empty; the public service also refuses a key it
        // does not recognise, with the same REQUEST_DENIED status.
        if (query.getOrDefault("key", "").isEmpty()) {
            answer.addProperty("status", "REQUEST_DENIED");
            answer.addProperty("error_message", "The provided API key is invalid.");
        } else if (from == null || to == null) {
            answer.addProperty("status", "INVALID_REQUEST");
            answer.addProperty("error_message", "Invalid request. Missing or invalid 'origin' or 'destination' parameter.");
        } else {
            String mode = query.getOrDefault("mode", "driving");
            // Speeds are fixed per mode (1.4, 4.2 and 8.3 m/s; any other mode, transit included,
            // counts as driving), and each duration is distance divided by that speed; the public
            // service estimates times from its road and traffic data.
            double speed = mode.equals("walking") ? 1.4 : mode.equals("bicycling") ? 4.2 : 8.3;
            // Valid positions always give exactly one L-shaped route, along the meridian to the
            // destination's latitude, then along the parallel; the public service follows roads
            // and can answer with no route (ZERO_RESULTS, NOT_FOUND), which this stub never does.
            double[] corner = {to[0], from[1]};
            String ns = to[0] >= from[0] ? "norte" : "sur";
            String ew = to[1] >= from[1] ? "este" : "oeste";
            List<double[]> path = new ArrayList<>(List.of(from));
            JsonArray steps = new JsonArray();
            if (meters(from, corner) >= 1) {
                steps.add(step(from, corner, "Dirígete al <b>" + ns + "</b>", mode, speed, path));
            }
            if (meters(corner, to) >= 1) {
                steps.add(step(corner, to, steps.size() == 0 ? "Dirígete al <b>" + ew + "</b>" : "Gira a la <b>"
                        + (ns.equals("norte") == ew.equals("este") ? "derecha" : "izquierda") + "</b> hacia el <b>" + ew
                        + "</b><div>El destino está al final del tramo</div>", mode, speed, path));
            }
            if (steps.size() == 0) {
                steps.add(step(from, to, "Ha llegado a su destino", mode, speed, path));
            }
            JsonObject leg = new JsonObject();
            double total = 0;
            for (int i = 1; i < path.size(); i++) total += meters(path.get(i - 1), path.get(i));
            leg.add("distance", distance(total));
            leg.add("duration", duration(total / speed));
            leg.add("start_location", location(from));
            leg.add("end_location", location(to));
            leg.add("steps", steps);
            JsonObject route = new JsonObject();
            JsonArray legs = new JsonArray();
            legs.add(leg);
            route.add("legs", legs);
            route.add("overview_polyline", polyline(path));
            route.addProperty("summary", "Ruta al cliente");
            answer.getAsJsonArray("routes").add(route);
            answer.addProperty("status", "OK");
        }
        Http.send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
    }

    private static JsonObject step(double[] a, double[] b, String html, String mode, double speed, List<double[]> path) {
        double length = meters(a, b);
        List<double[]> points = new ArrayList<>(List.of(a));
        int parts = (int) Math.max(1, Math.ceil(length / 100));
        for (int i = 1; i <= parts; i++) {
            points.add(new double[]{a[0] + (b[0] - a[0]) * i / parts, a[1] + (b[1] - a[1]) * i / parts});
        }
        path.addAll(points.subList(1, points.size()));
        JsonObject step = new JsonObject();
        step.addProperty("html_instructions", html);
        step.add("distance", distance(length));
        step.add("duration", duration(length / speed));
        step.add("start_location", location(a));
        step.add("end_location", location(b));
        step.add("polyline", polyline(points));
        step.addProperty("travel_mode", mode.toUpperCase(Locale.ROOT));
        return step;
    }

    private static JsonObject distance(double meters) {
        JsonObject value = new JsonObject();
        value.addProperty("text", meters < 1000 ? Math.round(meters) + " m"
                : String.format(new Locale("es", "CL"), "%.1f km", meters / 1000));
        value.addProperty("value", Math.round(meters));
        return value;
    }

    private static JsonObject duration(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        JsonObject value = new JsonObject();
        value.addProperty("text", minutes < 60 ? minutes + " min" : minutes / 60 + " h " + minutes % 60 + " min");
        value.addProperty("value", Math.round(seconds));
        return value;
    }

    private static JsonObject location(double[] point) {
        JsonObject value = new JsonObject();
        value.addProperty("lat", point[0]);
        value.addProperty("lng", point[1]);
        return value;
    }

    /** The points in the encoded polyline format (1e-5 degrees, deltas, 5-bit groups plus 63). */
    private static JsonObject polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject value = new JsonObject();
        value.addProperty("points", out.toString());
        return value;
    }

    /** "LAT,LNG" -> {lat, lng}; null when missing or not a position. */
    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            double[] point = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return parts.length == 2 && Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }
}
