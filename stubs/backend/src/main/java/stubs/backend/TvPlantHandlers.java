// Stand-in for the operator's TV (satellite decoder) service, plant fault register and copper
// terminal box (pairs and DCT) services.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: tvplant.json (decoders of each TV line; the warehouse's decoders are the serials with the
 * stock prefixes, deco and card sharing their last 8 digits), tvplant_damage.json
 * (fault catalogue; reports sent are kept there), tvplant_boxes.json (terminal boxes with their
 * pairs and DCT). Added and replaced decoders, actions, reports and pair changes are saved.
 */
final class TvPlantHandlers {

    static void register() {
        Handlers.HANDLERS.put("App.RequestAltaDTH", TvPlantHandlers::altaDth);
        Handlers.HANDLERS.put("App.ActionButton", TvPlantHandlers::actionButton);
        Handlers.HANDLERS.put("App.CambioDTHRequest", TvPlantHandlers::cambioDth);
        Handlers.HANDLERS.put("App.RequestDamage", TvPlantHandlers::requestDamage);
        Handlers.HANDLERS.put("App.Location", TvPlantHandlers::location);
        Handlers.HANDLERS.put("App.ParaElectri", TvPlantHandlers::paraElectri);
        Handlers.HANDLERS.put("App.UpdateApel", TvPlantHandlers::updateApel);
    }

