// Stand-in for the operator's back-end services: one handler per RequestType.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import static stubs.backend.DataStore.str;
import static stubs.backend.Reply.el;

/**
 * RequestType -> handler. A handler gets the request's values (see Request) and the data store and
 * returns the reply; later request types are more entries in HANDLERS.
 */
final class Handlers {

    interface Handler {
        Reply handle(Map<String, String> values, DataStore data) throws Exception;
    }

    static final Map<String, Handler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("App.getIMEITecnicosAndroid", Handlers::getIMEITecnico);
        HANDLERS.put("App.Configuraciones", Handlers::configuraciones);
        SupportHandlers.register();
        StartHandlers.register();
        CertificationHandlers.register();
        HadaHandlers.register();
        MeuHandlers.register();
        TvPlantHandlers.register();
        FormsHandlers.register();
        PlantNfcHandlers.register();
        LivHandlers.register();
        WifiHandlers.register();
    }

    static Reply handle(Request request, DataStore data) throws Exception {
        Handler handler = HANDLERS.get(request.type);
        if (handler == null) {
            Backend.log("unknown request type " + request.type);
            return Reply.error("99", "Tipo de solicitud desconocido: " + request.type);
        }
        return handler.handle(request.values, data);
    }

    /** RUT without dots, dashes or spaces, upper case (the check digit may be K). */
    static String rut(String rut) {
        return rut.replaceAll("[.\\-\\s]", "").toUpperCase();
    }

    /** The technician's IMEI for the RUT typed on the device; the device's ANDROID_ID is kept. */
    static Reply getIMEITecnico(Map<String, String> values, DataStore data) throws Exception {
        String rut = values.getOrDefault("rut", "");
        JsonObject technician = DataStore.find(data.list("technicians"), "rut", rut, Handlers::rut);
        if (technician == null) {
            return Reply.error("2", "El RUT " + rut + " no está registrado como técnico");
        }
        technician.addProperty("androidId", values.getOrDefault("androidId", ""));
        data.save("technicians");
        return Reply.ok("<Data>" + el("IMEI", str(technician, "imei")) + "</Data>");
    }

    /**
     * The app's configuration (config.json) and the technician of the device's IMEI. A version code
     * other than config's "version" answers -2 with the update element, which makes the app ask for
     * the update.
     */
    static Reply configuraciones(Map<String, String> values, DataStore data) throws Exception {
        JsonObject technician = DataStore.find(data.list("technicians"), "imei",
                values.getOrDefault("imei", ""), String::trim);
        if (technician == null) {
            return Reply.error("3", "El dispositivo " + values.get("imei") + " no está asociado a un técnico");
        }
        JsonObject config = data.object("config");
        StringBuilder body = new StringBuilder("<Data>");
        for (JsonElement element : config.getAsJsonArray("elements")) {
            body.append("<Element>").append(Reply.xml(element)).append("</Element>");
        }
        // These two carry JSON text.
        body.append("<Element>").append(el("configMessages", config.get("configMessages").toString())).append("</Element>");
        body.append("<Element>").append(el("configParams", config.get("configParams").toString())).append("</Element>");
        // A technician on a pilot track (appVersion) is offered that version instead of config's.
        String version = technician.has("appVersion") ? str(technician, "appVersion") : str(config, "version");
        body.append("<Element><actualizacion>").append(el("version", version))
                .append(el("url", str(config, "updateUrl"))).append("</actualizacion></Element>");
        // Buttons: settings carried as idBoton/Description.
        body.append(button("ID_USER_MEU", "true", str(technician, "userIdMeu")));
        body.append(button("isAvailableTestCU", "true", str(technician, "availableTestCU")));
        // Server states of the menu buttons: idBoton (the button's title), Code (enabled), Description.
        if (technician.has("buttonStates")) {
            for (JsonElement state : technician.getAsJsonArray("buttonStates")) {
                body.append("<Element>").append(Reply.xml(state)).append("</Element>");
            }
        }
        // DatosTecnico: read by position (name, RUT, NFC profile, activity, company, phone).
        body.append("<Element><DatosTecnico>").append(el("name", str(technician, "name")))
                .append(el("rut", str(technician, "rut"))).append(el("nfcProfile", str(technician, "nfcProfile")))
                .append(el("activity", str(technician, "activity"))).append(el("company", str(technician, "company")))
                .append(el("phone", str(technician, "phone")));
        JsonArray buttons = technician.has("buttons") ? technician.getAsJsonArray("buttons") : new JsonArray();
        for (JsonElement button : buttons) {
            body.append("<buttonsList>").append(Reply.xml(button)).append("</buttonsList>");
        }
        body.append("</DatosTecnico></Element></Data>");
        if (!version.equals(values.getOrDefault("versioncode", ""))) {
            return new Reply("-2", "Existe una nueva versión de la aplicación", body.toString());
        }
        return Reply.ok(body.toString());
    }

    private static String button(String id, String code, String description) {
        return "<Element>" + el("idBoton", id) + el("Code", code) + el("Description", description) + "</Element>";
    }
}
