package com.draritra.toolboxchile.webservice;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.dynamicforms.data.Answer;
import com.draritra.toolboxchile.objects.PelosData;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SOAP bodies that travel inside the SOAP_REQUEST parameter of the MQ request
 * envelopes. Every builder names its operation element after itself and each child element after
 * the parameter it carries, in parameter order. The caller wraps the result in CDATA and then turns
 * every '&' into 'y', so an entity such as "&lt;" would arrive as "ylt;". A '<' in a value is
 * therefore put in a CDATA section of its own, whose "]]>" is split across two sections of the
 * caller's CDATA: the server reads the element text back with its '<'.
 * In all builders fecha is the
 * request time (yyyy-MM-dd HH:mm:ss), imei the device id (Funciones.getDeviceIMEI) and imsi the
 * empty (or blank) placeholder the callers pass after it.
 */
public class SoapRequest {

    private static final String ENVELOPE_START =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
    private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";

    /**
     * App.getIMEITecnicosAndroid: the technician's RUT as typed and the device's ANDROID_ID.
     */
    public static String getIMEITecnico(String rut, String androidId) {
        return envelope("getIMEITecnico", "rut", rut, "androidId", androidId);
    }

    /**
     * App.Configuraciones: request time (yyyy-MM-dd HH:mm:ss), device IMEI, the app's version
     * code and application type.
     */
    public static String getConfiguraciones(String fecha, String imei, String versioncode, String tipoApp) {
        return envelope("getConfiguraciones", "fecha", fecha, "imei", imei,
                "versioncode", versioncode, "tipoApp", tipoApp);
    }

    /**
     * App.Resource: the selected order (phone, TOA number, activity, access and operation ids).
     * byPosition is true only from GetResourcesTask, which sends latitude, longitude and phone in
     * the phone, toa and idActivity places.
     */
    public static String getResource(String fecha, String imei, String imsi, String phone, String toa, String idActivity, String idAccess, String operationId, boolean byPosition) {
        return envelope("getResource", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa, "idActivity", idActivity, "idAccess", idAccess, "operationId", operationId, "byPosition", byPosition);
    }

    /**
     * App.ResourceLiv: same values as getResource, for the LIV flow.
     */
    public static String getResourceLiv(String fecha, String imei, String imsi, String phone, String toa, String idActivity, String idAccess, String operationId, boolean byPosition) {
        return envelope("getResourceLiv", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa, "idActivity", idActivity, "idAccess", idAccess, "operationId", operationId, "byPosition", byPosition);
    }

    /**
     * App.ResourceTOA: a resource id, a number and a free text (cadena) from the caller.
     */
    public static String getResourceToa(String fecha, String imei, String idResource, String numero, String cadena) {
        return envelope("getResourceToa", "fecha", fecha, "imei", imei, "idResource", idResource, "numero", numero, "cadena", cadena);
    }

    /**
     * App.TypeFormCDI: the current order plus, from Globales, the DE/CYC/CT execution values of
     * the VOZ, TOIP, BA, DTH and IPTV certification buttons and the TEST button's CT.
     */
    public static String typeFormCDI(String fecha, String imei, String imsi, String phone, String toa, String idActivity, Globales glob) {
        return envelope("typeFormCDI", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa, "idActivity", idActivity, "buttons", buttons(glob));
    }

    /**
     * App.RequestAllForum: the search text and how many topics to list.
     */
    public static String getListForum(String search, String numRecords) {
        return envelope("getListForum", "search", search, "numRecords", numRecords);
    }

    /**
     * App.NewForum: a new topic's title and content.
     */
    public static String setForum(String imei, String title, String content) {
        return envelope("setForum", "imei", imei, "title", title, "content", content);
    }

    /**
     * App.ForumAnswer: the topic's comments; text is the comment being written ("" before any),
     * offset the number of comments already shown.
     */
    public static String getListComentarioForum(String imei, String idForum, String text, String offset) {
        return envelope("getListComentarioForum", "imei", imei, "idForum", idForum, "text", text, "offset", offset);
    }

