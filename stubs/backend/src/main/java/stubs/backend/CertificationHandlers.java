// Stand-in for the operator's certification services (broadband ACS, speed test, satellite TV by
// photo and QR, voice) and the speed-test and public-IP HTTP servers.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: certification.json (broadband lines and their ACS result by phone, speed-test servers,
 * decoders by serial, QR-certifiable models, voice lines). What the app sends is kept there:
 * certification attempts, saved speed tests, OCR photo sequences, voice call requests.
 */
final class CertificationHandlers {

    private static final String DATA = "certification";

    static void register() {
        Handlers.HANDLERS.put("App.CertifyDsl", CertificationHandlers::certifyDsl);
        Handlers.HANDLERS.put("Ifaz.saveTestVelocidadBa", CertificationHandlers::saveTestVelocidadBa);
        Handlers.HANDLERS.put("App.RequestCertifyDTH", CertificationHandlers::certifyDth);
        Handlers.HANDLERS.put("App.RequestCertifyQR", CertificationHandlers::certifyQr);
        Handlers.HANDLERS.put("Ifaz.certifySTB", CertificationHandlers::certifyStb);
        Http.ROUTES.put("/speedtest/servers", CertificationHandlers::speedtestServers);
        Http.ROUTES.put("/speedtest/random", CertificationHandlers::speedtestDownload);
        Http.ROUTES.put("/speedtest/upload", CertificationHandlers::speedtestUpload);
        Http.ROUTES.put("/requestip", CertificationHandlers::requestIp);
    }

    private static String val(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    private static JsonObject find(DataStore data, String list, String field, String value) throws Exception {
        return DataStore.find(data.object(DATA).getAsJsonArray(list), field, value, s -> s.replaceAll("\\D", ""));
    }

    /** Push text may not hold ';' (the app splits the push on it). */
    private static String plain(String text) {
        return text.replace(';', ',');
    }

    /**
     * App.CertifyDsl: the line's tests, its ACS row and one row per Wi-Fi band, each
     * name;status;value;message; then the ACS result by push: "finished" with the bands, or
     * "failed" for a line whose ACS status is not OK (the screen then offers a retry).
     */
    static Reply certifyDsl(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "phone");
        JsonObject line = find(data, "broadband", "phone", phone);
        if (line == null) {
            return Reply.error("1", "El servicio " + phone + " no tiene Banda Ancha para certificar");
        }
        int attempt = line.get("attempts").getAsInt() + 1;
        line.addProperty("attempts", attempt);
        JsonObject request = new JsonObject();
        values.forEach(request::addProperty);
        line.add("lastCertification", request);
        data.save(DATA);

        String ssid = val(values, "ssid").replace("\"", "");
        JsonObject acs = line.getAsJsonObject("acs");
        StringBuilder body = new StringBuilder();
        for (JsonElement test : line.getAsJsonArray("tests")) {
            JsonObject t = test.getAsJsonObject();
            body.append(row(str(t, "name"), str(t, "status"), str(t, "value"), str(t, "message")));
        }
        body.append(row("CERTIFICACION ACS", str(acs, "status"), str(acs, "provisioned"), str(acs, "message")));
        JsonObject bands = line.getAsJsonObject("bands");
        for (String band : bands.keySet()) {
            String status = bands.get(band).getAsString();
            String network = ssid.isEmpty() ? "Sin red Wi-Fi conectada" : "Red " + ssid;
            body.append(row(band, status, ssid, network + (status.equals("OK") ? ": banda " + band + " operativa" : ": banda " + band + " sin señal")));
        }

        boolean failed = !str(acs, "status").equals("OK");
        JsonArray result = new JsonArray();
        result.add(pushItem("CERTIFICACION ACS", failed ? "failed" : "finished",
                failed ? "ACS no pudo configurar el equipo" : "Provisión ACS finalizada para " + phone, ""));
        for (String band : bands.keySet()) {
            result.add(pushItem(band, "0", "", failed ? "NOK" : bands.get(band).getAsString()));
        }
        String marker = str(line, "technology").equals("FO") ? "#_CERTIFY_BA_FO_RESPONSE_#" : "#_CERTIFY_BA_CU_RESPONSE_#";
        Backend.pushLater(val(values, "imei"), marker, marker + ";" + plain(result.toString()));
        return Reply.ok(body.toString());
    }

    private static String row(String name, String status, String value, String message) {
        return "<CertifyParameter>" + el("Name", name) + el("Status", status) + el("Value", value)
                + el("Message", message) + "</CertifyParameter>";
    }

