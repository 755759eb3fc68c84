// Stand-in for the operator's support services: forum, manuals, notifications, training capsules,
// the TOA portal login page and the TOA contingency (route) services.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: support_forum.json (flags and topics with their answers), support_manuals.json,
 * support_notifications.json (imei "*" = every device; readBy keeps who read it),
 * support_capsules.json (capsules and the views reported), support_toa.json (portal users),
 * support_contingency.json (status, petitions by technician IMEI, suspensions).
 */
final class SupportHandlers {
    static final String HOST = "http://api.example:18080";
    static final String CAPSULES_PATH = "/toolbox/soap/v0.00.cert/doc/capsulas.php";
    static final int FORUM_PAGE = 10;
    static final int ANSWERS_PAGE = 5;

    static void register() {
        Handlers.HANDLERS.put("App.RequestAllForum", SupportHandlers::listForum);
        Handlers.HANDLERS.put("App.NewForum", SupportHandlers::newForum);
        Handlers.HANDLERS.put("App.ForumAnswer", SupportHandlers::forumAnswers);
        Handlers.HANDLERS.put("App.NewAnswerForum", SupportHandlers::newAnswer);
        Handlers.HANDLERS.put("App.RequestManual", SupportHandlers::manuals);
        Handlers.HANDLERS.put("App.RequestNotificaciones", SupportHandlers::notifications);
        Handlers.HANDLERS.put("App.ControlNotification", SupportHandlers::controlNotification);
        Handlers.HANDLERS.put("App.sca_ControlCapsulas", SupportHandlers::controlCapsule);
        Handlers.HANDLERS.put("Ifaz.getIncidentToaContinuidadOperacional", SupportHandlers::contingencyStatus);
        Handlers.HANDLERS.put("Ifaz.searchActivities", SupportHandlers::petitions);
        Handlers.HANDLERS.put("Ifaz.getActivity", SupportHandlers::petitionDetails);
        Handlers.HANDLERS.put("SuspendActivityRepair", (v, d) -> suspend(v, d, true));
        Handlers.HANDLERS.put("SuspendActivityInstall", (v, d) -> suspend(v, d, false));
        Handlers.HANDLERS.put("Ifaz.updateStatusToaCO", SupportHandlers::updateStatus);
        Http.ROUTES.put(CAPSULES_PATH, SupportHandlers::capsulePage);
        Http.ROUTES.put("/manuales/", SupportHandlers::manualFile);
        Http.ROUTES.put("/toa/", SupportHandlers::toaPortal);
        Http.ROUTES.put("/toolbox/app/", SupportHandlers::appPackage);
    }