    /**
     * App.NewAnswerForum: a new comment's text for a topic.
     */
    public static String setComentarioForo(String imei, String idForum, String text) {
        return envelope("setComentarioForo", "imei", imei, "idForum", idForum, "text", text);
    }

    /**
     * App.RequestManual: no values.
     */
    public static String getListManuals() {
        return envelope("getListManuals");
    }

    /**
     * App.RequestNotificaciones: the device's notifications.
     */
    public static String getListNotifications(String imei) {
        return envelope("getListNotifications", "imei", imei);
    }

    /**
     * App.ControlNotification: marks a notification as read.
     */
    public static String controlNotification(String fecha, String imei, String idNotification) {
        return envelope("controlNotification", "fecha", fecha, "imei", imei, "idNotification", idNotification);
    }

    /**
     * App.sca_ControlCapsulas: marks a capsule as seen.
     */
    public static String controlCapsulas(String imei, String capsulaId) {
        return envelope("controlCapsulas", "imei", imei, "capsulaId", capsulaId);
    }

    /**
     * App.ActionButton: an action button pressed for a phone (button type and action).
     */
    public static String getActionButton(String fecha, String imei, String imsi, String phone, String type, String action) {
        return envelope("getActionButton", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "type", type, "action", action);
    }

    /**
     * App.RequestAltaDTH: decoder activation for the current order, with the decoder serials and
     * the attempt number.
     */
    public static String activateDeco(String fecha, String imei, String imsi, String phone, String toa, String idActivity, String latitude, String longitude, ArrayList<String> serials, int attempt) {
        return envelope("activateDeco", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa, "idActivity", idActivity, "latitude", latitude, "longitude", longitude, "serials", serials, "attempt", attempt);
    }

    /**
     * App.CambioDTHRequest: decoder swap, with the model and the removed (baja) and installed
     * (alta) decoder and card serials.
     */
    public static String cambioDeco(String fecha, String imei, String imsi, String phone, String toa, String idActivity, String latitude, String longitude, String modeloDeco, String serieDecoBaja, String serieTarjBaja, String serieDecoAlta, String serieTarjAlta) {
        return envelope("cambioDeco", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa, "idActivity", idActivity, "latitude", latitude, "longitude", longitude, "modeloDeco", modeloDeco, "serieDecoBaja", serieDecoBaja, "serieTarjBaja", serieTarjBaja, "serieDecoAlta", serieDecoAlta, "serieTarjAlta", serieTarjAlta);
    }

    /**
     * App.resourceRelease: pair (pelo) change; pelosData carries the circuit's service number,
     * circuit id, city, central and resource order.
     */
    public static String getResourceRelease(String imei, String apptNumber, String idActivity, PelosData pelosData, String logicalUnitStatusFrom, String note, String defectType, String type, String equipmentCode, String logicalCableCode, String function, String pelo) {
        return envelope("getResourceRelease", "imei", imei, "apptNumber", apptNumber, "idActivity", idActivity, "pelosData", pelosFields(pelosData), "logicalUnitStatusFrom", logicalUnitStatusFrom, "note", note, "defectType", defectType, "type", type, "equipmentCode", equipmentCode, "logicalCableCode", logicalCableCode, "function", function, "pelo", pelo);
    }

    /**
     * App.CertifyDsl: broadband certification; idTask is the running certification number, value
     * the certified service (the phone again) and ssid the connected Wi-Fi network.
     */
    public static String certifyDsl(String idTask, String fecha, String phone, String imei, String toa, String value, String longitude, String latitude, String ssid) {
        return envelope("certifyDsl", "idTask", idTask, "fecha", fecha, "phone", phone, "imei", imei, "toa", toa, "value", value, "longitude", longitude, "latitude", latitude, "ssid", ssid);
    }

    /**
     * App.CertificacionesHada: HADA certification request with the CertifyData values, the
     * position, the device id and the app's version code.
     */
    public static String certificacionesHada(String fecha, String techType, String certType, String latitude, String longitude, String apptNumber, String activityId, String subscriberId, String hadaId, String signalName, String requestingIp, String imei, String versionCode) {
        return envelope("certificacionesHada", "fecha", fecha, "techType", techType, "certType", certType, "latitude", latitude, "longitude", longitude, "apptNumber", apptNumber, "activityId", activityId, "subscriberId", subscriberId, "hadaId", hadaId, "signalName", signalName, "requestingIp", requestingIp, "imei", imei, "versionCode", versionCode);
    }