    private static JsonObject pushItem(String name, String code, String description, String value) {
        JsonObject item = new JsonObject();
        item.addProperty("Name", name);
        item.addProperty("Code", code);
        item.addProperty("Description", description);
        item.addProperty("Value", value);
        return item;
    }

    /** Ifaz.saveTestVelocidadBa: a known server and three measured numbers are kept. */
    static Reply saveTestVelocidadBa(Map<String, String> values, DataStore data) throws Exception {
        String idHost = val(values, "idHost");
        if (DataStore.find(data.object(DATA).getAsJsonArray("speedtestServers"), "id", idHost, String::trim) == null) {
            return Reply.error("2", "Servidor de prueba desconocido: " + idHost);
        }
        double ping;
        double download;
        double upload;
        try {
            ping = number(val(values, "ping"));
            download = number(val(values, "download"));
            upload = number(val(values, "upload"));
        } catch (NumberFormatException e) {
            return Reply.error("3", "Test incompleto: faltan mediciones");
        }
        JsonObject test = new JsonObject();
        values.forEach(test::addProperty);
        data.object(DATA).getAsJsonArray("speedtests").add(test);
        data.save(DATA);
        return new Reply("0", String.format(java.util.Locale.ROOT, "Test guardado: bajada %.2f Mbps, subida %.2f Mbps, ping %.2f ms (IP %s)",
                download, upload, ping, val(values, "ip")), "");
    }

    /** The app formats with its locale (#.##), so a decimal comma may come. */
    private static double number(String text) {
        return Double.parseDouble(text.replace(',', '.'));
    }

    /**
     * App.RequestCertifyDTH, one photo of three. The screen hands its values to the task in another
     * order than the task names them: evtTable is the photo, cliente the decoder serial and
     * activityId the sequence Id from photo 1. Answers Data [Id, potencia].
     */
    static Reply certifyDth(Map<String, String> values, DataStore data) throws Exception {
        String serial = val(values, "cliente");
        JsonObject deco = find(data, "decos", "serial", serial);
        if (deco == null) {
            return Reply.error("1", "Decodificador " + serial + " no registrado");
        }
        int picture = Integer.parseInt(val(values, "pictureNumber"));
        if (!isImage(val(values, "evtTable"))) {
            return Reply.error("1", "La foto " + picture + " no se pudo leer, tómela nuevamente");
        }
        JsonArray sessions = data.object(DATA).getAsJsonArray("ocrSessions");
        JsonObject session;
        if (picture == 1) {
            session = new JsonObject();
            session.addProperty("id", "OCR" + (sessions.size() + 1));
            session.addProperty("serial", serial);
            session.addProperty("imei", val(values, "imei"));
            sessions.add(session);
        } else {
            session = DataStore.find(sessions, "id", val(values, "activityId"), String::trim);
            if (session == null || !str(session, "serial").equals(serial)) {
                return Reply.error("1", "Secuencia de fotos no válida, comience desde la foto 1");
            }
        }
        session.addProperty("photos", picture);
        if (picture == 3) {
            deco.addProperty("certified", true);
        }
        data.save(DATA);
        return Reply.ok("<Data>" + el("Id", str(session, "id")) + el("Potencia", str(deco, "potencia")) + "</Data>");
    }