    /**
     * GET /toolbox/app/NAME: the app package that the configuration's updateUrl names, a stand-in
     * package (a zip with one entry naming the package asked for); the install itself is the device's.
     */
    static void appPackage(HttpExchange exchange, DataStore data) throws Exception {
        // The response is a zip whose only entry, package.txt, holds the requested path, sent with
        // the Android package-archive content type. A real Android package also carries an
        // AndroidManifest.xml and compiled code, so Android's package installer rejects this file
        // instead of installing it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("package.txt"));
            zip.write(exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8));
        }
        Http.send(exchange, 200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    /** A request value (an element of the SOAP body), trimmed; "" when missing. */
    static String arg(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The name of the technician of the device, or "Técnico IMEI" for an unknown device. */
    static String technicianName(DataStore data, String imei) throws Exception {
        JsonObject technician = DataStore.find(data.list("technicians"), "imei", imei, String::trim);
        return technician != null ? str(technician, "name") : "Técnico " + imei;
    }

    // ---- Forum

    /** Topics newest first, filtered by the search text ("0" = all), one page from the offset. */
    static Reply listForum(Map<String, String> values, DataStore data) throws Exception {
        String search = arg(values, "search");
        int offset = number(arg(values, "numRecords"));
        JsonObject forum = data.object("support_forum");
        String flags = el("blockForumDate", str(forum, "blockForumDate")) + el("blockForumWrite", str(forum, "blockForumWrite"))
                + el("blockForumResponse", str(forum, "blockForumResponse"));
        List<JsonObject> found = new ArrayList<>();
        String needle = search.toLowerCase(Locale.ROOT);
        for (JsonElement item : forum.getAsJsonArray("topics")) {
            JsonObject topic = item.getAsJsonObject();
            if (search.isEmpty() || search.equals("0") || (str(topic, "title") + " " + str(topic, "description")).toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(0, topic);
            }
        }
        if (found.isEmpty() && offset == 0) {
            return new Reply("1", search.isEmpty() || search.equals("0") ? "No existen foros registrados"
                    : "No existen foros para la búsqueda \"" + search + "\"", flags);
        }
        StringBuilder body = new StringBuilder(flags);
        for (JsonObject topic : found.subList(Math.min(offset, found.size()), Math.min(offset + FORUM_PAGE, found.size()))) {
            JsonArray answers = topic.getAsJsonArray("answers");
            String last = answers.size() > 0 ? str(answers.get(answers.size() - 1).getAsJsonObject(), "datetime") : "";
            body.append("<ForumNode>").append(el("IdForum", str(topic, "id"))).append(el("TitleForum", str(topic, "title")))
                    .append(el("Description", str(topic, "description"))).append(el("Datetime", str(topic, "datetime")))
                    .append(el("UserForum", str(topic, "user"))).append(el("CountAnswerForum", String.valueOf(answers.size())))
                    .append(el("DateLastAnswerForum", last)).append("</ForumNode>");
        }
        return Reply.ok(body.toString());
    }

    static Reply newForum(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        String title = arg(values, "title");
        String content = arg(values, "content");
        if (title.isEmpty() || content.isEmpty()) {
            return Reply.error("2", "El título y el contenido del foro son obligatorios");
        }
        JsonObject forum = data.object("support_forum");
        if (!str(forum, "blockForumWrite").equals("1")) {
            return Reply.error("3", "No tiene permiso para crear un nuevo foro");
        }
        JsonArray topics = forum.getAsJsonArray("topics");
        int id = 0;
        for (JsonElement topic : topics) id = Math.max(id, topic.getAsJsonObject().get("id").getAsInt());
        JsonObject topic = new JsonObject();
        topic.addProperty("id", id + 1);
        topic.addProperty("title", title);
        topic.addProperty("description", content);
        topic.addProperty("datetime", now());
        topic.addProperty("user", technicianName(data, imei));
        topic.add("answers", new JsonArray());
        topics.add(topic);
        data.save("support_forum");
        return new Reply("0", "Foro creado", el("IdForum", String.valueOf(id + 1)));
    }

    static JsonObject topic(DataStore data, String id) throws Exception {
        return DataStore.find(data.object("support_forum").getAsJsonArray("topics"), "id", id, String::trim);
    }

    /** A topic's answers newest first, one page from the offset; OperationCode = their count. */
    static Reply forumAnswers(Map<String, String> values, DataStore data) throws Exception {
        String id = arg(values, "idForum");
        int offset = number(arg(values, "offset"));
        JsonObject topic = topic(data, id);
        if (topic == null) {
            return new Reply("2", "El foro " + id + " no existe", el("OperationCode", "0"));
        }
        JsonArray answers = topic.getAsJsonArray("answers");
        String count = el("OperationCode", String.valueOf(answers.size()));
        if (offset > 0 && offset >= answers.size()) {
            return new Reply("-1", "No existen más respuestas para este foro", count);
        }
        StringBuilder body = new StringBuilder(count);
        for (int i = answers.size() - 1 - offset; i >= 0 && i > answers.size() - 1 - offset - ANSWERS_PAGE; i--) {
            JsonObject answer = answers.get(i).getAsJsonObject();
            body.append("<ForumNode>").append(el("Description", str(answer, "description")))
                    .append(el("Datetime", str(answer, "datetime"))).append(el("UserForum", str(answer, "user"))).append("</ForumNode>");
        }
        return Reply.ok(body.toString());
    }

    static Reply newAnswer(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        String id = arg(values, "idForum");
        String text = arg(values, "text");
        JsonObject forum = data.object("support_forum");
        JsonObject topic = topic(data, id);
        if (topic == null) {
            return Reply.error("2", "El foro " + id + " no existe");
        }
        if (text.isEmpty()) {
            return Reply.error("3", "La respuesta no puede estar vacía");
        }
        if (!str(forum, "blockForumResponse").equals("1")) {
            return Reply.error("4", "No tiene permiso para responder en el foro");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("description", text);
        answer.addProperty("datetime", now());
        answer.addProperty("user", technicianName(data, imei));
        topic.getAsJsonArray("answers").add(answer);
        data.save("support_forum");
        return Reply.ok("");
    }

    // ---- Manuals

    static Reply manuals(Map<String, String> values, DataStore data) throws Exception {
        StringBuilder body = new StringBuilder();
        for (JsonElement item : data.list("support_manuals")) {
            JsonObject manual = item.getAsJsonObject();
            body.append("<Resource>").append(el("Id", str(manual, "id"))).append(el("Name", str(manual, "name")))
                    .append(el("Date", str(manual, "date"))).append(el("Url", HOST + "/manuales/" + str(manual, "file")))
                    .append("</Resource>");
        }
        return Reply.ok(body.toString());
    }

    /** The manual's file, written from its data: a one-page PDF, or a Word-readable RTF text. */
    static void manualFile(HttpExchange exchange, DataStore data) throws Exception {
        String file = exchange.getRequestURI().getPath().substring("/manuales/".length());
        JsonObject manual = DataStore.find(data.list("support_manuals"), "file", file, String::trim);
        if (manual == null) {
            Http.send(exchange, 404, "text/plain", "no existe el manual " + file);
            return;
        }
        String text = str(manual, "name") + " (" + str(manual, "date") + ")";
        if (file.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            Http.send(exchange, 200, "application/pdf", pdf(text));
        } else {
            Http.send(exchange, 200, "application/msword", "{\\rtf1\\ansi " + text.replace("\\", "\\\\") + "\\par}");
        }
    }

    static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 50 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format("%010d 00000 n \n", offset));
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- Notifications

    /** The device's notifications (its own and those for every device), newest first. */
    static Reply notifications(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement item : data.list("support_notifications")) {
            JsonObject notification = item.getAsJsonObject();
            if (str(notification, "imei").equals("*") || str(notification, "imei").equals(imei)) mine.add(notification);
        }
        mine.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        StringBuilder body = new StringBuilder();
        for (JsonObject notification : mine) {
            body.append("<ultNotificaciones>").append(el("idNotification", str(notification, "id")))
                    .append(el("Date", str(notification, "date"))).append(el("UserCreate", str(notification, "user")))
                    .append(el("Message", str(notification, "message")))
                    .append(el("readed", readBy(notification, imei) ? "1" : "0")).append("</ultNotificaciones>");
        }
        return Reply.ok(body.toString());
    }

    static boolean readBy(JsonObject notification, String imei) {
        for (JsonElement reader : notification.getAsJsonArray("readBy")) {
            if (reader.getAsString().equals(imei)) return true;
        }
        return false;
    }

    static Reply controlNotification(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        String id = arg(values, "idNotification");
        JsonObject notification = DataStore.find(data.list("support_notifications"), "id", id, String::trim);
        if (notification == null || !(str(notification, "imei").equals("*") || str(notification, "imei").equals(imei))) {
            return Reply.error("2", "La notificación \"" + id + "\" no existe");
        }
        if (!readBy(notification, imei)) {
            notification.getAsJsonArray("readBy").add(imei);
            data.save("support_notifications");
        }
        return new Reply("0", "Notificación leída", "");
    }

    // ---- Capsules

    static Reply controlCapsule(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        String id = arg(values, "capsulaId");
        JsonObject capsules = data.object("support_capsules");
        if (DataStore.find(capsules.getAsJsonArray("capsules"), "id", id, String::trim) == null) {
            return Reply.error("2", "La cápsula " + id + " no existe");
        }
        JsonObject view = new JsonObject();
        view.addProperty("imei", imei);
        view.addProperty("id", id);
        view.addProperty("datetime", now());
        synchronized (capsules) {
            capsules.getAsJsonArray("views").add(view);
        }
        data.save("support_capsules");
        return Reply.ok("");
    }

    /** The capsule list with links "?id=N" and the views reported so far, or one capsule's page. */
    static void capsulePage(HttpExchange exchange, DataStore data) throws Exception {
        JsonObject capsules = data.object("support_capsules");
        String id = query(exchange).getOrDefault("id", "");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cápsulas Toolbox</title></head><body>");
        JsonObject capsule = id.isEmpty() ? null : DataStore.find(capsules.getAsJsonArray("capsules"), "id", id, String::trim);
        if (capsule != null) {
            page.append("<h1>").append(Reply.escape(str(capsule, "title"))).append("</h1><p>")
                    .append(Reply.escape(str(capsule, "description"))).append("</p><a href=\"").append(CAPSULES_PATH).append("\">Volver</a>");
        } else {
            page.append("<h1>Cápsulas de capacitación</h1><ul>");
            for (JsonElement item : capsules.getAsJsonArray("capsules")) {
                JsonObject c = item.getAsJsonObject();
                int views = 0;
                synchronized (capsules) {
                    for (JsonElement view : capsules.getAsJsonArray("views")) {
                        if (str(view.getAsJsonObject(), "id").equals(str(c, "id"))) views++;
                    }
                }
                page.append("<li><a href=\"").append(HOST).append(CAPSULES_PATH).append("?id=").append(str(c, "id")).append("\">")
                        .append(Reply.escape(str(c, "title"))).append("</a> <span class=\"views\" data-id=\"").append(str(c, "id"))
                        .append("\">").append(views).append("</span> visualizaciones</li>");
            }
            page.append("</ul>");
        }
        Http.send(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString());
    }

    // ---- TOA portal

    /** Portal sessions (cookie toa_session) that have made their first load. */
    private static final Set<String> TOA_SESSIONS = ConcurrentHashMap.newKeySet();

    /**
     * GET: a new session's first load is a page that loads the same address again, as the
     * operator's portal does; then the login form (username, password, organization,
     * user_submitted_login_form). POST: checks the user.
     */
    static void toaPortal(HttpExchange exchange, DataStore data) throws Exception {
        Matcher session = Pattern.compile("toa_session=(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        if (exchange.getRequestMethod().equals("GET") && !(session.find() && TOA_SESSIONS.contains(session.group(1)))) {
            String id = String.valueOf(TOA_SESSIONS.size() + 1);
            TOA_SESSIONS.add(id);
            exchange.getResponseHeaders().add("Set-Cookie", "toa_session=" + id + "; Path=/toa/");
            Http.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta http-equiv=\"refresh\" content=\"0; url=/toa/\"><title>TOA</title></head><body></body></html>");
            return;
        }
        String message = "";
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(Http.body(exchange));
            JsonObject user = DataStore.find(data.list("support_toa"), "username", form.getOrDefault("username", ""), String::trim);
            if (user != null && str(user, "password").equals(form.getOrDefault("password", ""))) {
                Http.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TOA</title></head><body><h1>Bienvenido(a) "
                        + Reply.escape(str(user, "name")) + "</h1><p>Organización: " + Reply.escape(form.getOrDefault("organization", "")) + "</p></body></html>");
                return;
            }
            message = "<p class=\"error\">Usuario o contraseña incorrectos</p>";
        }
        Http.send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TOA - Iniciar sesión</title></head><body>"
                + message + "<form method=\"post\" action=\"/toa/\"><input type=\"hidden\" name=\"organization\" value=\"movistar-cl\">"
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\" name=\"user_submitted_login_form\">Iniciar sesión</button></form></body></html>");
    }

    static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // ---- Contingency (route)

    static Reply contingencyStatus(Map<String, String> values, DataStore data) throws Exception {
        return Reply.ok(el("Value", str(data.object("support_contingency"), "contingency")));
    }

    /** The app appends "--0" to activity ids; the id is what comes before it. */
    static JsonObject petition(DataStore data, String idActivity) throws Exception {
        String id = idActivity.split("--")[0];
        return DataStore.find(data.object("support_contingency").getAsJsonArray("petitions"), "idActivity", id, String::trim);
    }

    /** The technician's name, then the technician's petitions (7 values each), code 1 when none. */
    static Reply petitions(Map<String, String> values, DataStore data) throws Exception {
        String imei = arg(values, "imei");
        JsonObject technician = DataStore.find(data.list("technicians"), "imei", imei, String::trim);
        if (technician == null) {
            return Reply.error("2", "El dispositivo " + imei + " no está asociado a un técnico");
        }
        StringBuilder list = new StringBuilder();
        for (JsonElement item : data.object("support_contingency").getAsJsonArray("petitions")) {
            JsonObject p = item.getAsJsonObject();
            if (!str(p, "imei").equals(imei)) continue;
            list.append("<Activity>");
            for (String field : new String[]{"idActivity", "petitionNumber", "phone", "statusId", "workType", "subWorkType", "originalDateTime"}) {
                list.append(el("Value", str(p, field)));
            }
            list.append("</Activity>");
        }
        String name = el("Value", str(technician, "name"));
        if (list.length() == 0) {
            return new Reply("1", "No tiene peticiones asignadas", name);
        }
        return Reply.ok(name + "<ListValue>" + list + "</ListValue>");
    }

    static final String[][] DETAILS = {{"Id Activity", "idActivity"}, {"Petición", "petitionNumber"}, {"Cliente", "customer"},
            {"Dirección", "address"}, {"Teléfono", "phone"}, {"Tipo de trabajo", "workType"}, {"Subtipo", "subWorkType"},
            {"Fecha", "originalDateTime"}, {"Estado", "statusId"}};

    static Reply petitionDetails(Map<String, String> values, DataStore data) throws Exception {
        String id = arg(values, "apptNumber");
        JsonObject p = petition(data, id);
        if (p == null) {
            return Reply.error("2", "La actividad " + id + " no existe");
        }
        StringBuilder list = new StringBuilder("<ListValue>");
        for (String[] detail : DETAILS) {
            list.append("<Property>").append(el("Name", detail[0])).append(el("Value", str(p, detail[1]))).append("</Property>");
        }
        return Reply.ok(list.append("</ListValue>").toString());
    }

    /** Keeps the suspension form; the repair/installation kind must match the petition ("INC" = repair). */
    static Reply suspend(Map<String, String> values, DataStore data, boolean repair) throws Exception {
        String id = values.getOrDefault("ACTIVITY_ID", "");
        String reason = values.getOrDefault(repair ? "SUSPEND_REASON_REPAIR" : "SUSPEND_REASON_INSTALL", "").trim();
        String group = values.getOrDefault("SUSPEND_GROUP_REASON_INSTALL", "").trim();
        JsonObject p = petition(data, id);
        if (p == null) {
            return Reply.error("2", "La actividad " + id + " no existe");
        }
        if (str(p, "petitionNumber").contains("INC") != repair) {
            return Reply.error("3", "La actividad " + str(p, "idActivity") + " no es " + (repair ? "una reparación" : "una instalación"));
        }
        if (reason.isEmpty() || (!repair && group.isEmpty())) {
            return Reply.error("4", "Debe indicar el motivo de la suspensión");
        }
        JsonObject suspension = new JsonObject();
        suspension.addProperty("idActivity", str(p, "idActivity"));
        suspension.addProperty("imei", values.getOrDefault("IMEI", ""));
        suspension.addProperty("createdDatetime", values.getOrDefault("CREATED_DATETIME", ""));
        suspension.addProperty("reason", reason);
        suspension.addProperty("groupReason", group);
        data.object("support_contingency").getAsJsonArray("suspensions").add(suspension);
        data.save("support_contingency");
        return new Reply("0", "Suspensión registrada para la petición " + str(p, "petitionNumber"), "");
    }

    static Reply updateStatus(Map<String, String> values, DataStore data) throws Exception {
        String id = arg(values, "nroPeticion");
        String status = arg(values, "estadoPeticion");
        JsonObject p = petition(data, id);
        if (p == null) {
            return Reply.error("2", "La actividad " + id + " no existe");
        }
        if (!status.matches("[1-6]")) {
            return Reply.error("3", "Estado " + status + " no válido");
        }
        p.addProperty("statusId", status);
        data.save("support_contingency");
        return Reply.ok("");
    }

    static int number(String text) {
        try {
            return Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