    /**
     * App.ParaElectri (DCT button): the phone and TOA number of the current order.
     */
    public static String getDCTOnDemand(String fecha, String imei, String imsi, String phone, String toa) {
        return envelope("getDCTOnDemand", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "toa", toa);
    }

    /**
     * App.ParaElectri (DCT data): the phone whose electrical parameters are read.
     */
    public static String getParaElectri(String fecha, String imei, String imsi, String phone) {
        return envelope("getParaElectri", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone);
    }

    /**
     * App.DLSExpress: DSL express diagnosis of a phone.
     */
    public static String getDSL(String phone, String imei) {
        return envelope("getDSL", "phone", phone, "imei", imei);
    }

    /**
     * App.resourceInfo: a CTO's detail by id, cable, site region and equipment class.
     */
    public static String getCtoDetail(String ctoId, String cable, String siteRegion, String equipmentClass) {
        return envelope("getCtoDetail", "ctoId", ctoId, "cable", cable, "siteRegion", siteRegion, "equipmentClass", equipmentClass);
    }

    /**
     * App.getStatusCom: commercial status of a service number (ani).
     */
    public static String getStatusCom(String ani) {
        return envelope("getStatusCom", "ani", ani);
    }

    /**
     * App.sca_getFiberData: fibre data of an order.
     */
    public static String getFiberData(String imei, String phone, String apptNumber, String idActivity) {
        return envelope("getFiberData", "imei", imei, "phone", phone, "apptNumber", apptNumber, "idActivity", idActivity);
    }

    /**
     * App.resourceTerminal: free pairs of the terminal serving a phone.
     */
    public static String getResourceTerminal(String imei, String toa, String phone) {
        return envelope("getResourceTerminal", "imei", imei, "toa", toa, "phone", phone);
    }

    /**
     * App.sca_saveResourceInfo: a CTO's QR tag with the technician, the technician's and the
     * CTO's position and the CTO's network data.
     */
    public static String saveQrCode(String imei, String technicianName, String technicianRut, String lonTec, String latTec, String olt, String pon, String direccion, String lonCto, String latCto, String regionCode, String siteCode, String cableCode, String equipmentId, String equipmentTypeCode, String equipmentCode, String qrCode) {
        return envelope("saveQrCode", "imei", imei, "technicianName", technicianName, "technicianRut", technicianRut, "lonTec", lonTec, "latTec", latTec, "olt", olt, "pon", pon, "direccion", direccion, "lonCto", lonCto, "latCto", latCto, "regionCode", regionCode, "siteCode", siteCode, "cableCode", cableCode, "equipmentId", equipmentId, "equipmentTypeCode", equipmentTypeCode, "equipmentCode", equipmentCode, "qrCode", qrCode);
    }

    /**
     * App.saveRegistroDROP: a drop's tag registration with the technician's position.
     */
    public static String saveRegistroDROP(String imei, String versionCode, double lonTec, double latTec, String idActivity, String apptNumber, String idTag, String addressCto, String equipmentCode, String olt, String pon) {
        return envelope("saveRegistroDROP", "imei", imei, "versionCode", versionCode, "lonTec", lonTec, "latTec", latTec, "idActivity", idActivity, "apptNumber", apptNumber, "idTag", idTag, "addressCto", addressCto, "equipmentCode", equipmentCode, "olt", olt, "pon", pon);
    }

    /**
     * App.NeighborNode: copper network points around a position.
     */
    public static String getMapMarkers(String fecha, String imei, String imsi, String latitude, String longitude) {
        return envelope("getMapMarkers", "fecha", fecha, "imei", imei, "imsi", imsi, "latitude", latitude, "longitude", longitude);
    }

