// Stand-in for the operator's closing-form services: the form types of an order (App.TypeFormCDI),
// dynamic forms (Ifaz.getDynamicFormConfig, Ifaz.saveDynamicFormData) and the SOAP endpoints of
// the FATC, closing forms and resolutions (endpoint, endpointDinamycForm, endpointQuiebre).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: forms_types.json (the operations "Formularios" offers), forms_dynamic.json (dynamic form
 * configurations), forms_closing.json (closing-form fields by view and repair/installation),
 * forms_resolutions.json (resolutions and sub-resolutions), forms_retiros.json (equipment to
 * remove, by the order's phone). What the app sends is kept: FATC and closing forms with their photos, TIF
 * and TOA records (forms_fact.json), dynamic form answers (forms_answers.json), saved resolutions
 * (forms_quiebres.json). An operation is blocked once it was sent for the activity; quiebres need
 * a FATC first.
 */
final class FormsHandlers {

    private static final String FACT = "forms_fact";
    private static final String ANSWERS = "forms_answers";
    private static final String QUIEBRES = "forms_quiebres";
    private static final String[] CLOSINGS = {"casa cerrada", "encontrado ok", "cliente no permite revisión"};

    static void register() {
        Handlers.HANDLERS.put("App.TypeFormCDI", FormsHandlers::typeFormCDI);
        Handlers.HANDLERS.put("Ifaz.getDynamicFormConfig", FormsHandlers::dynamicFormConfig);
        Handlers.HANDLERS.put("Ifaz.saveDynamicFormData", FormsHandlers::saveDynamicFormData);
        chain("/soap/toolbox", FormsHandlers::toolbox);
        chain("/soap/dynamicform", FormsHandlers::dynamicform);
        chain("/soap/quiebre", FormsHandlers::quiebre);
    }

    /** A SOAP route answering its operations and handing the others to the route already there. */
    private interface Soap {
        String answer(Document doc, DataStore data) throws Exception;
    }

    private static void chain(String path, Soap soap) {
        Http.Route before = Http.ROUTES.get(path);
        Http.ROUTES.put(path, (exchange, data) -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(new String(body, StandardCharsets.UTF_8))));
            String reply = soap.answer(doc, data);
            if (reply == null && before != null) {
                exchange.setStreams(new ByteArrayInputStream(body), null);
                before.handle(exchange, data);
            } else {
                Http.send(exchange, 200, "text/xml;charset=UTF-8", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><Response>"
                        + (reply != null ? reply : ret("99", "Operación desconocida")) + "</Response></soapenv:Body></soapenv:Envelope>");
            }
        });
    }

    private static String ret(String code, String description) {
        return "<Return>" + el("Code", code) + el("Description", description) + "</Return>";
    }

    /** The text of the first element named tag under root (a Document or an Element), "" when none. */
    private static String text(Node root, String tag) {
        NodeList nodes = root instanceof Document ? ((Document) root).getElementsByTagName(tag) : ((Element) root).getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /** The operation element inside the SOAP body (e.g. "urn:GuardarFact"). */
    private static String operation(Document doc) {
        // The parser from chain is not namespace-aware, so the SOAP body is found only under the
        // literal prefixed name soapenv:Body. A request that binds the envelope namespace to
        // another prefix yields no operation here, although SOAP identifies the element by its
        // namespace, not by its prefix.
        Node body = doc.getElementsByTagName("soapenv:Body").item(0);
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return ((Element) n).getTagName();
        }
        return "";
    }

    private static List<JsonObject> records(DataStore data, String name, String field, String value) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement item : data.list(name)) {
            if (str(item.getAsJsonObject(), field).equals(value)) found.add(item.getAsJsonObject());
        }
        return found;
    }

    private static JsonObject record(DataStore data, String name, String field, String value) throws Exception {
        List<JsonObject> found = records(data, name, field, value);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static int nextId(DataStore data, String name, String field, int first) throws Exception {
        int id = first;
        for (JsonElement item : data.list(name)) id = Math.max(id, item.getAsJsonObject().get(field).getAsInt() + 1);
        return id;
    }

    // ---- App.TypeFormCDI: Element/{Name,Active,Blocked,Message}, code in ns2:Return ----

    static Reply typeFormCDI(Map<String, String> values, DataStore data) throws Exception {
        String idActivity = values.getOrDefault("idActivity", "").trim();
        String toa = values.getOrDefault("toa", "").trim();
        if (idActivity.isEmpty() || toa.isEmpty() || toa.equals("noexiste")) {
            return Reply.document("2", "", "<Response><ns2:Return xmlns:ns2=\"urn:Demo\">" + el("Code", "2")
                    + el("Description", "No hay una orden seleccionada") + "</ns2:Return></Response>");
        }
        JsonObject fact = null;
        JsonObject closing = null;
        for (JsonObject sent : records(data, FACT, "idActivity", idActivity)) {
            if (str(sent, "type").equals("FATC")) fact = sent; else closing = sent;
        }
        StringBuilder body = new StringBuilder("<Response><ns2:Return xmlns:ns2=\"urn:Demo\">")
                .append(el("Code", "0")).append(el("Description", "OK")).append("</ns2:Return><Data>");
        for (JsonElement item : data.list("forms_types")) {
            JsonObject type = item.getAsJsonObject();
            String name = str(type, "name");
            String message = str(type, "message");
            boolean blocked = false;
            if (name.equals("FATC") && fact != null) {
                blocked = true;
                message = "La FATC de la petición " + toa + " ya fue enviada (N° " + str(fact, "idFact") + ").";
            } else if (List.of(CLOSINGS).contains(name.toLowerCase()) && closing != null) {
                blocked = true;
                message = "La petición " + toa + " ya fue cerrada como " + str(closing, "type") + ".";
            } else if (name.startsWith("Quiebres") && fact == null) {
                blocked = true;
                message = "Debe enviar la FATC de la petición " + toa + " antes de informar un quiebre.";
            }
            body.append("<Element>").append(el("Name", name)).append(el("Active", "true"))
                    .append(el("Blocked", String.valueOf(blocked))).append(el("Message", message)).append("</Element>");
        }
        return Reply.document("0", "OK", body.append("</Data></Response>").toString());
    }

    // ---- Ifaz.getDynamicFormConfig: without formId the petition's forms, else one form's JSON ----

    static Reply dynamicFormConfig(Map<String, String> values, DataStore data) throws Exception {
        String numpet = values.getOrDefault("numpet", "").trim();
        String formId = values.getOrDefault("formId", "").trim();
        if (numpet.isEmpty()) {
            return Reply.error("2", "Petición no informada");
        }
        StringBuilder out = new StringBuilder("<Response><OperationResponse><Header>").append(el("Numpet", numpet))
                .append("</Header>").append(ret("0", "OK")).append("<Data><Property>");
        if (formId.isEmpty() || formId.equals("0")) {
            out.append(el("Name", "FORMS")).append("<ListValue>");
            for (JsonElement form : data.list("forms_dynamic")) {
                out.append("<Form>").append(el("Value", str(form.getAsJsonObject(), "form_id")))
                        .append(el("Value", str(form.getAsJsonObject(), "title"))).append("</Form>");
            }
            out.append("</ListValue>");
        } else {
            JsonObject form = DataStore.find(data.list("forms_dynamic"), "form_id", formId, String::trim);
            // No Value: the app reads a null form ("inactive or missing").
            out.append(el("Name", "FORM")).append(form == null ? "" : el("Value", form.toString()));
        }
        return Reply.document("0", "OK", out.append("</Property></Data></OperationResponse></Response>").toString());
    }

    // ---- Ifaz.saveDynamicFormData: the answers (items of the SOAP body), checked and kept ----

    static Reply saveDynamicFormData(Map<String, String> values, DataStore data) throws Exception {
        String formId = values.getOrDefault("formId", "").trim();
        JsonObject form = DataStore.find(data.list("forms_dynamic"), "form_id", formId, String::trim);
        if (form == null) {
            return Reply.error("2", "El formulario " + formId + " no existe");
        }
        JsonArray answers = new JsonArray();
        Document soap = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(Request.SOAP.get().trim())));
        NodeList items = soap.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            JsonObject answer = new JsonObject();
            for (Node n = items.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) answer.addProperty(((Element) n).getTagName(), n.getTextContent());
            }
            answers.add(answer);
        }
        List<String> missing = new ArrayList<>();
        JsonArray sections = form.getAsJsonArray("section");
        check(sections, str(sections.get(0).getAsJsonObject(), "section_id"), "0", answers, missing);
        if (!missing.isEmpty()) {
            return Reply.error("3", "Faltan respuestas requeridas: " + String.join(", ", missing));
        }
        // Photo (11) and signature (12) answers carry the image, Base64-encoded: a path or any other
        // text is refused; the images are kept as files beside the answers.
        List<Map.Entry<JsonObject, byte[]>> images = new ArrayList<>();
        for (JsonElement a : answers) {
            JsonObject question = question(form, str(a.getAsJsonObject(), "questionId"));
            if (question == null || !List.of("11", "12").contains(str(question, "input_type_id"))) continue;
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(str(a.getAsJsonObject(), "value"));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                return Reply.error("4", "La respuesta a \"" + str(question, "text") + "\" no es una imagen JPEG");
            }
            images.add(Map.entry(a.getAsJsonObject(), image));
        }
        int header = nextId(data, ANSWERS, "headerId", 5001);
        List<String> sizes = new ArrayList<>();
        for (Map.Entry<JsonObject, byte[]> entry : images) {
            JsonObject answer = entry.getKey();
            byte[] image = entry.getValue();
            String file = "forms_images/" + header + "-" + str(answer, "answerId") + ".jpg";
            data.saveFile(file, image);
            answer.addProperty("value", file);
            answer.addProperty("imageBytes", image.length);
            sizes.add(image.length + " bytes");
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("headerId", header);
        for (String key : new String[]{"imei", "phone", "formId", "numpet", "latitude", "longitude"}) {
            sent.addProperty(key, values.getOrDefault(key, "").trim());
        }
        sent.addProperty("date", LocalDateTime.now().withNano(0).toString());
        sent.add("answers", answers);
        data.list(ANSWERS).add(sent);
        data.save(ANSWERS);
        return new Reply("0", "Formulario \"" + str(form, "title") + "\" recibido con " + answers.size()
                + " respuestas" + (sizes.isEmpty() ? "" : " y " + sizes.size() + " imágenes (" + String.join(", ", sizes) + ")")
                + " (N° " + header + ")", "<Data><Property>" + el("Name", "RETURN") + el("Value", String.valueOf(header)) + "</Property></Data>");
    }

    /** The form's question of the id, in any section (null when none). */
    private static JsonObject question(JsonObject form, String questionId) {
        for (JsonElement s : form.getAsJsonArray("section")) {
            JsonObject found = DataStore.find(s.getAsJsonObject().getAsJsonArray("question"), "question_id", questionId, String::trim);
            if (found != null) return found;
        }
        return null;
    }

    /** Required questions of a section without an answer under parent, following chosen options into their sections. */
    private static void check(JsonArray sections, String sectionId, String parent, JsonArray answers, List<String> missing) {
        for (JsonElement s : sections) {
            if (!str(s.getAsJsonObject(), "section_id").equals(sectionId)) continue;
            for (JsonElement q : s.getAsJsonObject().getAsJsonArray("question")) {
                JsonObject question = q.getAsJsonObject();
                List<JsonObject> given = new ArrayList<>();
                for (JsonElement a : answers) {
                    JsonObject answer = a.getAsJsonObject();
                    if (str(answer, "questionId").equals(str(question, "question_id")) && str(answer, "parent").equals(parent)) given.add(answer);
                }
                if (str(question, "required").equals("1") && given.isEmpty()) missing.add(str(question, "text"));
                for (JsonObject answer : given) {
                    JsonArray options = question.has("option") ? question.getAsJsonArray("option") : new JsonArray();
                    for (JsonElement o : options) {
                        JsonObject option = o.getAsJsonObject();
                        if (str(option, "text").equals(str(answer, "value")) && !str(option, "section").isEmpty()) {
                            check(sections, str(option, "section"), str(answer, "answerId"), answers, missing);
                        }
                    }
                }
            }
        }
    }

    // ---- endpoint: GuardarFact (FATC or closing form), GuardarFotosFact, GuardarFotosTIF, ServicioTOADosID ----

    static String toolbox(Document doc, DataStore data) throws Exception {
        switch (operation(doc)) {
            case "urn:GuardarFact":
                return guardarFact(doc, data);
            case "urn:GuardarFotosFact":
            case "urn:GuardarFotosTIF":
            case "urn:ServicioTOADosID":
                return fotos(doc, data, operation(doc).substring(4));
            default:
                return null;
        }
    }

    private static String guardarFact(Document doc, DataStore data) throws Exception {
        String idActivity = text(doc, "IdActivity");
        NodeList elements = doc.getElementsByTagName("Element");
        if (idActivity.isEmpty() || elements.getLength() == 0) {
            return ret("2", "Formulario sin actividad o sin datos");
        }
        JsonObject sent = new JsonObject();
        String type = text((Element) elements.item(0), "type");
        sent.addProperty("type", type);
        int idFact = nextId(data, FACT, "idFact", 7001);
        sent.addProperty("idFact", idFact);
        for (String key : new String[]{"IdActivity", "Phone", "IMEI", "Contingency", "IPTVCONF"}) {
            sent.addProperty(key.equals("IdActivity") ? "idActivity" : key.toLowerCase(), text(doc, key));
        }
        JsonObject params = new JsonObject();
        NodeList parameters = doc.getElementsByTagName("Parameter");
        for (int i = 0; i < parameters.getLength(); i++) {
            Element p = (Element) parameters.item(i);
            String form = text((Element) p.getParentNode().getParentNode(), "type");
            params.addProperty(form + "." + text(p, "Attribute"), text(p, "Value"));
        }
        sent.add("parameters", params);
        JsonArray serials = new JsonArray();
        NodeList series = doc.getElementsByTagName("IdentificationSeriales");
        for (int i = 0; i < series.getLength(); i++) serials.add(text((Element) series.item(i), "Serial"));
        sent.add("serials", serials);
        JsonObject retiros = data.object("forms_retiros");
        String phone = str(sent, "phone");
        JsonArray toRemove = type.equals("FATC") && retiros.has(phone) ? retiros.getAsJsonArray(phone) : new JsonArray();
        sent.add("retiros", toRemove);
        sent.addProperty("date", LocalDateTime.now().withNano(0).toString());
        data.list(FACT).add(sent);
        data.save(FACT);
        String description = (type.equals("FATC") ? "FATC" : "Formulario " + type) + " guardado con N° " + idFact
                + (toRemove.size() > 0 ? ", con " + toRemove.size() + " equipos a retirar" : "");
        StringBuilder out = new StringBuilder(ret("0", description));
        if (toRemove.size() > 0) {
            out.append("<Element>").append(el("Type", "Retiros")).append(el("Id", String.valueOf(idFact)))
                    .append(el("Value", String.valueOf(toRemove.size()))).append("<Retiros>");
            for (JsonElement r : toRemove) out.append(el("IdRetiro", r.getAsString()));
            out.append("</Retiros></Element>").append(el("clave", "K" + idFact)).append(el("fecha", LocalDateTime.now().toLocalDate().toString()))
                    .append(el("fono", str(sent, "phone")));
        }
        String[][] echo = {{"IdFact", String.valueOf(idFact)}, {"IdRemove", toRemove.size() > 0 ? "R" + idFact : "0"},
                {"OperationCode", "FACT"}, {"OperationId", String.valueOf(idFact)}, {"DateTime", text(doc, "DateTime")},
                {"IdUser", text(doc, "IdUser")}, {"IMEI", text(doc, "IMEI")}, {"IMSI", text(doc, "IMSI")}};
        for (String[] e : echo) out.append(el(e[0], e[1]));
        return out.toString();
    }

    /** Photos of a FATC, a TIF of a removed equipment, the TOA record of the removals: kept on the FATC. */
    private static String fotos(Document doc, DataStore data, String what) throws Exception {
        String idFact = what.equals("ServicioTOADosID") ? text(doc, "Key").replaceFirst("^K", "") : text(doc, "IdFact");
        JsonObject fact = record(data, FACT, "idFact", idFact);
        if (fact == null) {
            return ret("2", "No existe el formulario N° " + idFact);
        }
        JsonObject entry = new JsonObject();
        NodeList input = doc.getElementsByTagName("Input").item(0).getChildNodes();
        for (int i = 0; i < input.getLength(); i++) {
            if (!(input.item(i) instanceof Element)) continue;
            String name = ((Element) input.item(i)).getTagName();
            String value = input.item(i).getTextContent().trim();
            // Photos (base64) are kept by size.
            entry.addProperty(name, name.startsWith("Foto") ? value.length() + " bytes" : value);
        }
        if (!fact.has(what)) fact.add(what, new JsonArray());
        fact.getAsJsonArray(what).add(entry);
        data.save(FACT);
        return ret("0", (what.equals("GuardarFotosFact") ? "Fotos guardadas" : what.equals("GuardarFotosTIF") ? "TIF guardado" : "Retiro registrado en TOA")
                + " para el formulario N° " + idFact);
    }

    // ---- endpointDinamycForm: dataCierre (closing-form fields, JSON in the first Value) ----

    static String dynamicform(Document doc, DataStore data) throws Exception {
        if (!text(doc, "Operation").equals("dataCierre")) return null;
        String repair = "";
        String id = "";
        NodeList properties = doc.getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element p = (Element) properties.item(i);
            if (text(p, "Name").equals("ES_REPARACION")) repair = text(p, "Value");
            if (text(p, "Name").equals("ID")) id = text(p, "Value");
        }
        JsonArray list = new JsonArray();
        for (JsonElement item : data.list("forms_closing")) {
            JsonObject field = item.getAsJsonObject().deepCopy();
            if (field.getAsJsonArray("views").contains(new com.google.gson.JsonPrimitive(Integer.parseInt(id.isEmpty() ? "0" : id)))
                    && field.getAsJsonArray("repair").contains(new com.google.gson.JsonPrimitive(repair.equals("1")))) {
                field.remove("views");
                field.remove("repair");
                list.add(field);
            }
        }
        if (list.size() == 0) {
            return ret("2", "No hay formulario de cierre " + id);
        }
        JsonObject json = new JsonObject();
        json.add("List", list);
        return ret("0", "OK") + "<Data><Property>" + el("Name", "LIST") + el("Value", json.toString()) + "</Property></Data>";
    }

    // ---- endpointQuiebre: getResolutions, getSubResolutions, saveResolutionData ----

    static String quiebre(Document doc, DataStore data) throws Exception {
        JsonObject in = new JsonObject();
        NodeList properties = doc.getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element p = (Element) properties.item(i);
            if (p.getElementsByTagName("Name").getLength() > 0) in.addProperty(text(p, "Name"), text(p, "Value"));
        }
        String op = text(doc, "Operation");
        if (op.equals("getResolutions")) {
            JsonObject fact = record(data, FACT, "idActivity", str(in, "IdActivity"));
            if (fact == null || !str(fact, "type").equals("FATC")) {
                return ret("2", "La petición " + str(in, "NumPeticion") + " no tiene FATC enviada");
            }
            StringBuilder out = new StringBuilder(ret("0", "OK")).append("<Data>").append(property("IdFatc", str(fact, "idFact")))
                    .append(property("NumPeticion", str(in, "NumPeticion"))).append("<Property>").append(el("Name", "ListOfResolutions"));
            for (JsonElement r : data.list("forms_resolutions")) out.append(listValue(r.getAsJsonObject()));
            return out.append("</Property></Data>").toString();
        } else if (op.equals("getSubResolutions")) {
            JsonObject resolution = DataStore.find(data.list("forms_resolutions"), "Id", str(in, "IdResolution"), String::trim);
            if (resolution == null) return ret("2", "Resolución desconocida: " + str(in, "IdResolution"));
            StringBuilder out = new StringBuilder(ret("0", "OK")).append("<Data><Property>").append(el("Name", "ListOfSubResolutions"));
            for (JsonElement s : resolution.getAsJsonArray("sub")) out.append(listValue(s.getAsJsonObject()));
            return out.append("</Property></Data>").toString();
        } else if (op.equals("saveResolutionData")) {
            JsonObject fact = record(data, FACT, "idFact", str(in, "IdFatc"));
            if (fact == null || str(in, "IdSubResolution").isEmpty()) {
                return ret("2", "Faltan la FATC o la subresolución");
            }
            in.addProperty("date", LocalDateTime.now().withNano(0).toString());
            data.list(QUIEBRES).add(in);
            data.save(QUIEBRES);
            return ret("0", "Quiebre informado para la FATC N° " + str(in, "IdFatc"));
        }
        return null;
    }

    private static String property(String name, String value) {
        return "<Property>" + el("Name", name) + el("Value", value) + "</Property>";
    }

    private static String listValue(JsonObject item) {
        return "<ListValue>" + property("Id", str(item, "Id")) + property("Name", str(item, "Name")) + "</ListValue>";
    }
}
