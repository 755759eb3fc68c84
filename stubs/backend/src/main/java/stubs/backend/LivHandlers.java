// Stand-in for the operator's LIV services (guided installation flows on livin.request) and the
// LIV side requests of the main and Ifaz channels: customer resources, TOA hand-over, neighbours'
// power and the copper to fibre migration.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: liv_flows.json (the flows; each step is the LivResponse the app reads plus "next": answer ->
 * step, "*" for any, "branch" to choose by a kept value instead of the answer, "check" and "save"),
 * liv_state.json (started flows with their answers, migrations done), liv_neighbors.json (the CTOs
 * near a phone). Texts of a step may name kept values as {NAME}: APPTNUMBER, IDACTIVITY, PROCESSING,
 * ANSWER, INPUTTEXT and whatever a step saves.
 */
final class LivHandlers {

    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?"
            + "([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})[:-]?([0-9A-Fa-f]{2})");
    private static final Pattern VAR = Pattern.compile("\\{([A-Z_]+)\\}");
    /** The send_requestType of a step by its tipo_id. */
    private static final Map<Integer, String> REQUEST_TYPES = Map.of(0, "End.appSendFlowStep", 1, "Instruction.appSendFlowStep",
            2, "Instruction.appSendFlowStep", 3, "Service.appSendFlowStep", 6, "Procedure.appSendFlowStep");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register() {
        Handlers.HANDLERS.put("Flows.getFlowsOfToaActivity", (v, d) -> flows(d, "offered"));
        Handlers.HANDLERS.put("Flows.getFlowWorkType", (v, d) -> flows(d, "workType"));
        Handlers.HANDLERS.put("Flows.getFlowTechnicianJourney", (v, d) -> flows(d, "journey"));
        Handlers.HANDLERS.put("Start.appStartFlowStep", LivHandlers::start);
        Handlers.HANDLERS.put("App.ResourceTOA", LivHandlers::resourceToa);
        Handlers.HANDLERS.put("App.ResourceLiv", LivHandlers::resourceLiv);
        Handlers.HANDLERS.put("Ifaz.GetNeighborsPower", LivHandlers::neighborsPower);
        Handlers.HANDLERS.put("Ifaz.migrateCuToFO", LivHandlers::migrateCuToFO);
        // Every step answers on the request type its step names (by its tipo_id).
        for (String type : REQUEST_TYPES.values()) {
            Handlers.HANDLERS.put(type, LivHandlers::step);
        }
    }

    private static String val(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    private static JsonObject state(DataStore data) throws Exception {
        return data.object("liv_state");
    }

    private static JsonObject flow(DataStore data, String id) throws Exception {
        return DataStore.find(data.object("liv_flows").getAsJsonArray("flows"), "id_flow", id, String::trim);
    }

    /** Flows.*: plain JSON {Header, Return, Data[{id_flow, flow_name}]} of the flows marked with flag. */
    static Reply flows(DataStore data, String flag) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonElement item : data.object("liv_flows").getAsJsonArray("flows")) {
            JsonObject flow = item.getAsJsonObject();
            if (flow.has(flag) && flow.get(flag).getAsBoolean()) {
                JsonObject entry = new JsonObject();
                entry.add("id_flow", flow.get("id_flow"));
                entry.add("flow_name", flow.get("flow_name"));
                list.add(entry);
            }
        }
        String code = list.size() > 0 ? "0" : "1";
        JsonObject ret = new JsonObject();
        ret.addProperty("Code", code);
        ret.addProperty("Description", list.size() > 0 ? "OK" : "No hay flujos disponibles");
        JsonObject reply = new JsonObject();
        reply.add("Header", new JsonObject());
        reply.add("Return", ret);
        reply.add("Data", list);
        return Reply.raw(code, str(ret, "Description"), reply.toString());
    }

    /** Start.appStartFlowStep: a new LIV management of the flow for the order; answers its first step. */
    static Reply start(Map<String, String> values, DataStore data) throws Exception {
        JsonObject flow = flow(data, val(values, "ID_FLOW"));
        if (flow == null) {
            return Reply.error("1", "El flujo " + val(values, "ID_FLOW") + " no existe");
        }
        if (DataStore.find(data.list("technicians"), "imei", val(values, "IMEI"), String::trim) == null) {
            return Reply.error("1", "El dispositivo " + val(values, "IMEI") + " no está asociado a un técnico");
        }
        JsonArray sessions = state(data).getAsJsonArray("sessions");
        int idLiv = 5001;
        for (JsonElement s : sessions) {
            idLiv = Math.max(idLiv, s.getAsJsonObject().get("id_liv").getAsInt() + 1);
        }
        JsonObject session = new JsonObject();
        session.addProperty("id_liv", idLiv);
        session.add("id_flow", flow.get("id_flow"));
        for (String name : new String[]{"IMEI", "APPTNUMBER", "IDACTIVITY", "IDORDER", "APPLAT", "APPLNG"}) {
            session.addProperty(name.toLowerCase(), val(values, name));
        }
        session.addProperty("status", "Started");
        session.addProperty("started", System.currentTimeMillis());
        session.addProperty("detail", 0);
        JsonObject vars = new JsonObject();
        vars.addProperty("APPTNUMBER", val(values, "APPTNUMBER"));
        vars.addProperty("IDACTIVITY", val(values, "IDACTIVITY"));
        JsonObject order = DataStore.find(data.list("meu_orders"), "apptNumber", val(values, "APPTNUMBER"), String::trim);
        vars.addProperty("PROCESSING", order == null ? "LIV" : str(order, "processingType"));
        session.add("vars", vars);
        session.add("answers", new JsonArray());
        sessions.add(session);
        return moveTo(data, session, flow, str(flow, "first"));
    }

    /** A step's answer (the step's send_requestType): kept, checked, and the flow moves on by it. */
    static Reply step(Map<String, String> values, DataStore data) throws Exception {
        JsonObject session = DataStore.find(state(data).getAsJsonArray("sessions"), "id_liv", val(values, "ID_GESTION_LIV"), String::trim);
        if (session == null) {
            return Reply.error("-1", "La gestión LIV " + val(values, "ID_GESTION_LIV") + " no existe");
        }
        if (!str(session, "detail").equals(val(values, "ID_GESTION_DETAIL_LIV")) || str(session, "status").equals("End")) {
            return Reply.error("-1", "El paso " + val(values, "ID_GESTION_DETAIL_LIV") + " de la gestión " + str(session, "id_liv") + " ya no está vigente");
        }
        JsonObject flow = flow(data, str(session, "id_flow"));
        JsonObject step = flow.getAsJsonObject("steps").getAsJsonObject(str(session, "step"));
        String answer = val(values, "ANSWER");
        String input = val(values, "INPUTTEXT");
        String image = val(values, "B64IMAGE");
        switch (str(step, "check")) {
            case "image":
                if (image.isEmpty() || Base64.getMimeDecoder().decode(image).length == 0) {
                    return Reply.error("2", "Debe adjuntar la foto del paso");
                }
                break;
            case "input":
                if (input.isEmpty()) {
                    return Reply.error("2", "Debe ingresar " + str(step, "tipo_content_inputtext_hint").toLowerCase());
                }
                break;
            case "mac":
                Matcher mac = MAC.matcher(answer);
                if (!mac.matches()) {
                    return Reply.error("2", "La MAC " + answer + " no es válida");
                }
                answer = String.join(":", mac.group(1), mac.group(2), mac.group(3), mac.group(4), mac.group(5), mac.group(6)).toUpperCase();
                break;
            case "migrated":
                if (answer.equals("OK") && !migrated(data, session)) {
                    return Reply.error("2", "La orden " + str(session, "apptnumber") + " aún no se migra a fibra");
                }
                break;
            default:
                break;
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("detail", str(session, "detail"));
        kept.addProperty("step", str(session, "step"));
        kept.addProperty("answer", answer);
        kept.addProperty("inputText", input);
        kept.addProperty("ip", val(values, "IP_ADDRESS"));
        kept.addProperty("imageBytes", image.isEmpty() ? 0 : Base64.getMimeDecoder().decode(image).length);
        kept.addProperty("idForm", val(values, "ID_FORM"));
        kept.addProperty("idHeader", val(values, "ID_HEADER"));
        kept.addProperty("date", LocalDateTime.now().format(DATE));
        session.getAsJsonArray("answers").add(kept);
        JsonObject vars = session.getAsJsonObject("vars");
        vars.addProperty("ANSWER", answer);
        vars.addProperty("INPUTTEXT", input);
        if (step.has("save")) {
            vars.addProperty(str(step, "save"), str(step, "check").equals("mac") || input.isEmpty() ? answer : input);
        }
        JsonObject next = step.getAsJsonObject("next");
        String key = step.has("branch") ? str(vars, str(step, "branch")) : answer;
        String target = next == null ? "" : next.has(key) ? str(next, key) : str(next, "*");
        if (target.isEmpty()) {
            data.save("liv_state");
            return Reply.error("2", "El paso " + str(step, "tipo_name") + " no acepta la respuesta " + answer);
        }
        return moveTo(data, session, flow, target);
    }

    /** Whether the order's line was migrated since the flow started. */
    private static boolean migrated(DataStore data, JsonObject session) throws Exception {
        for (JsonElement item : state(data).getAsJsonArray("migrations")) {
            JsonObject migration = item.getAsJsonObject();
            if (str(migration, "numero").equals(str(session, "apptnumber")) && migration.get("at").getAsLong() >= session.get("started").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    /** The session moves to the step; answers it as the LivResponse JSON under Data/Step/Value. */
    private static Reply moveTo(DataStore data, JsonObject session, JsonObject flow, String target) throws Exception {
        JsonObject step = flow.getAsJsonObject("steps").getAsJsonObject(target);
        int idLiv = session.get("id_liv").getAsInt();
        int n = session.getAsJsonArray("answers").size() + 1;
        int detail = idLiv * 100 + n;
        session.addProperty("step", target);
        session.addProperty("detail", detail);
        int tipo = step.get("tipo_id").getAsInt();
        if (tipo == 0) {
            session.addProperty("status", "End");
        }
        data.save("liv_state");

        JsonObject vars = session.getAsJsonObject("vars");
        JsonObject reply = new JsonObject();
        reply.addProperty("id_workflow_event", "WF" + idLiv + "-" + n);
        reply.addProperty("id_liv", idLiv);
        reply.addProperty("id_liv_detail", detail);
        reply.add("id_flow", flow.get("id_flow"));
        reply.addProperty("id_header", 0);
        reply.addProperty("tipo_content_image", false);
        reply.addProperty("tipo_content_image_mandatory", false);
        reply.addProperty("tipo_content_inputtext", false);
        reply.addProperty("tipo_content_formid", "0");
        reply.addProperty("tipo_content_formid_button", false);
        reply.addProperty("tipo_content_endok", false);
        JsonArray single = new JsonArray();
        JsonObject ok = new JsonObject();
        ok.addProperty("display", tipo == 0 ? "Finalizar" : "Continuar");
        ok.addProperty("value", "OK");
        single.add(ok);
        reply.add("send_possible_answer", single);
        for (Map.Entry<String, JsonElement> field : step.entrySet()) {
            if (!field.getKey().equals("next") && !field.getKey().equals("check") && !field.getKey().equals("save")
                    && !field.getKey().equals("branch")) {
                reply.add(field.getKey(), fill(field.getValue().deepCopy(), vars));
            }
        }
        reply.addProperty("send_requestType", REQUEST_TYPES.get(tipo));
        reply.addProperty("send_queue", "livin.request");
        reply.addProperty("date", LocalDateTime.now().format(DATE));
        return Reply.ok("<Data><Step>" + el("Value", reply.toString()) + "</Step></Data>");
    }

    /** Every text in the JSON with {NAME} replaced by the kept value. */
    private static JsonElement fill(JsonElement json, JsonObject vars) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            Matcher m = VAR.matcher(json.getAsString());
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(vars.has(m.group(1)) ? str(vars, m.group(1)) : ""));
            }
            return new JsonPrimitive(m.appendTail(out).toString());
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, fill(array.get(i), vars));
            }
        } else if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                member.setValue(fill(member.getValue(), vars));
            }
        }
        return json;
    }

    /**
     * App.ResourceTOA: the activity handed over from LIV to Toolbox; code 2 when TOA has it for the
     * technician of the device.
     */
    static Reply resourceToa(Map<String, String> values, DataStore data) throws Exception {
        JsonObject technician = DataStore.find(data.list("technicians"), "imei", val(values, "imei"), String::trim);
        if (technician == null) {
            return Reply.error("3", "El dispositivo " + val(values, "imei") + " no está asociado a un técnico");
        }
        String activity = val(values, "cadena");
        JsonObject order = DataStore.find(data.list("meu_orders"), "activityId", activity, String::trim);
        JsonObject resources = DataStore.find(data.list("start_resources"), "idActivity", activity, String::trim);
        if (order == null && resources == null) {
            return Reply.error("1", "La actividad " + activity + " no está disponible en TOA");
        }
        String appt = order != null ? str(order, "apptNumber") : str(resources, "apptNumber");
        return new Reply("2", "Actividad " + activity + " traspasada a Toolbox", "<Data><Activity>" + el("idActivity", activity)
                + el("apptNumber", appt) + el("phone", val(values, "numero")) + el("technician", str(technician, "name")) + "</Activity></Data>");
    }

    /** App.ResourceLiv: the customer's resources of the order (start_resources), or its MEU order data. */
    static Reply resourceLiv(Map<String, String> values, DataStore data) throws Exception {
        String activity = val(values, "idActivity");
        JsonObject resources = DataStore.find(data.list("start_resources"), "idActivity", activity, String::trim);
        StringBuilder body = new StringBuilder("<Data>");
        if (resources != null && str(resources, "apptNumber").equals(val(values, "toa"))) {
            for (JsonElement element : resources.getAsJsonArray("elements")) {
                body.append("<Element>").append(Reply.xml(element)).append("</Element>");
            }
            return Reply.ok(body.append("</Data>").toString());
        }
        JsonObject order = DataStore.find(data.list("meu_orders"), "activityId", activity, String::trim);
        if (order == null || !str(order, "apptNumber").equals(val(values, "toa"))) {
            return Reply.error("2", "La orden " + val(values, "toa") + " no tiene datos de cliente");
        }
        JsonObject element = new JsonObject();
        element.addProperty("Id", "1");
        element.addProperty("Type", "DIRECCION");
        element.addProperty("Value", "DATOS CLIENTE");
        JsonArray items = new JsonArray();
        String[][] fields = {{"NOMBRE", "customerName"}, {"RUT", "customerID"}, {"EMAIL CLIENTE", "customerEmail"}, {"TELEFONO", "customerPhone"}};
        for (String[] field : fields) {
            JsonObject item = new JsonObject();
            item.addProperty("l", field[0]);
            item.addProperty("v", str(order, field[1]));
            items.add(item);
        }
        JsonObject identification = new JsonObject();
        identification.add("I", items);
        element.add("Identification", identification);
        return Reply.ok(body.append("<Element>").append(Reply.xml(element)).append("</Element></Data>").toString());
    }

    /** Ifaz.GetNeighborsPower: the CTOs near the phone (area + number), as ListValue rows. */
    static Reply neighborsPower(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "area") + val(values, "phone");
        JsonObject line = DataStore.find(data.list("liv_neighbors"), "phone", phone, String::trim);
        if (line == null) {
            return Reply.error("1", "El número " + phone + " no tiene CTO asociada");
        }
        StringBuilder body = new StringBuilder("<Data><ListValue>");
        for (JsonElement item : line.getAsJsonArray("neighbors")) {
            JsonObject cto = item.getAsJsonObject();
            body.append("<Item>").append(el("Name", str(cto, "name")))
                    .append(el("Value", String.join(";", str(line, "ctoType"), str(cto, "ports"), str(cto, "free"), str(cto, "nokia"), str(cto, "range"))))
                    .append(el("Color", str(cto, "color"))).append("</Item>");
        }
        return Reply.ok(body.append("</ListValue></Data>").toString());
    }

    /** Ifaz.migrateCuToFO: the order's line moves from copper to fibre; kept (the migration step checks it). */
    static Reply migrateCuToFO(Map<String, String> values, DataStore data) throws Exception {
        String numero = val(values, "numero");
        String telefono = val(values, "telefono");
        // The app URL-decodes the description.
        if (numero.isEmpty() || telefono.isEmpty()) {
            return Reply.error("2", encode("Faltan el teléfono o la petición para migrar"));
        }
        JsonArray migrations = state(data).getAsJsonArray("migrations");
        JsonObject migration = new JsonObject();
        values.forEach(migration::addProperty);
        migration.addProperty("at", System.currentTimeMillis());
        migrations.add(migration);
        data.save("liv_state");
        return new Reply("0", encode("Migración de " + telefono + " a fibra realizada"), "");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
