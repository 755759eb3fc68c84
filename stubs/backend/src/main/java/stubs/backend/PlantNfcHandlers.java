// Stand-in for the operator's external plant services: copper and FTTx plant near a position, CTO
// details and QR codes, customer drops (fibre data, commercial state, DROP tag register) and the
// optical terminal box's fibre change.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * Data: plantnfc.json (copper plant points, CTOs, customer lines with their CTO and fibres,
 * commercial states). What the app sends is kept there: QR codes saved on a CTO, DROP tag
 * registrations, fibre changes (the line's new fibre and the old fibre's defect).
 */
final class PlantNfcHandlers {

    private static final String DATA = "plantnfc";
    /** Plant farther than this from the device is not listed. */
    private static final double NEAR_METRES = 1000;

    static void register() {
        Handlers.HANDLERS.put("App.NeighborNode", PlantNfcHandlers::neighborNode);
        Handlers.HANDLERS.put("App.Cto", PlantNfcHandlers::cto);
        Handlers.HANDLERS.put("App.NeighborNodeDetail", PlantNfcHandlers::neighborNodeDetail);
        Handlers.HANDLERS.put("App.resourceInfo", PlantNfcHandlers::resourceInfo);
        Handlers.HANDLERS.put("App.sca_saveResourceInfo", PlantNfcHandlers::saveResourceInfo);
        Handlers.HANDLERS.put("App.sca_getFiberData", PlantNfcHandlers::fiberData);
        Handlers.HANDLERS.put("App.getStatusCom", PlantNfcHandlers::statusCom);
        Handlers.HANDLERS.put("App.saveRegistroDROP", PlantNfcHandlers::saveRegistroDrop);
        Handlers.HANDLERS.put("App.resourceTerminal", PlantNfcHandlers::resourceTerminal);
        Handlers.HANDLERS.put("App.resourceRelease", PlantNfcHandlers::resourceRelease);
    }

    private static String val(Map<String, String> values, String name) {
        return values.getOrDefault(name, "").trim();
    }

    private static JsonArray list(DataStore data, String name) throws Exception {
        return data.object(DATA).getAsJsonArray(name);
    }