    /**
     * App.Cto: FTTx CTOs around a position.
     */
    public static String getMapMarkersFFTX(String fecha, String imei, String latitude, String longitude) {
        return envelope("getMapMarkersFFTX", "fecha", fecha, "imei", imei, "latitude", latitude, "longitude", longitude);
    }

    /**
     * App.RequestCertifyDTH: one OCR picture (pictureNumber) of a DTH certification with its
     * event and decoder data.
     */
    public static String getCertifyDTH(String fecha, String imei, int pictureNumber, String activityId, String evtTable, String deco, String cliente, String serieHfc, String eventId, String datoEvento, String idActividad, String datoDecodificador) {
        return envelope("getCertifyDTH", "fecha", fecha, "imei", imei, "pictureNumber", pictureNumber, "activityId", activityId, "evtTable", evtTable, "deco", deco, "cliente", cliente, "serieHfc", serieHfc, "eventId", eventId, "datoEvento", datoEvento, "idActividad", idActividad, "datoDecodificador", datoDecodificador);
    }

    /**
     * App.UpdateApel: pair update for a phone; params are the ";"-joined current and new pair,
     * states, planta, dislocal and id; callCenterType is "R" or "I".
     */
    public static String setUpdateApel(String fecha, String imei, String imsi, String phone, String params, String callCenterType, String toa) {
        return envelope("setUpdateApel", "fecha", fecha, "imei", imei, "imsi", imsi, "phone", phone, "params", params, "callCenterType", callCenterType, "toa", toa);
    }

    /**
     * App.RequestCertifyQR: DTH certification by the decoder's QR code, with position, decoder
     * and card serials, order and the certification version.
     */
    public static String getCertifyQr(String fecha, String qr, String phone, String imei, String imsi, String latitude, String longitude, String serieDeco, String serieTarjeta, String apptNumber, String idActivity, String version) {
        return envelope("getCertifyQr", "fecha", fecha, "qr", qr, "phone", phone, "imei", imei, "imsi", imsi, "latitude", latitude, "longitude", longitude, "serieDeco", serieDeco, "serieTarjeta", serieTarjeta, "apptNumber", apptNumber, "idActivity", idActivity, "version", version);
    }

    /**
     * App.RequestDamage: damage catalogue of an operation for the selected position.
     */
    public static String getDamage(String operationId, String fecha, String imei, String position) {
        return envelope("getDamage", "operationId", operationId, "fecha", fecha, "imei", imei, "position", position);
    }

    /**
     * App.Location: a located damage report with its photo (base64), classification, address and
     * position.
     */
    public static String setLocation(String fecha, String b64image, String element, String damage, String classification, String affectation, String address, String observation, String latitude, String longitude, String imei, String imsi) {
        return envelope("setLocation", "fecha", fecha, "b64image", b64image, "element", element, "damage", damage, "classification", classification, "affectation", affectation, "address", address, "observation", observation, "latitude", latitude, "longitude", longitude, "imei", imei, "imsi", imsi);
    }

    /**
     * App.NeighborNodeDetail: detail of the network point at a position.
     */
    public static String getDataMarkers(String latitude, String longitude) {
        return envelope("getDataMarkers", "latitude", latitude, "longitude", longitude);
    }

    /**
     * Ifaz.searchActivities: the contingency orders of the device.
     */
    public static String getContingencyPetitionsList(String imei) {
        return envelope("getContingencyPetitionsList", "imei", imei);
    }

    /**
     * Ifaz.getActivity: one contingency order's detail.
     */
    public static String getContingencyPetitionDetails(String apptNumber) {
        return envelope("getContingencyPetitionDetails", "apptNumber", apptNumber);
    }

    /**
     * Ifaz.getIncidentToaContinuidadOperacional: no values.
     */
    public static String getContingencyStatus() {
        return envelope("getContingencyStatus");
    }

    /**
     * Ifaz.updateStatusToaCO: a contingency order's new status.
     */
    public static String changeContingencyPetitionStatus(String nroPeticion, String estadoPeticion) {
        return envelope("changeContingencyPetitionStatus", "nroPeticion", nroPeticion, "estadoPeticion", estadoPeticion);
    }

