package com.draritra.toolboxchile.webservice;

/**
 * Builds the SOAP bodies that travel inside the SOAP_REQUEST parameter of the MQ request
 * envelopes. Every builder names its operation element after itself and each child element after
 * the parameter it carries, in parameter order. The caller wraps the result in CDATA, so values
 * are XML-escaped here (which also keeps "]]>" out of the body).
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
     * Wraps the operation element in the SOAP envelope. namesAndValues alternates element name and
     * value; a null value gives an empty element.
     */
    private static String envelope(String operation, Object... namesAndValues) {
        StringBuilder body = new StringBuilder(ENVELOPE_START).append('<').append(operation).append('>');
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = String.valueOf(namesAndValues[i]);
            Object value = namesAndValues[i + 1];
            body.append('<').append(name).append('>')
                    .append(value == null ? "" : escape(String.valueOf(value)))
                    .append("</").append(name).append('>');
        }
        return body.append("</").append(operation).append('>').append(ENVELOPE_END).toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