    /** These services answer in Return three values: the data (JSON), the status (OK/NOK) and a message. */
    private static Reply triple(String json, String status, String message) {
        return Reply.document(status, message, "<Response><Return>" + el("Data", json) + el("Status", status)
                + el("Message", message) + "</Return></Response>");
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean near(Map<String, String> values, String lat, String lon) {
        double la1 = Math.toRadians(number(val(values, "latitude")));
        double la2 = Math.toRadians(number(lat));
        double dLa = la2 - la1;
        double dLo = Math.toRadians(number(lon) - number(val(values, "longitude")));
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= NEAR_METRES;
    }

    /** App.NeighborNode: copper plant points near the device, each Latitude, Longitude, Text, Type. */
    static Reply neighborNode(Map<String, String> values, DataStore data) throws Exception {
        StringBuilder body = new StringBuilder("<Markers>");
        for (JsonElement item : list(data, "copper")) {
            JsonObject point = item.getAsJsonObject();
            if (near(values, str(point, "lat"), str(point, "lon"))) {
                body.append("<Marker>").append(el("Latitude", str(point, "lat"))).append(el("Longitude", str(point, "lon")))
                        .append(el("Text", str(point, "name"))).append(el("Type", str(point, "type"))).append("</Marker>");
            }
        }
        return Reply.ok(body.append("</Markers>").toString());
    }

    /**
     * The children of a CTO Node, by position (XMLParser.getMapMarkersFFTX, getIdMarkersFFTX,
     * getCTODetailFFTX read them by index; coordinates with a decimal comma).
     */
    private static final String[][] NODE = {
            {"Region", "region"}, {"Id", "id"}, {"CodigoTerminal", "terminalCode"}, {"TipoTerminal", "type"},
            {"Comuna", "commune"}, {"TipoInfraestructura", "infrastructure"}, {"CodigoEquipo", "equipmentCode"},
            {"Olt", "olt"}, {"Pon", "pon"}, {"NombreCalle", "street"}, {"AlturaPrincipal", "number"},
            {"Longitud", "lon"}, {"Latitud", "lat"}, {"Capacidad", "capacity"}, {"Ocupados", "occupied"},
            {"Asignados", "assigned"}, {"Vacantes", "vacant"}, {"CodigoOficina", "office"}, {"Modelo", "model"}};

    /** App.Cto: the CTOs near the device, status OK; NOK when there is none. */
    static Reply cto(Map<String, String> values, DataStore data) throws Exception {
        StringBuilder body = new StringBuilder("<Nodes>");
        int found = 0;
        for (JsonElement item : list(data, "ctos")) {
            JsonObject cto = item.getAsJsonObject();
            if (near(values, str(cto, "lat"), str(cto, "lon"))) {
                found++;
                body.append("<Node>");
                for (String[] child : NODE) {
                    String text = str(cto, child[1]);
                    body.append(el(child[0], child[1].equals("lat") || child[1].equals("lon") ? text.replace('.', ',') : text));
                }
                body.append("</Node>");
            }
        }
        if (found == 0) {
            return new Reply("NOK", "No hay CTO a menos de " + (int) NEAR_METRES + " metros de su posición", "");
        }
        return new Reply("OK", found + " CTO cercanas", body.append("</Nodes>").toString());
    }

    /** App.NeighborNodeDetail: the copper point at that position and its lines (DataMarkerType). */
    static Reply neighborNodeDetail(Map<String, String> values, DataStore data) throws Exception {
        double lat = number(val(values, "latitude"));
        double lon = number(val(values, "longitude"));
        for (JsonElement item : list(data, "copper")) {
            JsonObject point = item.getAsJsonObject();
            if (Math.abs(number(str(point, "lat")) - lat) < 1e-6 && Math.abs(number(str(point, "lon")) - lon) < 1e-6) {
                StringBuilder body = new StringBuilder("<Marker>");
                for (JsonElement line : point.getAsJsonArray("lines")) {
                    JsonObject l = line.getAsJsonObject();
                    body.append("<DataMarkerType>").append(el("Empresa", str(l, "company"))).append(el("Estado", str(l, "state")))
                            .append(el("Tipo", str(l, "type"))).append(el("Direccion", str(l, "address")))
                            .append(el("Telefono", str(l, "phone"))).append("</DataMarkerType>");
                }
                return Reply.ok(body.append("</Marker>").toString());
            }
        }
        return Reply.error("1", "No hay planta de cobre registrada en " + val(values, "latitude") + ", " + val(values, "longitude"));
    }

    private static JsonObject cto(DataStore data, String field, String value) throws Exception {
        return DataStore.find(list(data, "ctos"), field, value, String::trim);
    }

    private static JsonObject property(String name, String value) {
        JsonObject inner = new JsonObject();
        inner.addProperty("Name", name);
        inner.addProperty("Value", value);
        JsonObject item = new JsonObject();
        item.add("Property", inner);
        return item;
    }

    private static JsonObject group(String name, JsonObject cto, String... namesAndFields) {
        JsonArray values = new JsonArray();
        for (int i = 0; i < namesAndFields.length; i += 2) {
            values.add(property(namesAndFields[i], str(cto, namesAndFields[i + 1])));
        }
        JsonObject group = new JsonObject();
        group.addProperty("Name", name);
        group.add("ListValue", values);
        return group;
    }

    /** App.resourceInfo: a CTO's equipment and address data, found by its terminal code. */
    static Reply resourceInfo(Map<String, String> values, DataStore data) throws Exception {
        JsonObject cto = cto(data, "terminalCode", val(values, "ctoId"));
        if (cto == null) {
            return triple("", "NOK", "CTO " + val(values, "ctoId") + " no encontrada en el inventario");
        }
        JsonArray property = new JsonArray();
        property.add(group("Data-Equipment", cto, "Equipment-Model", "model", "Brand-Model", "brand",
                "PON-Slot", "ponSlot", "PON-Position", "ponPosition", "Cable-Code", "cableCode"));
        property.add(group("Data-Address", cto, "Prov-Code", "provCode", "Code-CNL", "codeCNL",
                "Street-Name", "street", "Street-Number", "number"));
        JsonObject json = new JsonObject();
        json.add("Property", property);
        return triple(json.toString(), "OK", "");
    }

    /** App.sca_saveResourceInfo: the QR code of a CTO (by its id); a QR already on another CTO is refused. */
    static Reply saveResourceInfo(Map<String, String> values, DataStore data) throws Exception {
        String qr = val(values, "qrCode");
        JsonObject cto = cto(data, "id", val(values, "equipmentId"));
        if (cto == null) {
            return triple("", "NOK", "CTO " + val(values, "equipmentId") + " no encontrada en el inventario");
        }
        JsonObject owner = cto(data, "qr", qr);
        if (qr.isEmpty() || (owner != null && owner != cto)) {
            return triple("", "NOK", qr.isEmpty() ? "Falta el código QR" : "El código QR " + qr + " ya está asociado a la CTO " + str(owner, "id"));
        }
        cto.addProperty("qr", qr);
        JsonObject saved = new JsonObject();
        values.forEach(saved::addProperty);
        cto.add("lastQrSave", saved);
        data.save(DATA);
        return triple("", "OK", "Código QR " + qr + " guardado en la CTO " + str(cto, "id"));
    }

    private static JsonObject line(DataStore data, String phone) throws Exception {
        return DataStore.find(list(data, "lines"), "phone", phone, s -> s.replaceAll("\\D", ""));
    }

    /** App.sca_getFiberData: the CTO and fibres of the order's line. */
    static Reply fiberData(Map<String, String> values, DataStore data) throws Exception {
        JsonObject line = line(data, val(values, "phone"));
        if (line == null) {
            return triple("", "NOK", "El servicio " + val(values, "phone") + " no tiene datos de fibra");
        }
        JsonObject cto = cto(data, "equipmentCode", str(line, "equipmentCode"));
        JsonObject json = new JsonObject();
        json.addProperty("ResourceInfo", str(line, "resourceInfo"));
        json.addProperty("MsgResourceInfo", str(line, "msgResourceInfo"));
        json.addProperty("Equipment-Code", str(line, "equipmentCode"));
        json.addProperty("Equipment-Type", str(cto, "type"));
        json.addProperty("OLT", str(cto, "olt"));
        json.addProperty("PON", Integer.parseInt(str(cto, "pon")));
        json.addProperty("Fiber-Id-Assigned", str(line, "fiberAssigned"));
        json.addProperty("Address-Cto", str(cto, "street") + " " + str(cto, "number"));
        JsonArray status = new JsonArray();
        for (Map.Entry<String, JsonElement> fiber : cto.getAsJsonObject("fibers").entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("Name", Integer.parseInt(fiber.getKey()));
            p.addProperty("Value", fiber.getValue().getAsString());
            JsonObject item = new JsonObject();
            item.add("Property", p);
            status.add(item);
        }
        json.add("Fiber-Status", status);
        return triple(json.toString(), "OK", "");
    }

    /** App.getStatusCom: the commercial state of a line (codigoError 000), or why there is none. */
    static Reply statusCom(Map<String, String> values, DataStore data) throws Exception {
        String ani = val(values, "ani");
        JsonObject line = line(data, ani);
        if (ani.isEmpty() || line == null || str(line, "commercialState").isEmpty()) {
            return Reply.ok(el("codigoError", "100") + el("mensajeError", "El número " + ani + " no tiene estado comercial") + el("estado", ""));
        }
        return Reply.ok(el("codigoError", "000") + el("mensajeError", "") + el("estado", str(line, "commercialState")));
    }

    /** App.saveRegistroDROP: a DROP tag read/written at a customer's CTO, kept on the CTO. */
    static Reply saveRegistroDrop(Map<String, String> values, DataStore data) throws Exception {
        JsonObject cto = cto(data, "equipmentCode", val(values, "equipmentCode"));
        if (cto == null || val(values, "idTag").isEmpty()) {
            return Reply.error("1", cto == null ? "CTO " + val(values, "equipmentCode") + " desconocida" : "Falta el identificador del TAG");
        }
        JsonObject drop = new JsonObject();
        values.forEach(drop::addProperty);
        if (!cto.has("drops")) {
            cto.add("drops", new JsonArray());
        }
        cto.getAsJsonArray("drops").add(drop);
        data.save(DATA);
        return new Reply("0", "TAG " + val(values, "idTag") + " registrado en la CTO " + str(cto, "equipmentCode"), "");
    }

    /** App.resourceTerminal: the line's circuit and the terminals with free fibres (logical units). */
    static Reply resourceTerminal(Map<String, String> values, DataStore data) throws Exception {
        JsonObject line = line(data, val(values, "phone"));
        if (line == null) {
            return triple("", "NOK", "El servicio " + val(values, "phone") + " no tiene caja terminal óptica");
        }
        JsonObject machine = new JsonObject();
        machine.addProperty("number", str(line, "phone"));
        for (String field : new String[]{"ospCircuitID", "cityCode", "centralCode", "resourceOrder"}) {
            machine.addProperty(field, str(line, field));
        }
        JsonArray terminals = new JsonArray();
        for (JsonElement item : list(data, "ctos")) {
            JsonObject cto = item.getAsJsonObject();
            if (!str(cto, "centralCode").equals(str(line, "centralCode"))) {
                continue;
            }
            JsonArray free = new JsonArray();
            for (Map.Entry<String, JsonElement> fiber : cto.getAsJsonObject("fibers").entrySet()) {
                if (fiber.getValue().getAsString().equals("Libre")) {
                    free.add(Integer.parseInt(fiber.getKey()));
                }
            }
            JsonObject characteristic = new JsonObject();
            characteristic.addProperty("streetName", str(cto, "street"));
            characteristic.addProperty("streetNumber", str(cto, "number"));
            JsonObject cable = new JsonObject();
            cable.addProperty("logicalCableCode", str(cto, "cableCode"));
            cable.addProperty("function", Integer.parseInt(str(cto, "function")));
            cable.add("availableLogicalUnit", free);
            JsonObject resource = new JsonObject();
            resource.addProperty("type", Integer.parseInt(str(cto, "equipmentClass")));
            resource.addProperty("equipmentCode", str(cto, "equipmentCode"));
            resource.add("resourceCharacteristic", characteristic);
            resource.add("terminalLogicalCable", cable);
            JsonObject wrapper = new JsonObject();
            wrapper.add("terminalResource", resource);
            terminals.add(wrapper);
        }
        JsonObject json = new JsonObject();
        json.add("Machine-Data", machine);
        json.add("Related-Terminal-Resources", terminals);
        return triple(json.toString(), "OK", "");
    }

    /**
     * App.resourceRelease: the line moves to a free fibre of a terminal; its old fibre is left with
     * the defect reported (state 3 damaged; 2 another defect, which needs the detail). Kept in the data.
     */
    static Reply resourceRelease(Map<String, String> values, DataStore data) throws Exception {
        JsonObject line = line(data, val(values, "serviceNumber"));
        JsonObject cto = cto(data, "equipmentCode", val(values, "equipmentCode"));
        String pelo = val(values, "pelo");
        if (line == null || cto == null) {
            return triple("", "NOK", line == null ? "Servicio " + val(values, "serviceNumber") + " desconocido" : "CTO " + val(values, "equipmentCode") + " desconocida");
        }
        JsonObject fibers = cto.getAsJsonObject("fibers");
        if (!fibers.has(pelo) || !fibers.get(pelo).getAsString().equals("Libre")) {
            return triple("", "NOK", "El pelo " + pelo + " de la CTO " + str(cto, "equipmentCode") + " no está libre");
        }
        // The app sends the old fibre's new state (the dialog's defect type) as logicalUnitStatusFrom.
        String state = val(values, "logicalUnitStatusFrom");
        if (state.equals("2") && val(values, "note").isEmpty()) {
            return triple("", "NOK", "Indique el detalle del defecto");
        }
        JsonObject old = cto(data, "equipmentCode", str(line, "equipmentCode"));
        String before = str(line, "fiberAssigned");
        if (old != null && old.getAsJsonObject("fibers").has(before)) {
            old.getAsJsonObject("fibers").addProperty(before, state.equals("2") ? "Defecto: " + val(values, "note") : "Dañado");
        }
        fibers.addProperty(pelo, "Ocupado");
        line.addProperty("equipmentCode", str(cto, "equipmentCode"));
        line.addProperty("fiberAssigned", pelo);
        JsonObject change = new JsonObject();
        values.forEach(change::addProperty);
        line.add("lastFiberChange", change);
        data.save(DATA);
        return triple("", "OK", "Servicio " + str(line, "phone") + " cambiado del pelo " + before + " al pelo " + pelo
                + " de la CTO " + str(cto, "equipmentCode"));
    }
}