    /**
     * Ifaz.CompleteActivity: lunch start or finish with the caller's payload.
     */
    public static String startFinishContingencyPetitionLunch(String imei, String payload) {
        return envelope("startFinishContingencyPetitionLunch", "imei", imei, "payload", payload);
    }

    /**
     * Ifaz.portsAvailablesForChange: the free ports for an activity.
     */
    public static String getAvailablePortList(String idActivity) {
        return envelope("getAvailablePortList", "idActivity", idActivity);
    }

    /**
     * Ifaz.ChangePort: port change of an activity to portId, with the reason and the origin
     * port's state.
     */
    public static String changePort(String imei, String idActivity, String portId, String reasonChange, String statePortOrigin) {
        return envelope("changePort", "imei", imei, "idActivity", idActivity, "portId", portId, "reasonChange", reasonChange, "statePortOrigin", statePortOrigin);
    }

    /**
     * Ifaz.certifySTB: voice STB certification of a CAN MAC and CIDSN, with the call type and
     * the device's position.
     */
    public static String certifySTB(String fecha, String imei, String canMac, String CIDSN, String callType, double longitude, double latitude) {
        return envelope("certifySTB", "fecha", fecha, "imei", imei, "canMac", canMac, "CIDSN", CIDSN, "callType", callType, "longitude", longitude, "latitude", latitude);
    }

    /**
     * Ifaz.GetNeighborsPower: optical power of the neighbours of a phone in an area.
     */
    public static String getNeighborsPower(String fecha, String phone, String imei, String area) {
        return envelope("getNeighborsPower", "fecha", fecha, "phone", phone, "imei", imei, "area", area);
    }

    /**
     * Ifaz.migrateCuToFO: copper to fibre migration; technicalId is the device id, imei the one
     * the caller gives.
     */
    public static String migrateCuToFO(String technicalId, String telefono, String numero, String nombre, String simcard, String imei) {
        return envelope("migrateCuToFO", "technicalId", technicalId, "telefono", telefono, "numero", numero, "nombre", nombre, "simcard", simcard, "imei", imei);
    }

    /**
     * Ifaz.saveTestVelocidadBa: a broadband speed test result (host, ping, upload, download, ip).
     */
    public static String saveTestVelocidadBa(String idHost, String idActivity, String recurso, String imei, String ip, String ping, String upload, String download) {
        return envelope("saveTestVelocidadBa", "idHost", idHost, "idActivity", idActivity, "recurso", recurso, "imei", imei, "ip", ip, "ping", ping, "upload", upload, "download", download);
    }

    /**
     * Ifaz.saveDynamicFormData: a filled dynamic form; each answer goes as an item with parent,
     * answerId, questionId, value and sizeImage. The throws clause is kept for the caller.
     */
    public static String sendDinamycForm(String imei, String phone, ArrayList<Answer> answers, String formId, String numpet, String latitude, String longitude) throws UnsupportedEncodingException {
        return envelope("sendDinamycForm", "imei", imei, "phone", phone, "answers", answerFields(answers), "formId", formId, "numpet", numpet, "latitude", latitude, "longitude", longitude);
    }

    /**
     * Ifaz.getDynamicFormConfig: a dynamic form's configuration for an order and its phone.
     */
    public static String getDymamicFormConfig(String fecha, String imei, String numpet, String formId, String phone) {
        return envelope("getDymamicFormConfig", "fecha", fecha, "imei", imei, "numpet", numpet, "formId", formId, "phone", phone);
    }

    /**
     * OutputRequest.selectActivityToWork: the MEU activity the user starts.
     */
    public static String selectActivityToWork(String userId, String activityId) {
        return envelope("selectActivityToWork", "userId", userId, "activityId", activityId);
    }

    /**
     * OutputRequest.updateGeoReference: the MEU user's position, battery, action and ticket;
     * cerco tells whether the geofence check applies.
     */
    public static String updateGeoReference(String userId, String latitude, String longitude, String bateria, String accion, String descripcion, String estado, String idTicket, String orderId, boolean cerco) {
        return envelope("updateGeoReference", "userId", userId, "latitude", latitude, "longitude", longitude, "bateria", bateria, "accion", accion, "descripcion", descripcion, "estado", estado, "idTicket", idTicket, "orderId", orderId, "cerco", cerco);
    }