    private static String val(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    /** The TV line of a phone; a phone with the service and no decoders yet gets its line here. */
    private static JsonObject line(DataStore data, String phone) throws Exception {
        JsonArray lines = data.object("tvplant").getAsJsonArray("lines");
        JsonObject line = DataStore.find(lines, "phone", phone, TvPlantHandlers::digits);
        if (line == null && digits(phone).length() >= 8) {
            line = new JsonObject();
            line.addProperty("phone", digits(phone));
            for (String list : new String[]{"decos", "retirados", "acciones"}) {
                line.add(list, new JsonArray());
            }
            lines.add(line);
        }
        return line;
    }

    /** A new decoder from the warehouse for this decoder and card, or null (not stock, or used). */
    private static JsonObject inStock(DataStore data, String deco, String tarjeta) throws Exception {
        JsonObject stock = data.object("tvplant").getAsJsonObject("stock");
        if (!deco.matches(str(stock, "deco") + "\\d{8}") || !tarjeta.matches(str(stock, "tarjeta") + "\\d{8}")
                || !deco.substring(deco.length() - 8).equals(tarjeta.substring(tarjeta.length() - 8))) {
            return null;
        }
        for (JsonElement line : data.object("tvplant").getAsJsonArray("lines")) {
            for (String list : new String[]{"decos", "retirados"}) {
                if (DataStore.find(line.getAsJsonObject().getAsJsonArray(list), "deco", deco, String::trim) != null) {
                    return null;
                }
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("modelo", str(stock, "modelo"));
        item.addProperty("deco", deco);
        item.addProperty("tarjeta", tarjeta);
        return item;
    }

    private static void log(JsonObject line, String action, String detail) {
        JsonObject entry = new JsonObject();
        entry.addProperty("fecha", LocalDateTime.now().withNano(0).toString());
        entry.addProperty("accion", action);
        entry.addProperty("detalle", detail);
        line.getAsJsonArray("acciones").add(entry);
    }

    /** Serials "deco;tarjeta" each: all from stock, or 200 with the rejected indexes as "i-j". */
    static Reply altaDth(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "phone");
        JsonObject line = line(data, phone);
        if (line == null) {
            return Reply.error("3", "El servicio " + phone + " no tiene televisión contratada");
        }
        String[] serials = values.getOrDefault("serials[]", val(values, "item")).split("\n");
        List<String> rejected = new ArrayList<>();
        List<JsonObject> accepted = new ArrayList<>();
        for (int i = 0; i < serials.length; i++) {
            String[] pair = serials[i].trim().split(";");
            JsonObject item = pair.length == 2 ? inStock(data, pair[0].trim(), pair[1].trim()) : null;
            if (item == null) {
                rejected.add(String.valueOf(i));
            } else {
                accepted.add(item);
            }
        }
        if (!rejected.isEmpty()) {
            return new Reply("200", String.join("-", rejected), "");
        }
        JsonArray decos = line.getAsJsonArray("decos");
        int max = data.object("tvplant").get("maxDecos").getAsInt();
        if (decos.size() + accepted.size() > max) {
            return new Reply("1", "El servicio " + phone + " ya tiene " + decos.size() + " decodificadores (máximo " + max + ")", "");
        }
        List<String> names = new ArrayList<>();
        for (JsonObject item : accepted) {
            decos.add(item);
            names.add(str(item, "deco"));
        }
        log(line, "ALTA", String.join(",", names) + " intento " + val(values, "attempt"));
        data.save("tvplant");
        return new Reply("0", "Decodificadores activados: " + String.join(", ", names) + ". El servicio "
                + phone + " tiene " + decos.size() + " decodificadores", "");
    }

    /** The decoder with this serial on the line, or null. */
    private static JsonObject deco(JsonObject line, String deco) {
        return DataStore.find(line.getAsJsonArray("decos"), "deco", deco, String::trim);
    }

    /** Replaces the line's decoder (with its card) by one from stock; 200 when either is wrong. */
    private static Reply replace(DataStore data, JsonObject line, String oldDeco, String oldCard, String newDeco, String newCard) throws Exception {
        JsonObject installed = deco(line, oldDeco);
        JsonObject item = inStock(data, newDeco, newCard);
        if (installed == null || !str(installed, "tarjeta").equals(oldCard) || item == null) {
            return new Reply("200", "Series no validas", "");
        }
        JsonArray decos = line.getAsJsonArray("decos");
        for (int i = 0; i < decos.size(); i++) {
            if (decos.get(i) == installed) {
                decos.set(i, item);
            }
        }
        line.getAsJsonArray("retirados").add(installed);
        log(line, "CAMBIO", oldDeco + " por " + newDeco);
        data.save("tvplant");
        return new Reply("0", "Deco " + oldDeco + " reemplazado por " + newDeco + " en el servicio " + str(line, "phone"), "");
    }

    static Reply cambioDth(Map<String, String> values, DataStore data) throws Exception {
        JsonObject line = line(data, val(values, "phone"));
        if (line == null) {
            return Reply.error("3", "El servicio " + val(values, "phone") + " no tiene televisión contratada");
        }
        return replace(data, line, val(values, "serieDecoBaja"), val(values, "serieTarjBaja"),
                val(values, "serieDecoAlta"), val(values, "serieTarjAlta"));
    }

    /**
     * ACTION102 resends the signal (type "0"), reactivates the line (no type) or one decoder
     * ("deco;tarjeta"); ACTION103 replaces ("new;card-old;card"); ACTION402 removes one decoder.
     */
    static Reply actionButton(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "phone"), type = val(values, "type"), action = val(values, "action");
        JsonObject line = line(data, phone);
        if (line == null) {
            return Reply.error("3", "El servicio " + phone + " no tiene televisión contratada");
        }
        int count = line.getAsJsonArray("decos").size();
        String message;
        if (action.equals("ACTION102") && type.equals("0")) {
            message = "Señal reenviada a los " + count + " decodificadores del servicio " + phone;
        } else if (action.equals("ACTION102") && type.isEmpty()) {
            message = "Decodificadores del servicio " + phone + " reactivados (" + count + ")";
        } else if (action.equals("ACTION103") && type.matches("[^;]+;[^-]+-[^;]+;.+")) {
            String[] pairs = type.split("-");
            String[] alta = pairs[0].split(";"), baja = pairs[1].split(";");
            return replace(data, line, baja[0], baja[1], alta[0], alta[1]);
        } else if ((action.equals("ACTION102") || action.equals("ACTION402")) && deco(line, type.split(";")[0]) != null) {
            JsonObject deco = deco(line, type.split(";")[0]);
            if (action.equals("ACTION402")) {
                line.getAsJsonArray("decos").remove(deco);
                line.getAsJsonArray("retirados").add(deco);
            }
            message = "Deco " + str(deco, "deco") + (action.equals("ACTION402") ? " eliminado" : " reactivado");
        } else {
            return Reply.error("2", "Acción " + action + " no válida para " + (type.isEmpty() ? "el servicio" : type));
        }
        log(line, action, type);
        data.save("tvplant");
        return new Reply("0", message, "");
    }

    /** Operation "01": classifications, affectations and damage types; "02": elements of one. */
    static Reply requestDamage(Map<String, String> values, DataStore data) throws Exception {
        JsonObject catalogue = data.object("tvplant_damage");
        JsonArray classifications = catalogue.getAsJsonArray("classifications");
        StringBuilder body = new StringBuilder("<Data>");
        if (val(values, "operationId").equals("01")) {
            for (JsonElement c : classifications) {
                body.append(el("Classification", str(c.getAsJsonObject(), "name")));
            }
            catalogue.getAsJsonArray("affectations").forEach(a -> body.append(el("Affectation", a.getAsString())));
            catalogue.getAsJsonArray("types").forEach(t -> body.append(el("TypeDamage", t.getAsString())));
        } else {
            String position = val(values, "position");
            int index = position.matches("\\d+") ? Integer.parseInt(position) : -1;
            if (index < 0 || index >= classifications.size()) {
                return Reply.error("2", "Clasificación " + position + " desconocida");
            }
            classifications.get(index).getAsJsonObject().getAsJsonArray("elements")
                    .forEach(e -> body.append(el("Element", e.getAsString())));
        }
        return Reply.ok(body.append("</Data>").toString());
    }

    /**
     * Keeps the fault report. The app reads the reply down a fixed path of first children
     * (Envelope/Body/Response/Result, its second child Data, then Averia/Registro/Mensajes), whose
     * children are [id, message].
     */
    static Reply location(Map<String, String> values, DataStore data) throws Exception {
        JsonObject catalogue = data.object("tvplant_damage");
        String code = "0", id = "", message;
        if (val(values, "b64image").isEmpty() || val(values, "element").isEmpty()) {
            code = "1";
            message = "La avería debe traer elemento y fotografía";
        } else {
            JsonArray reports = catalogue.getAsJsonArray("reports");
            id = String.valueOf(1000 + reports.size() + 1);
            JsonObject report = new JsonObject();
            report.addProperty("id", id);
            report.addProperty("fecha", val(values, "fecha"));
            for (String key : new String[]{"imei", "classification", "element", "damage", "affectation", "observation",
                    "address", "latitude", "longitude", "b64image"}) {
                report.addProperty(key, val(values, key));
            }
            reports.add(report);
            data.save("tvplant_damage");
            message = "Avería N° " + id + " registrada: " + val(values, "element") + " / " + val(values, "damage");
        }
        String document = "<Envelope><Body><setLocationResponse><Result><Return>" + el("Code", code)
                + el("Description", message) + "</Return><Data><Averia><Registro><Mensajes>" + el("Id", id)
                + el("Mensaje", message) + "</Mensajes></Registro></Averia></Data></Result></setLocationResponse></Body></Envelope>";
        return Reply.document(code, message, document);
    }

    /** The box that holds a pair of this phone, and that pair. */
    private static JsonObject[] box(DataStore data, String phone) throws Exception {
        for (JsonElement box : data.object("tvplant_boxes").getAsJsonArray("boxes")) {
            JsonObject pair = DataStore.find(box.getAsJsonObject().getAsJsonArray("pares"), "telefono", phone, TvPlantHandlers::digits);
            if (pair != null && !digits(phone).isEmpty()) {
                return new JsonObject[]{box.getAsJsonObject(), pair};
            }
        }
        return null;
    }

    private static String parameter(String name, String value) {
        return "<Parameters>" + el("k", name) + el("v", value) + "</Parameters>";
    }

    /**
     * Both App.ParaElectri builders (DCT button: the box and its pairs; DCT data) get the same
     * reply: the box Element (identification, a row per pair, the phone's pair marked "2"), the
     * DCT button flag and the DCT parameters.
     */
    static Reply paraElectri(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "phone");
        JsonObject[] found = box(data, phone);
        if (found == null) {
            return Reply.error("2", "No se encontró caja terminal para el servicio " + phone);
        }
        JsonObject box = found[0], own = found[1];
        StringBuilder body = new StringBuilder("<Data><Element>").append(el("Id", str(box, "id")))
                .append(el("Type", "CAJA")).append(el("Value", "CAJA TERMINAL"))
                .append(el("Planta", str(box, "planta"))).append(el("DisLocal", str(box, "disLocal")))
                .append("<Identification>");
        String[][] identification = {{"Caja", str(box, "id")}, {"Dirección", str(box, "direccion")},
                {"Par actual", str(own, "par")}, {"Estado", str(own, "estado")}};
        for (String[] item : identification) {
            body.append("<Item>").append(el("label", item[0])).append(el("value", item[1])).append("</Item>");
        }
        body.append("</Identification>");
        // The app drops each row's fourth parameter; the last one marks the phone's own pair.
        String[] titles = {"PAR", "TELEFONO", "CLIENTE", "ID", "ESTADO", "MARCA"};
        body.append("<SubElement>");
        for (String title : titles) {
            body.append(parameter("Columna", title));
        }
        body.append("</SubElement>");
        for (JsonElement p : box.getAsJsonArray("pares")) {
            JsonObject pair = p.getAsJsonObject();
            body.append("<SubElement>").append(parameter("PAR", str(pair, "par")))
                    .append(parameter("TELEFONO", str(pair, "telefono"))).append(parameter("CLIENTE", str(pair, "cliente")))
                    .append(parameter("ID", str(box, "id") + "-" + str(pair, "par"))).append(parameter("ESTADO", str(pair, "estado")))
                    .append(parameter("MARCA", pair == own ? "2" : "1")).append("</SubElement>");
        }
        body.append("</Element>").append(el("BotonDCT", String.valueOf(box.get("botonDCT").getAsBoolean())));
        for (JsonElement c : box.getAsJsonArray("cajas")) {
            JsonObject caja = c.getAsJsonObject();
            body.append("<ParametersCajas>").append(el("id", str(caja, "id"))).append(el("Proveedor", str(caja, "proveedor")))
                    .append(el("dslam", str(caja, "dslam"))).append(el("Velocidad", str(caja, "velocidad"))).append("</ParametersCajas>");
        }
        JsonObject cabecera = box.getAsJsonObject("cabecera");
        body.append("<ParametersFonos>").append(el("Par", str(own, "par"))).append(el("Area", "2"))
                .append(el("Fono", str(own, "telefono"))).append(el("Tipo", "LINEA")).append(el("Perfil", str(own, "cliente")))
                .append("<ParametersFonosCabecera>").append(el("Vendor", str(cabecera, "vendor")))
                .append(el("DSLAM", str(cabecera, "dslam"))).append(el("Model", str(cabecera, "model")));
        for (JsonElement e : box.getAsJsonArray("electricos")) {
            body.append("<ParametersElectricos>").append(el("Attribute", e.getAsJsonArray().get(0).getAsString()))
                    .append(el("Value", e.getAsJsonArray().get(1).getAsString())).append("</ParametersElectricos>");
        }
        body.append("</ParametersFonosCabecera></ParametersFonos></Data>");
        return Reply.ok(body.toString());
    }

