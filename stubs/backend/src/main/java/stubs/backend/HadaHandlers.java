// Stand-in for the operator's HADA certification service (interactive certification and express
// diagnosis), the DSL port change service, the Coppergate result upload (SOAP) and the customer's
// home router (login pages and the te_hpna.cmd HPNA test commands).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: hada.json (services of each activity, the certification steps),
 * hada_ports.json (DSL ports of each activity), hada_router.json (the home
 * router and the devices of its home network). What the app sends is kept: finished
 * certifications and diagnoses (hada_results.json), port changes (in the ports data),
 * uploaded Coppergate results (hada_coppergate.json).
 */
final class HadaHandlers {

    private static final String HADA = "hada";
    private static final String PORTS = "hada_ports";
    private static final String ROUTER = "hada_router";
    private static final String RESULTS = "hada_results";
    private static final String COPPERGATE = "hada_coppergate";

    static void register() {
        Handlers.HANDLERS.put("App.CertificacionesHada", HadaHandlers::certificacionesHada);
        Handlers.HANDLERS.put("Ifaz.portsAvailablesForChange", HadaHandlers::availablePorts);
        Handlers.HANDLERS.put("Ifaz.ChangePort", HadaHandlers::changePort);
        Http.ROUTES.put("/te_acceso_router.cgi", HadaHandlers::routerLogin);
        Http.ROUTES.put("/te_acceso_router.html", HadaHandlers::routerPage);
        Http.ROUTES.put("/te_hpna.cmd", HadaHandlers::hpna);
        Http.ROUTES.put("/soap/dynamicform", HadaHandlers::uploadCoppergate);
    }