    /**
     * OutputRequest.updateOrderContactInfo: an order's new contact phone and email.
     */
    public static String updateOrderContactInfo(String idOrder, String phone, String email) {
        return envelope("updateOrderContactInfo", "idOrder", idOrder, "phone", phone, "email", email);
    }

    /**
     * OutputRequest.getBaseConfigurations: Wi-Fi design configuration for a user.
     */
    public static String getConfiguration(String idUser) {
        return envelope("getConfiguration", "idUser", idUser);
    }

    /**
     * OutputRequest.saveOrder: a new Wi-Fi design order with its client and LIV id.
     */
    public static String createOrder(String idOrden, String numOrden, String clientId, String clientName, String clientPhone, String livId) {
        return envelope("createOrder", "idOrden", idOrden, "numOrden", numOrden, "clientId", clientId, "clientName", clientName, "clientPhone", clientPhone, "livId", livId);
    }

    /**
     * OutputRequest.getAllFloorsLeft: the floors of an order not yet measured.
     */
    public static String getPlantasDisponibles(String idOrden) {
        return envelope("getPlantasDisponibles", "idOrden", idOrden);
    }

    /**
     * OutputRequest.getProcessingFloorData: the floor in progress for an order and user.
     */
    public static String getProcessingPlant(String idOrder, String idUser) {
        return envelope("getProcessingPlant", "idOrder", idOrder, "idUser", idUser);
    }

    /**
     * OutputRequest.calculateRecomendation: measured points, levels, distances, RSSI and
     * positions as JSON arrays, the router position and is5Ghz "1" or "0".
     */
    public static String getRecomendation(String points, String levels, String routerPosition, String idOrden, String distances, String is5Ghz, String rssi, String position) {
        return envelope("getRecomendation", "points", points, "levels", levels, "routerPosition", routerPosition, "idOrden", idOrden, "distances", distances, "is5Ghz", is5Ghz, "rssi", rssi, "position", position);
    }

    /**
     * OutputRequest.deleteRecommendations: clears an order's floor recommendations.
     */
    public static String resetDataServer(String idOrden, String plantName) {
        return envelope("resetDataServer", "idOrden", idOrden, "plantName", plantName);
    }

    /**
     * OutputRequest.saveRecommendedChannels: the recommended channels as JSON.
     */
    public static String saveChannels(String idUser, String idOrden, String json) {
        return envelope("saveChannels", "idUser", idUser, "idOrden", idOrden, "json", json);
    }

    /**
     * OutputRequest.saveHeatMap: a floor's heat map (points JSON, photo, position, comment, router
     * coordinates, type and reason id).
     */
    public static String saveHeatMap(String idOrder, String idUser, String nombre, String mts, String material, String json, String foto, String latitude, String longitude, String comentario, String fotoLabel, String routerCoord, String type, String idMotivo) {
        return envelope("saveHeatMap", "idOrder", idOrder, "idUser", idUser, "nombre", nombre, "mts", mts, "material", material, "json", json, "foto", foto, "latitude", latitude, "longitude", longitude, "comentario", comentario, "fotoLabel", fotoLabel, "routerCoord", routerCoord, "type", type, "idMotivo", idMotivo);
    }

    /**
     * OutputRequest.insertHeatMapHeader: a floor's header (name, square metres, material, position).
     */
    public static String saveHeatmapHeader(String idOrder, String planta, String mts, String material, String idUser, String latitude, String longitude) {
        return envelope("saveHeatmapHeader", "idOrder", idOrder, "planta", planta, "mts", mts, "material", material, "idUser", idUser, "latitude", latitude, "longitude", longitude);
    }