    /**
     * params "parActual;parNuevo;estadoActual;estadoNuevo;planta;dislocal;id": the phone moves to
     * the new pair (which must be free) and the old pair takes the chosen state.
     */
    static Reply updateApel(Map<String, String> values, DataStore data) throws Exception {
        String phone = val(values, "phone");
        String[] params = val(values, "params").split(";", -1);
        JsonObject[] found = box(data, phone);
        if (found == null || params.length < 7 || !params[6].equals(str(found[0], "id"))) {
            return Reply.error("2", "No se encontró caja terminal para el servicio " + phone);
        }
        JsonObject estados = data.object("tvplant_boxes").getAsJsonObject("estados");
        JsonObject own = found[1];
        JsonObject target = DataStore.find(found[0].getAsJsonArray("pares"), "par", params[1], String::trim);
        if (target == null || !str(target, "estado").equals("DISPONIBLE")) {
            return Reply.error("1", "El par " + params[1] + " no está disponible");
        }
        if (!params[0].equals(str(own, "par")) || !estados.has(params[3])) {
            return Reply.error("1", "Datos de cambio de par no válidos");
        }
        target.addProperty("telefono", str(own, "telefono"));
        target.addProperty("cliente", str(own, "cliente"));
        target.addProperty("estado", "OCUPADO");
        own.addProperty("telefono", "");
        own.addProperty("cliente", "");
        own.addProperty("estado", estados.get(params[3]).getAsString());
        data.save("tvplant_boxes");
        return new Reply("0", "Par " + params[0] + " cambiado por " + params[1] + " (" + values.get("callCenterType")
                + "). El par " + params[0] + " queda " + str(own, "estado"), "");
    }
}
