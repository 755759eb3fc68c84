// Stand-in for the operator's back-end services: Wi-Fi design (wfdin.request) and its speed-test page.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Wi-Fi design orders (wifi_orders.json): an order per LIV flow, its floors (header, heat maps,
 * recommendations), its recommended channels and speed tests; settings and floor names from
 * wifi.json. Values are the SOAP body's elements (webservice.SoapRequest).
 */
final class WifiHandlers {

    static void register() {
        Handlers.HANDLERS.put("OutputRequest.getBaseConfigurations", WifiHandlers::baseConfigurations);
        Handlers.HANDLERS.put("OutputRequest.saveOrder", WifiHandlers::saveOrder);
        Handlers.HANDLERS.put("OutputRequest.getAllFloorsLeft", WifiHandlers::floorsLeft);
        Handlers.HANDLERS.put("OutputRequest.insertHeatMapHeader", WifiHandlers::insertHeader);
        Handlers.HANDLERS.put("OutputRequest.getProcessingFloorData", WifiHandlers::processingFloor);
        Handlers.HANDLERS.put("OutputRequest.deleteRecommendations", WifiHandlers::deleteRecommendations);
        Handlers.HANDLERS.put("OutputRequest.calculateRecomendation", WifiHandlers::calculateRecomendation);
        Handlers.HANDLERS.put("OutputRequest.saveRecomendation", WifiHandlers::saveRecomendation);
        Handlers.HANDLERS.put("OutputRequest.saveHeatMap", WifiHandlers::saveHeatMap);
        Handlers.HANDLERS.put("OutputRequest.saveRecommendedChannels", WifiHandlers::saveChannels);
        Handlers.HANDLERS.put("OutputRequest.saveTestVelocidad", WifiHandlers::saveSpeedTest);
        Http.ROUTES.put("/wifidesign/", WifiHandlers::http);
    }

    /** One Name/Value item of the reply's Data (XMLParser reads them by Name). */
    private static String item(String name, String value) {
        return "<Item>" + el("Name", name) + el("Value", value) + "</Item>";
    }

    private static JsonObject order(DataStore data, String id) throws Exception {
        return DataStore.find(data.object("wifi_orders").getAsJsonArray("orders"), "idOrder", id, String::trim);
    }

    private static JsonObject floor(JsonObject order, String name) {
        return DataStore.find(order.getAsJsonArray("floors"), "name", name, String::trim);
    }

    static Reply baseConfigurations(Map<String, String> values, DataStore data) throws Exception {
        if (values.getOrDefault("idUser", "").isBlank()) {
            return Reply.error("2", "Usuario no informado");
        }
        return Reply.ok("<Data>" + item("DATA", data.object("wifi").get("config").toString()) + "</Data>");
    }

    /**
     * OutputRequest.saveOrder: one order per LIV flow; asking again for the same LIV id gives the same
     * order. A design without a LIV flow (LIV id "0") gets an order of its own each time.
     */
    static Reply saveOrder(Map<String, String> values, DataStore data) throws Exception {
        String number = values.getOrDefault("numOrden", "").trim();
        String livId = values.getOrDefault("livId", "").trim();
        if (number.isEmpty() || livId.isEmpty()) {
            return Reply.error("2", "Debe informar el número de orden y el flujo LIV");
        }
        JsonObject orders = data.object("wifi_orders");
        JsonObject order = livId.equals("0") ? null : DataStore.find(orders.getAsJsonArray("orders"), "livId", livId, String::trim);
        if (order == null) {
            order = new JsonObject();
            int id = orders.get("nextOrder").getAsInt();
            orders.addProperty("nextOrder", id + 1);
            order.addProperty("idOrder", String.valueOf(id));
            for (String field : new String[]{"idOrden", "numOrden", "clientId", "clientName", "clientPhone", "livId"}) {
                order.addProperty(field, values.getOrDefault(field, ""));
            }
            order.addProperty("createdAt", System.currentTimeMillis());
            order.add("floors", new JsonArray());
            orders.getAsJsonArray("orders").add(order);
            data.save("wifi_orders");
        }
        return Reply.ok("<Data>" + item("idOrder", str(order, "idOrder")) + "</Data>");
    }