    /**
     * OutputRequest.saveRecomendation: the router, Wi-Fi repeater and cable repeater
     * recommendations (JSON, image, answer) and whether the router stays on the floor.
     */
    public static String saveRecomendation(String idOrden, String userId, String type, String name, String idMotivo, String jsonRouter, String jsonRepWifi, String jsonRepCable, String imageRouter, String imageWifi, String imageCable, String respRouter, String respWifi, String respCable, boolean isRouterPlant) {
        return envelope("saveRecomendation", "idOrden", idOrden, "userId", userId, "type", type, "name", name, "idMotivo", idMotivo, "jsonRouter", jsonRouter, "jsonRepWifi", jsonRepWifi, "jsonRepCable", jsonRepCable, "imageRouter", imageRouter, "imageWifi", imageWifi, "imageCable", imageCable, "respRouter", respRouter, "respWifi", respWifi, "respCable", respCable, "isRouterPlant", isRouterPlant);
    }

    /**
     * OutputRequest.saveTestVelocidad: a speed test result as JSON.
     */
    public static String saveSpeedTest(String json) {
        return envelope("saveSpeedTest", "json", json);
    }

    private static Object[] buttons(Globales glob) {
        return glob == null ? null : new Object[]{
                "voz", new Object[]{"de", glob.getVozDE(), "cyc", glob.getVozCYC(), "ct", glob.getVozCT()},
                "toip", new Object[]{"de", glob.getToipDE(), "cyc", glob.getToipCYC(), "ct", glob.getToipCT()},
                "ba", new Object[]{"de", glob.getBaDE(), "cyc", glob.getBaCYC(), "ct", glob.getBaCT()},
                "dth", new Object[]{"de", glob.getDthDE(), "cyc", glob.getDthCYC(), "ct", glob.getDthCT()},
                "iptv", new Object[]{"de", glob.getIptvDE(), "cyc", glob.getIptvCYC(), "ct", glob.getIptvCT()},
                "test", new Object[]{"ct", glob.getSpeedTestCT()}};
    }

    private static Object[] pelosFields(PelosData pelos) {
        return pelos == null ? null : new Object[]{"serviceNumber", pelos.getServiceNumber(),
                "ospCircuitID", pelos.getOspCircuitID(), "cityCode", pelos.getCityCode(),
                "centralCode", pelos.getCentralCode(), "resourceOrder", pelos.getResourceOrder()};
    }

    private static List<Object[]> answerFields(List<Answer> answers) {
        List<Object[]> items = new ArrayList<>();
        if (answers != null) {
            for (Answer answer : answers) {
                String value = answer.getValue();
                Object sizeImage = answer.getSizeImage();
                // An image answer carries the picture itself, with image size "1", as
                // saveDynamicFormData sends it.
                if (SoapRequestMovistar.isImageAnswer(value)) {
                    value = SoapRequestMovistar.imageAnswer(value);
                    sizeImage = "1";
                }
                items.add(new Object[]{"parent", answer.getParent(), "answerId", answer.getAnswer_id(),
                        "questionId", answer.getQuestion_id(), "value", value, "sizeImage", sizeImage});
            }
        }
        return items;
    }

    /**
     * Wraps the operation element in the SOAP envelope. namesAndValues alternates element name and
     * value; a null value gives an empty element, an Object[] value nested name/value pairs and a
     * List value one item element per entry.
     */
    private static String envelope(String operation, Object... namesAndValues) {
        StringBuilder body = new StringBuilder(ENVELOPE_START).append('<').append(operation).append('>');
        appendElements(body, namesAndValues);
        return body.append("</").append(operation).append('>').append(ENVELOPE_END).toString();
    }

    private static void appendElements(StringBuilder body, Object[] namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = String.valueOf(namesAndValues[i]);
            body.append('<').append(name).append('>');
            appendValue(body, namesAndValues[i + 1]);
            body.append("</").append(name).append('>');
        }
    }

    private static void appendValue(StringBuilder body, Object value) {
        if (value instanceof Object[]) {
            appendElements(body, (Object[]) value);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                body.append("<item>");
                appendValue(body, item);
                body.append("</item>");
            }
        } else if (value != null) {
            body.append(escape(String.valueOf(value)));
        }
    }

    private static String escape(String text) {
        return text.replace("<", "<![CDATA[<]]]]><![CDATA[>");
    }
}