    private static boolean isImage(String base64) {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            return bytes.length > 4 && ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                    || (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P');
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * App.RequestCertifyQR. The decoder's screen shows the QR "model|serial|card|signal". A model
     * not certifiable by QR answers 1; otherwise Data [potencia, OK/NOK]: NOK when the QR is of
     * another decoder or the signal is below qrMinPotencia.
     */
    static Reply certifyQr(Map<String, String> values, DataStore data) throws Exception {
        String[] qr = val(values, "qr").split("\\|");
        JsonObject certification = data.object(DATA);
        String model = qr[0].trim();
        boolean listed = false;
        for (JsonElement m : certification.getAsJsonArray("qrModels")) {
            listed |= m.getAsString().equalsIgnoreCase(model);
        }
        if (qr.length < 4 || !listed) {
            return Reply.error("1", "El modelo " + model + " no se certifica por QR");
        }
        String serial = val(values, "serieDeco");
        String potencia = qr[3].trim();
        String status;
        String message;
        if (!qr[1].trim().equals(serial)) {
            status = "NOK";
            message = "El QR es del decodificador " + qr[1].trim() + ", no del " + serial;
        } else if (Integer.parseInt(potencia) < certification.get("qrMinPotencia").getAsInt()) {
            status = "NOK";
            message = "Potencia de señal insuficiente: " + potencia;
        } else {
            status = "OK";
            message = "Decodificador " + serial + " certificado";
            JsonObject deco = find(data, "decos", "serial", serial);
            if (deco != null) {
                deco.addProperty("certified", true);
                data.save(DATA);
            }
        }
        return new Reply("0", message, "<Data>" + el("Potencia", potencia) + el("Estado", status) + "</Data>");
    }

    /**
     * Ifaz.certifySTB: step 1 OUTBOUND, step 2 INBOUND. The call is accepted at once (URL-encoded
     * description) and its result comes by push #_CERTIFY_STB_RESPONSE_#: code 0 when the line's
     * call of that kind works, -1 otherwise.
     */
    static Reply certifyStb(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "CIDSN");
        String callType = val(values, "callType");
        JsonObject line = find(data, "voice", "phone", phone);
        if (line == null) {
            return Reply.error("1", URLEncoder.encode("La línea " + phone + " no tiene servicio de voz", StandardCharsets.UTF_8));
        }
        if (!callType.equals("OUTBOUND") && !callType.equals("INBOUND")) {
            return Reply.error("2", URLEncoder.encode("Tipo de llamada no válido: " + callType, StandardCharsets.UTF_8));
        }
        JsonObject request = new JsonObject();
        values.forEach(request::addProperty);
        data.object(DATA).getAsJsonArray("voiceRequests").add(request);
        data.save(DATA);

        boolean ok = str(line, callType.toLowerCase()).equals("OK");
        String kind = callType.equals("OUTBOUND") ? "del cliente al sistema de verificación" : "del sistema de verificación al cliente";
        JsonObject result = new JsonObject();
        result.addProperty("Code", ok ? "0" : "-1");
        result.addProperty("Description", (ok ? "Llamada " + kind + " recibida correctamente"
                : "La llamada " + kind + " no se completó") + " (línea " + phone + ")");
        Backend.pushLater(val(values, "imei"), "#_CERTIFY_STB_RESPONSE_#", "#_CERTIFY_STB_RESPONSE_#;" + plain(result.toString()));
        return new Reply("0", URLEncoder.encode("Llamada " + kind + " solicitada para la línea " + phone
                + ". Espere la notificación del resultado.", StandardCharsets.UTF_8), "");
    }

    /** GET ?latitude=&longitude=&imei=: the servers, nearest first, in the speedtest list format. */
    static void speedtestServers(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        double lat = parse(query.get("latitude"));
        double lon = parse(query.get("longitude"));
        List<JsonObject> servers = new ArrayList<>();
        for (JsonElement server : data.object(DATA).getAsJsonArray("speedtestServers")) {
            servers.add(server.getAsJsonObject());
        }
        servers.sort(Comparator.comparingDouble(s -> Math.hypot(s.get("lat").getAsDouble() - lat, s.get("lon").getAsDouble() - lon)));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder xml = new StringBuilder("<settings><servers>");
        for (JsonObject s : servers) {
            xml.append("<server url=\"").append(base).append(str(s, "path")).append('"');
            for (String attribute : new String[]{"lat", "lon", "name", "country", "cc", "sponsor", "id", "host"}) {
                xml.append(' ').append(attribute).append("=\"").append(Reply.escape(str(s, attribute)).replace("\"", "&quot;")).append('"');
            }
            xml.append("/>");
        }
        Http.send(exchange, 200, "text/xml; charset=utf-8", xml.append("</servers></settings>").toString());
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The download test's file: speedtestDownloadBytes of data, streamed. */
    static void speedtestDownload(HttpExchange exchange, DataStore data) throws Exception {
        long size = data.object(DATA).get("speedtestDownloadBytes").getAsLong();
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, size);
        byte[] chunk = new byte[65536];
        new java.util.Random(size).nextBytes(chunk);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long sent = 0; sent < size; sent += chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
            }
        } catch (java.io.IOException e) {
            // The test stops reading once its time is up.
        }
    }

    /** The upload test's target: reads the whole body and answers its size. */
    static void speedtestUpload(HttpExchange exchange, DataStore data) throws Exception {
        long size = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                size += n;
            }
        }
        Http.send(exchange, 200, "text/plain", "size=" + size);
    }

    /** url_requestip: the caller's address. */
    static void requestIp(HttpExchange exchange, DataStore data) throws Exception {
        JsonObject ip = new JsonObject();
        ip.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        Http.send(exchange, 200, "application/json", ip.toString());
    }
}