    /** The floors of wifi.json the order has not measured yet; the router is installed once a floor is measured. */
    static Reply floorsLeft(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrden", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrden") + " no existe");
        }
        JsonArray left = new JsonArray();
        boolean measured = false;
        for (JsonElement name : data.object("wifi").getAsJsonArray("floors")) {
            JsonObject floor = floor(order, name.getAsString());
            if (floor != null && floor.has("heatMaps")) {
                measured = true;
            } else {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", name.getAsString());
                left.add(entry);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("isRouterInstalled", measured ? "1" : "0");
        info.add("floorsLeft", left);
        return Reply.ok("<Data>" + item("Data", info.toString()) + "</Data>");
    }

    /** OutputRequest.insertHeatMapHeader: the floor about to be measured becomes the order's floor in process. */
    static Reply insertHeader(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrder", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrder") + " no existe");
        }
        // The app sends planta and material URL-encoded.
        String name = decode(values.get("planta"));
        if (!data.object("wifi").getAsJsonArray("floors").contains(new JsonPrimitive(name))) {
            return Reply.error("3", "La planta " + name + " no existe");
        }
        double mts;
        try {
            mts = Double.parseDouble(values.getOrDefault("mts", "").trim());
        } catch (NumberFormatException e) {
            mts = 0;
        }
        if (mts <= 0) {
            return Reply.error("4", "Los metros cuadrados deben ser mayores que cero");
        }
        JsonObject floor = floor(order, name);
        if (floor == null) {
            floor = new JsonObject();
            floor.addProperty("name", name);
            // The first floor of an order is the router's floor.
            floor.addProperty("routerFloor", order.getAsJsonArray("floors").size() == 0);
            order.getAsJsonArray("floors").add(floor);
        }
        for (String field : new String[]{"mts", "idUser", "latitude", "longitude"}) {
            floor.addProperty(field, values.getOrDefault(field, "").trim());
        }
        floor.addProperty("material", decode(values.get("material")));
        order.addProperty("processingFloor", name);
        data.save("wifi_orders");
        return new Reply("0", "Planta " + name + " registrada", "");
    }

    /** The floor in process: IS_ROUTER_INSTALLED "0" on the router's floor; the points asked for grow with the area. */
    static Reply processingFloor(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrder", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrder") + " no existe");
        }
        JsonObject floor = floor(order, str(order, "processingFloor"));
        if (floor == null) {
            return Reply.error("3", "La orden " + str(order, "idOrder") + " no tiene una planta en proceso");
        }
        JsonObject wifi = data.object("wifi");
        int points = (int) Math.ceil(Double.parseDouble(str(floor, "mts")) / wifi.get("squareMetersPerPoint").getAsDouble());
        points = Math.max(wifi.get("minPoints").getAsInt(), Math.min(wifi.get("maxPoints").getAsInt(), points));
        return Reply.ok("<Data>" + item("IS_ROUTER_INSTALLED", floor.get("routerFloor").getAsBoolean() ? "0" : "1")
                + item("Name", str(floor, "name")) + item("Metros", str(floor, "mts")) + item("Material", str(floor, "material"))
                + item("Cant_Bedrooms", str(wifi, "bedrooms")) + item("Cant_Bathrooms", str(wifi, "bathrooms"))
                + item("MIN_NUMBER_POINTS", String.valueOf(points)) + "</Data>");
    }

    /** OutputRequest.deleteRecommendations: a floor measured again loses its heat maps and recommendations. */
    static Reply deleteRecommendations(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrden", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrden") + " no existe");
        }
        JsonObject floor = floor(order, values.getOrDefault("plantName", ""));
        if (floor != null) {
            floor.remove("heatMaps");
            floor.remove("recommendations");
            data.save("wifi_orders");
        }
        return new Reply("0", "Mediciones de la planta eliminadas", "");
    }

    /**
     * OutputRequest.calculateRecomendation: from the measured points (x,y pairs), their RSSI and the
     * router's point index (-1 when the router is on another floor): Router = the centre of all
     * points, RepetidorCableado = the centre of the weak points, RepetidorWifi = halfway between the
     * router and the weak points. MapPoints: each point's power with that device, by free-space loss.
     */
    static Reply calculateRecomendation(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrden", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrden") + " no existe");
        }
        double[] xy = numbers(values.get("points"));
        double[] rssi = numbers(values.get("rssi"));
        int n = Math.min(xy.length / 2, rssi.length);
        if (n == 0) {
            return Reply.error("3", "No se recibieron puntos de medición");
        }
        JsonObject wifi = data.object("wifi");
        double weak = "1".equals(values.get("is5Ghz")) ? wifi.get("weakRssi5").getAsDouble() : wifi.get("weakRssi24").getAsDouble();
        int routerIndex;
        try {
            routerIndex = Integer.parseInt(values.getOrDefault("routerPosition", "-1").trim());
        } catch (NumberFormatException e) {
            routerIndex = -1;
        }
        if (routerIndex < 0 || routerIndex >= n) {
            // No router on this floor: the strongest point is nearest to the signal's source.
            routerIndex = 0;
            for (int i = 1; i < n; i++) if (rssi[i] > rssi[routerIndex]) routerIndex = i;
        }
        double[] all = centre(xy, rssi, n, Double.MAX_VALUE);
        double[] weakCentre = centre(xy, rssi, n, weak);
        if (weakCentre == null) {
            // No weak point: cover the point farthest from the router.
            int far = 0;
            for (int i = 0; i < n; i++) {
                if (dist(xy, i, xy[2 * routerIndex], xy[2 * routerIndex + 1]) > dist(xy, far, xy[2 * routerIndex], xy[2 * routerIndex + 1])) far = i;
            }
            weakCentre = new double[]{xy[2 * far], xy[2 * far + 1]};
        }
        double[] repeater = {(xy[2 * routerIndex] + weakCentre[0]) / 2, (xy[2 * routerIndex + 1] + weakCentre[1]) / 2};
        JsonObject result = new JsonObject();
        result.add("Router", device(wifi, xy, rssi, n, all, false));
        result.add("RepetidorWifi", device(wifi, xy, rssi, n, repeater, true));
        result.add("RepetidorCableado", device(wifi, xy, rssi, n, weakCentre, true));
        return Reply.ok("<Data>" + item("Data", result.toString()) + "</Data>");
    }

    /** All numbers of a JSON array, nested or not ("[[1.5,2,3]]" gives 1.5, 2, 3). */
    private static double[] numbers(String json) {
        List<Double> out = new ArrayList<>();
        try {
            collect(JsonParser.parseString(json == null ? "[]" : json), out);
        } catch (RuntimeException e) {
            out.clear();
        }
        double[] array = new double[out.size()];
        for (int i = 0; i < array.length; i++) array[i] = out.get(i);
        return array;
    }

    private static void collect(JsonElement json, List<Double> out) {
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) collect(element, out);
        } else if (json.isJsonPrimitive()) {
            out.add(json.getAsDouble());
        }
    }

    /** The centre of the points with RSSI below the limit, or null when there is none. */
    private static double[] centre(double[] xy, double[] rssi, int n, double below) {
        double x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (rssi[i] < below) {
                x += xy[2 * i];
                y += xy[2 * i + 1];
                count++;
            }
        }
        return count == 0 ? null : new double[]{x / count, y / count};
    }

    private static double dist(double[] xy, int i, double x, double y) {
        return Math.hypot(xy[2 * i] - x, xy[2 * i + 1] - y);
    }

    private static JsonObject device(JsonObject wifi, double[] xy, double[] rssi, int n, double[] at, boolean addsToRouter) {
        JsonObject newPoint = new JsonObject();
        newPoint.addProperty("coordX", String.format(Locale.ROOT, "%.1f", at[0]));
        newPoint.addProperty("coordY", String.format(Locale.ROOT, "%.1f", at[1]));
        JsonArray map = new JsonArray();
        for (int i = 0; i < n; i++) {
            double meters = Math.max(1, dist(xy, i, at[0], at[1]) / wifi.get("pixelsPerMeter").getAsDouble());
            long power = Math.round(wifi.get("rssiAtOneMeter").getAsDouble() - 20 * Math.log10(meters));
            // A repeater adds to the router's signal; a moved router replaces it.
            if (addsToRouter) power = Math.max(power, Math.round(rssi[i]));
            JsonObject point = new JsonObject();
            point.addProperty("coordX", String.format(Locale.ROOT, "%.1f", xy[2 * i]));
            point.addProperty("coordY", String.format(Locale.ROOT, "%.1f", xy[2 * i + 1]));
            point.addProperty("power", String.valueOf(power));
            map.add(point);
        }
        JsonObject device = new JsonObject();
        device.add("NewPoint", newPoint);
        device.add("MapPoints", map);
        return device;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text == null ? "" : text, StandardCharsets.UTF_8).trim();
    }

    /** The values of the request, without the ones listed, as one JSON object to keep. */
    private static JsonObject kept(Map<String, String> values, String... without) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (!List.of(without).contains(value.getKey())) object.addProperty(value.getKey(), value.getValue());
        }
        object.addProperty("receivedAt", System.currentTimeMillis());
        return object;
    }

    private static JsonArray list(JsonObject owner, String name) {
        if (!owner.has(name)) owner.add(name, new JsonArray());
        return owner.getAsJsonArray(name);
    }

    static Reply saveRecomendation(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrden", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrden") + " no existe");
        }
        JsonObject floor = floor(order, values.getOrDefault("name", ""));
        if (floor == null) {
            return Reply.error("3", "La planta " + values.get("name") + " no está registrada en la orden");
        }
        list(floor, "recommendations").add(kept(values, "idOrden", "name"));
        data.save("wifi_orders");
        return new Reply("0", "Recomendación guardada", "");
    }

    /** OutputRequest.saveHeatMap: the floor's points (an object keyed by index, or an array) and pictures; the floor counts as measured. */
    static Reply saveHeatMap(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrder", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrder") + " no existe");
        }
        // The app sends nombre and material URL-encoded.
        JsonObject floor = floor(order, decode(values.get("nombre")));
        if (floor == null) {
            return Reply.error("3", "La planta " + decode(values.get("nombre")) + " no está registrada en la orden");
        }
        JsonElement points;
        try {
            points = JsonParser.parseString(values.getOrDefault("json", ""));
        } catch (RuntimeException e) {
            points = null;
        }
        if (points != null && points.isJsonObject()) {
            // The app accumulates the points in an object keyed by their index.
            JsonArray list = new JsonArray();
            points.getAsJsonObject().entrySet().forEach(entry -> list.add(entry.getValue()));
            points = list;
        }
        if (points == null || !points.isJsonArray() || points.getAsJsonArray().size() == 0) {
            return Reply.error("4", "El mapa de calor no trae puntos de medición");
        }
        JsonObject heatMap = kept(values, "idOrder", "nombre", "json");
        heatMap.addProperty("material", decode(values.get("material")));
        heatMap.add("points", points);
        list(floor, "heatMaps").add(heatMap);
        data.save("wifi_orders");
        return new Reply("0", "Mapa de calor guardado (" + points.getAsJsonArray().size() + " puntos)", "");
    }

    static Reply saveChannels(Map<String, String> values, DataStore data) throws Exception {
        JsonObject order = order(data, values.getOrDefault("idOrden", ""));
        if (order == null) {
            return Reply.error("2", "La orden " + values.get("idOrden") + " no existe");
        }
        JsonObject channels;
        try {
            channels = JsonParser.parseString(values.getOrDefault("json", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Reply.error("3", "Los canales recomendados no son válidos");
        }
        channels.addProperty("idUser", values.getOrDefault("idUser", ""));
        list(order, "channels").add(channels);
        data.save("wifi_orders");
        return new Reply("0", "Canales recomendados: " + str(channels, "channels_recomended"), "");
    }

    /** OutputRequest.saveTestVelocidad: kept with the page's own run of the same result_id, when there is one. */
    static Reply saveSpeedTest(Map<String, String> values, DataStore data) throws Exception {
        JsonObject test;
        try {
            test = JsonParser.parseString(values.getOrDefault("json", "")).getAsJsonObject();
            Double.parseDouble(str(test, "velocidad_download"));
        } catch (RuntimeException e) {
            return Reply.error("3", "El resultado del test de velocidad está incompleto");
        }
        JsonObject orders = data.object("wifi_orders");
        JsonObject run = DataStore.find(orders.getAsJsonArray("speedTestRuns"), "resultId", str(test, "result_id"), String::trim);
        if (run != null) test.add("pageRun", run);
        orders.getAsJsonArray("speedTests").add(test);
        data.save("wifi_orders");
        return new Reply("0", "Test de velocidad guardado", "");
    }

    // ---- HTTP: the speed-test page (SPEEDTEST_URL) and the tutorial's pictures ----

    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    static void http(HttpExchange exchange, DataStore data) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/wifidesign/speedtest")) {
            Http.send(exchange, 200, "text/html; charset=utf-8", PAGE);
        } else if (path.equals("/wifidesign/speedtest/ping")) {
            Http.send(exchange, 200, "text/plain", "pong");
        } else if (path.startsWith("/wifidesign/speedtest/download") || path.endsWith("/garbage10.dat")) {
            int bytes = path.endsWith("/garbage10.dat") ? 10 << 20 : 2 << 20;
            if (query != null && query.startsWith("bytes=")) {
                bytes = Math.max(1, Math.min(20 << 20, Integer.parseInt(query.substring(6).split("&")[0])));
            }
            Http.send(exchange, 200, "application/octet-stream", new byte[bytes]);
        } else if (path.equals("/wifidesign/speedtest/upload")) {
            Http.send(exchange, 200, "application/json", "{\"bytes\":" + exchange.getRequestBody().readAllBytes().length + "}");
        } else if (path.equals("/wifidesign/speedtest/result")) {
            JsonObject run = JsonParser.parseString(Http.body(exchange)).getAsJsonObject();
            JsonObject orders = data.object("wifi_orders");
            String id = "WD-" + (orders.getAsJsonArray("speedTestRuns").size() + 1) + "-" + Long.toString(System.currentTimeMillis() % 100000, 36);
            run.addProperty("resultId", id);
            orders.getAsJsonArray("speedTestRuns").add(run);
            data.save("wifi_orders");
            Http.send(exchange, 200, "application/json", "{\"resultId\":\"" + id + "\"}");
        } else if (path.endsWith(".gif")) {
            Http.send(exchange, 200, "image/gif", GIF);
        } else if (path.equals("/wifidesign/tutorial")) {
            Http.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h3>Mapa de calor</h3>"
                    + "<p>Recorra cada ambiente, toque el plano donde se encuentra y espere la calibración de cada punto.</p>"
                    + "<img src=\"/wifidesign/tutorial/heatmap.gif\" width=\"200\"></body></html>");
        } else {
            Http.send(exchange, 404, "text/plain", "not found");
        }
    }

    /**
     * Measures ping (best of 5 small requests), download and upload against this server, registers
     * the run and reports each value through the app's "Android" bridge, then the whole result.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Test de velocidad</title>"
            + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>"
            + "<h3>Test de velocidad</h3><p id=\"state\">Midiendo…</p>"
            + "<p>Ping: <b id=\"ping\">-</b> ms · Bajada: <b id=\"download\">-</b> Mbps · Subida: <b id=\"upload\">-</b> Mbps</p>"
            + "<script>\n"
            + "var base = '/wifidesign/speedtest/';\n"
            + "function bridge(name, value) { if (window.Android && Android[name]) Android[name](value); }\n"
            + "function show(id, value) { document.getElementById(id).textContent = value; }\n"
            + "async function ping() {\n"
            + "  var best = 1e9;\n"
            + "  for (var i = 0; i < 5; i++) { var t = performance.now(); await fetch(base + 'ping?' + Math.random(), {cache: 'no-store'}); best = Math.min(best, performance.now() - t); }\n"
            + "  return Math.max(1, Math.round(best));\n"
            + "}\n"
            + "async function download() {\n"
            + "  var bytes = 4 << 20, t = performance.now();\n"
            + "  var data = await (await fetch(base + 'download?bytes=' + bytes + '&r=' + Math.random(), {cache: 'no-store'})).arrayBuffer();\n"
            + "  return mbps(data.byteLength, performance.now() - t);\n"
            + "}\n"
            + "async function upload() {\n"
            + "  var body = new Uint8Array(2 << 20), t = performance.now();\n"
            + "  var answer = await (await fetch(base + 'upload', {method: 'POST', body: body})).json();\n"
            + "  return mbps(answer.bytes, performance.now() - t);\n"
            + "}\n"
            + "function mbps(bytes, millis) { return Math.round(bytes * 8 / Math.max(millis, 1) / 1000 * 100) / 100; }\n"
            + "async function run() {\n"
            + "  try {\n"
            + "    var p = await ping(); show('ping', p); bridge('onPingFinished', p);\n"
            + "    var d = await download(); show('download', d); bridge('onDownloadFinished', d);\n"
            + "    var u = await upload(); show('upload', u); bridge('onUploadFinished', u);\n"
            + "    var result = {ping: String(p), download: String(d), upload: String(u)};\n"
            + "    var saved = await (await fetch(base + 'result', {method: 'POST', body: JSON.stringify(result)})).json();\n"
            + "    result.resultId = saved.resultId;\n"
            + "    bridge('setResult', JSON.stringify(result));\n"
            + "    show('state', 'Test terminado (' + saved.resultId + ')');\n"
            + "  } catch (e) { show('state', 'Error: ' + e); }\n"
            + "}\n"
            + "run();\n"
            + "</script></body></html>";
}