    private static String arg(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    // ---- HADA: App.CertificacionesHada ----

    /**
     * certType CYC (interactive certification) or DE (express diagnosis). The step is the hadaId
     * sent back with the signal the technician picked ("0" or "NULL" start the flow). The reply
     * only acknowledges; the step comes by push (tipo #_CERTIFY_IPTV_INTERACTIVE_# or
     * #_CERTIFY_EXPRESS_#) as {"Return":{Code,Description},"Data":{hadaId, hadaDisplayName,
     * Signals, MsgExt, Diagnostics, result, statusCert}}.
     */
    static Reply certificacionesHada(Map<String, String> values, DataStore data) throws Exception {
        String tech = arg(values, "techType");
        String certType = arg(values, "certType");
        String activityId = arg(values, "activityId");
        String hadaId = arg(values, "hadaId");
        String signal = arg(values, "signalName");
        String ip = arg(values, "requestingIp");
        String imei = arg(values, "imei");
        JsonObject hada = data.object(HADA);
        if (!hada.has(certType)) {
            return Reply.error("1", "Tipo de certificación desconocido: " + certType);
        }
        String tipo = certType.equals("DE") ? "#_CERTIFY_EXPRESS_#" : "#_CERTIFY_IPTV_INTERACTIVE_#";

        JsonObject service = DataStore.find(hada.getAsJsonArray("services"), "activityId", activityId, String::trim);
        if (service == null || !service.getAsJsonArray("techTypes").toString().contains("\"" + tech + "\"")) {
            Backend.pushLater(imei, tipo, hadaPush("2", "La actividad " + activityId + " no tiene servicio " + tech + " registrado en HADA", null));
            return Reply.ok("");
        }
        homeRouter = service.has("router") ? service.getAsJsonObject("router") : null;
        JsonObject flow = hada.getAsJsonObject(certType);
        JsonObject steps = flow.getAsJsonObject("steps");
        String next = str(flow, "start");
        if (!hadaId.equals("0") && !hadaId.equals("NULL") && !hadaId.isEmpty()) {
            next = null;
            JsonObject step = steps.has(hadaId) ? steps.getAsJsonObject(hadaId) : null;
            for (JsonElement s : step != null ? step.getAsJsonArray("signals") : new JsonArray()) {
                if (str(s.getAsJsonObject(), "name").equals(signal)) next = str(s.getAsJsonObject(), "next");
            }
            if (next == null) {
                Backend.pushLater(imei, tipo, hadaPush("3", "Señal " + signal + " no válida para el paso " + hadaId, null));
                return Reply.ok("");
            }
        }
        JsonObject step = steps.getAsJsonObject(next);
        JsonObject out = new JsonObject();
        out.addProperty("hadaId", next);
        out.addProperty("hadaDisplayName", str(step, "display").replace("{tech}", tech));
        JsonArray signals = new JsonArray();
        for (JsonElement s : step.has("signals") ? step.getAsJsonArray("signals") : new JsonArray()) {
            JsonObject sig = new JsonObject();
            sig.addProperty("name", str(s.getAsJsonObject(), "name"));
            sig.addProperty("displayName", str(s.getAsJsonObject(), "displayName"));
            signals.add(sig);
        }
        out.add("Signals", signals);
        out.add("MsgExt", step.has("msgExt") ? step.get("msgExt") : new JsonPrimitive(""));
        out.add("Diagnostics", step.has("diagnostics") ? step.get("diagnostics") : new JsonArray());
        JsonObject result = new JsonObject();
        if (step.has("result")) {
            JsonObject r = step.getAsJsonObject("result");
            result.addProperty("status", str(r, "status"));
            result.addProperty("msg", str(r, "msg").replace("{tech}", tech));
            result.addProperty("PlatformType", str(service, "platform"));
            result.addProperty("isDone", true);
            JsonObject record = new JsonObject();
            record.addProperty("date", LocalDateTime.now().withNano(0).toString());
            record.addProperty("activityId", activityId);
            record.addProperty("techType", tech);
            record.addProperty("certType", certType);
            record.addProperty("status", str(r, "status"));
            record.addProperty("imei", imei);
            record.addProperty("ip", ip);
            data.list(RESULTS).add(record);
            data.save(RESULTS);
        } else {
            result.addProperty("status", "");
            result.addProperty("msg", "");
            result.addProperty("PlatformType", str(service, "platform"));
            result.addProperty("isDone", false);
        }
        out.add("result", result);
        out.addProperty("statusCert", "");
        Backend.pushLater(imei, tipo, hadaPush("0", "OK", out));
        return Reply.ok("");
    }

    private static String hadaPush(String code, String description, JsonObject dataPart) {
        JsonObject ret = new JsonObject();
        ret.addProperty("Code", code);
        ret.addProperty("Description", description);
        JsonObject push = new JsonObject();
        push.add("Return", ret);
        if (dataPart == null) {
            // The app reads every Data member, whatever the code.
            dataPart = new JsonObject();
            for (String key : new String[]{"hadaId", "hadaDisplayName", "MsgExt", "statusCert"}) dataPart.addProperty(key, "");
            dataPart.add("Signals", new JsonArray());
            dataPart.add("Diagnostics", new JsonArray());
            dataPart.add("result", new JsonObject());
        }
        push.add("Data", dataPart);
        return push.toString();
    }

    // ---- Ifaz.portsAvailablesForChange / Ifaz.ChangePort ----

    /**
     * The free ports of the activity's DSLAM as the Value of a Property ([{"port":{…}}]); code 1
     * with an empty list when none is free.
     */
    static Reply availablePorts(Map<String, String> values, DataStore data) throws Exception {
        String activityId = arg(values, "idActivity");
        JsonObject line = data.object(PORTS).has(activityId) ? data.object(PORTS).getAsJsonObject(activityId) : null;
        if (line == null) {
            return Reply.error("2", "La actividad " + activityId + " no tiene un puerto DSL asociado");
        }
        JsonArray free = new JsonArray();
        for (JsonElement port : line.getAsJsonArray("ports")) {
            JsonObject p = port.getAsJsonObject();
            if (!p.has("busy") || !p.get("busy").getAsBoolean()) {
                JsonObject item = p.deepCopy();
                item.remove("busy");
                JsonObject wrapper = new JsonObject();
                wrapper.add("port", item);
                free.add(wrapper);
            }
        }
        String body = "<Data><Property>" + el("Name", "PORTS") + el("Value", free.toString()) + "</Property></Data>";
        return free.size() == 0 ? new Reply("1", "No hay puertos disponibles", body) : Reply.ok(body);
    }

    /**
     * Moves the activity to the chosen free port; the old port is left in the state sent. The
     * result comes by push "#_CHANGE_PORT_#;{code, description}".
     */
    static Reply changePort(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        String activityId = arg(values, "idActivity");
        String portId = arg(values, "portId");
        String reason = arg(values, "reasonChange");
        String state = arg(values, "statePortOrigin");
        JsonObject line = data.object(PORTS).has(activityId) ? data.object(PORTS).getAsJsonObject(activityId) : null;
        if (line == null) {
            return Reply.error("2", "La actividad " + activityId + " no tiene un puerto DSL asociado");
        }
        JsonObject target = null;
        JsonObject current = null;
        for (JsonElement port : line.getAsJsonArray("ports")) {
            JsonObject p = port.getAsJsonObject();
            if (str(p, "portId").equals(portId)) target = p;
            if (str(p, "portId").equals(str(line, "currentPortId"))) current = p;
        }
        if (target == null || (target.has("busy") && target.get("busy").getAsBoolean())) {
            return Reply.error("3", "El puerto " + portId + " no está disponible para el cambio");
        }
        target.addProperty("busy", true);
        if (current != null) {
            // The old port is left in the state sent: free again only when AVAILABLE.
            current.addProperty("state", state);
            current.addProperty("busy", !state.equals("AVAILABLE"));
        }
        JsonObject change = new JsonObject();
        change.addProperty("date", LocalDateTime.now().withNano(0).toString());
        change.addProperty("from", str(line, "currentPortId"));
        change.addProperty("to", portId);
        change.addProperty("reason", reason);
        change.addProperty("stateOrigin", state);
        line.getAsJsonArray("changes").add(change);
        line.addProperty("currentPortId", portId);
        data.save(PORTS);

        JsonObject result = new JsonObject();
        result.addProperty("code", "0");
        result.addProperty("description", ("Puerto cambiado a " + str(target, "hostname") + " / " + str(target, "rack") + " / "
                + str(target, "subRack") + " / " + str(target, "slot") + " / " + str(target, "port")).replace(';', ','));
        Backend.pushLater(imei, "#_CHANGE_PORT_#", "#_CHANGE_PORT_#;" + result);
        return new Reply("0", "Cambio de puerto solicitado", "");
    }

    // ---- The home router (url_router_iptv) ----

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** POST te_acceso_router.cgi: the router's user logs in (its password is not checked). */
    static void routerLogin(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> form = query(Http.body(exchange));
        boolean ok = str(data.object(ROUTER), "user").equals(form.get("loginUsername"))
                && !form.getOrDefault("loginPassword", "").isEmpty();
        Http.send(exchange, ok ? 200 : 401, "text/html", ok ? "<html><body>OK</body></html>" : "<html><body>Acceso denegado</body></html>");
    }

    /** The router at the home of the activity last certified, when its service names one. */
    private static volatile JsonObject homeRouter;

    /**
     * GET te_acceso_router.html: the router's access page, naming its model and brand: the home's
     * router of the activity last certified, else hada_router.json's.
     */
    static void routerPage(HttpExchange exchange, DataStore data) throws Exception {
        JsonObject router = homeRouter != null ? homeRouter : data.object(ROUTER);
        Http.send(exchange, 200, "text/html", "<html><head><title>Router</title></head><body><p>Modelo: "
                + str(router, "model") + "</p><p>Marca: " + str(router, "brand") + "</p></body></html>");
    }

    /** The running HPNA test: packets asked for and how many status polls it has answered. */
    private static int testPackets = -1;
    private static int testPolls;
    private static int sessionCounter = 1000;

    /**
     * GET te_hpna.cmd?action=…: setTstState (start with inst=1,Requested,PACKETS), viewTstState
     * (Running, then Complete), viewTstResultId (one result per ordered pair of home devices,
     * ids joined by "|"), viewTstResult (inst,value,srcMAC,dstMAC,lost,rate,rxPower×-10,snr×10:
     * lost packets in the %.2e form, computed from the packets asked for and the link's loss).
     * Each answer carries a new sessionKey.
     */
    static synchronized void hpna(HttpExchange exchange, DataStore data) throws Exception {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        JsonObject router = data.object(ROUTER);
        JsonArray devices = router.getAsJsonArray("devices");
        String session = "sessionKey=" + (++sessionCounter);
        String action = q.getOrDefault("action", "");
        String body;
        switch (action) {
            case "setTstState": {
                String[] inst = q.getOrDefault("inst", "").split(",");
                int packets = inst.length == 3 ? Integer.parseInt(inst[2].trim()) : 0;
                boolean started = packets > 0 && packets <= router.get("maxPackets").getAsInt();
                testPackets = started ? packets : -1;
                testPolls = 0;
                body = "<script>var page='hpna';</script>status=" + started + "&" + session;
                break;
            }
            case "viewTstState":
                body = "state=" + (testPackets < 0 ? "Error" : ++testPolls < 2 ? "Running" : "Complete") + "&" + session;
                break;
            case "viewTstResultId": {
                List<String> ids = new ArrayList<>();
                for (int i = 1; i <= devices.size() * (devices.size() - 1); i++) ids.add(String.valueOf(i));
                body = "ids=" + String.join("|", ids) + "&" + session;
                break;
            }
            case "viewTstResult": {
                int id = Integer.parseInt(q.getOrDefault("inst", "0").trim()) - 1;
                int n = devices.size();
                int src = id / (n - 1);
                int dst = id % (n - 1);
                if (dst >= src) dst++;
                JsonObject a = devices.get(src).getAsJsonObject();
                JsonObject b = devices.get(dst).getAsJsonObject();
                double loss = Math.max(a.get("lossRate").getAsDouble(), b.get("lossRate").getAsDouble());
                double rate = Math.min(a.get("rate").getAsDouble(), b.get("rate").getAsDouble());
                double rxPower = Math.min(a.get("rxPower").getAsDouble(), b.get("rxPower").getAsDouble());
                double snr = Math.min(a.get("snr").getAsDouble(), b.get("snr").getAsDouble());
                body = "<script>var page='hpna';</script>result=" + String.join(",", String.valueOf(id + 1),
                        String.valueOf(testPackets), str(a, "mac"), str(b, "mac"),
                        String.format(Locale.ROOT, "%.2e", Math.floor(testPackets * loss)),
                        String.format(Locale.ROOT, "%.1f", rate), String.valueOf(Math.round(-rxPower * 10)),
                        String.valueOf(Math.round(snr * 10))) + "&" + session;
                break;
            }
            default:
                Http.send(exchange, 400, "text/plain", "accion desconocida: " + action);
                return;
        }
        Http.send(exchange, 200, "text/html", body);
    }

    // ---- Coppergate result upload: SOAP endpointDinamycForm, Operation DATA_CERT_IPTV ----

    /**
     * Keeps the uploaded test (REQUEST_ID, PHONE, IMEI, RESULT, DATA) and answers with a Return
     * (Code, Description) in the SOAP body; a missing petition number is refused with code 1.
     */
    static void uploadCoppergate(HttpExchange exchange, DataStore data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(Http.body(exchange))));
        NodeList operation = doc.getElementsByTagName("Operation");
        String op = operation.getLength() > 0 ? operation.item(0).getTextContent().trim() : "";
        JsonObject upload = new JsonObject();
        NodeList properties = doc.getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element p = (Element) properties.item(i);
            upload.addProperty(p.getElementsByTagName("Name").item(0).getTextContent().trim(),
                    p.getElementsByTagName("Value").item(0).getTextContent().trim());
        }
        String code;
        String description;
        if (!op.equals("DATA_CERT_IPTV")) {
            code = "99";
            description = "Operación desconocida: " + op;
        } else if (str(upload, "REQUEST_ID").isEmpty()) {
            code = "1";
            description = "Falta el número de petición";
        } else {
            upload.addProperty("date", LocalDateTime.now().withNano(0).toString());
            data.list(COPPERGATE).add(upload);
            data.save(COPPERGATE);
            code = "0";
            description = "Resultados del test (" + str(upload, "RESULT") + ") guardados para la petición " + str(upload, "REQUEST_ID");
        }
        Http.send(exchange, 200, "text/xml;charset=UTF-8", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><OutputResponse><Return>" + el("Code", code) + el("Description", description)
                + "</Return></OutputResponse></soapenv:Body></soapenv:Envelope>");
    }
}
