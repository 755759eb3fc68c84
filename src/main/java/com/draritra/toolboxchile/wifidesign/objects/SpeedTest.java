/*
 * Carries one speed-test result as twenty strings, each @Expose'd under a snake_case JSON key. The
 * only constructor takes all twenty values in field order, and getters and setters exist for every
 * field except origenTest and resultId, which are set only through the constructor. It is the
 * request body of the saveTestVelocidad call in ServicioJson, whose Expose-only Gson writes every
 * field here.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpeedTest {
    /**
     * Every value, numeric or not, is a String, so speeds, latency, coordinates and counts travel
     * as JSON strings and the receiver has to parse them.
     */
    @SerializedName("num_intento")
    @Expose
    private String numIntento;

    /**
     * Start and end times are stored exactly as the caller formats them; nothing here parses them
     * or checks that end follows start.
     */
    @SerializedName("datetime_init")
    @Expose
    private String dateInit;

    @SerializedName("datetime_end")
    @Expose
    private String dateEnd;

    @SerializedName("ssid")
    @Expose
    private String ssid;

    @SerializedName("mac_address")
    @Expose
    private String macAddress;

    /**
     * Frequency travels as text under "frecuencia", while Sector keeps its band as an int under
     * "Banda".
     */
    @SerializedName("frecuencia")
    @Expose
    private String frecuencia;

    @SerializedName("velocidad_download")
    @Expose
    private String velDownload;

    @SerializedName("latencia_download")
    @Expose
    private String latDownload;

    @SerializedName("velocidad_upload")
    @Expose
    private String velUpload;

    @SerializedName("order_id")
    @Expose
    private String orderId;

    @SerializedName("channel")
    @Expose
    private String channel;

    /**
     * The field saturacionChannel is written under the shorter key "sat_channel".
     */
    @SerializedName("sat_channel")
    @Expose
    private String saturacionChannel;

    @SerializedName("server")
    @Expose
    private String server;

    @SerializedName("imei")
    @Expose
    private String imei;

    /**
     * Latitude and longitude are plain strings with no range or format check.
     */
    @SerializedName("latitud")
    @Expose
    private String latitud;

    @SerializedName("longitud")
    @Expose
    private String longitud;

    @SerializedName("id_testing")
    @Expose
    private String idTesting;

    @SerializedName("id_actuacion")
    @Expose
    private String idActuacion;

    /**
     * origenTest and resultId are serialized like the rest, but with no getter or setter they can
     * only be set through the constructor.
     */
    @SerializedName("origen_test")
    @Expose
    private String origenTest;

    @SerializedName("result_id")
    @Expose
    private String resultId;


    /**
     * All twenty parameters are Strings, so passing two of them in swapped order still compiles
     * and silently sends values under the wrong keys. Null arguments are accepted; since
     * ServicioJson's builder does not call serializeNulls, any null field is left out of the JSON.
     */
    public SpeedTest(String numIntento, String dateInit, String dateEnd, String ssid, String macAddress, String frecuencia, String velDownload, String latDownload, String velUpload, String orderId, String channel, String saturacionChannel, String server, String imei, String latitud, String longitud, String idTesting, String idActuacion, String origenTest, String resultId) {
        super();
        this.numIntento = numIntento;
        this.dateInit = dateInit;
        this.dateEnd = dateEnd;
        this.ssid = ssid;
        this.macAddress = macAddress;
        this.frecuencia = frecuencia;
        this.velDownload = velDownload;
        this.latDownload = latDownload;
        this.velUpload = velUpload;
        this.orderId = orderId;
        this.channel = channel;
        this.saturacionChannel = saturacionChannel;
        this.server = server;
        this.imei = imei;
        this.latitud = latitud;
        this.longitud = longitud;
        this.idTesting = idTesting;
        this.idActuacion = idActuacion;
        this.origenTest = origenTest;
        this.resultId = resultId;
    }

    public String getNumIntento() {
        return numIntento;
    }

    public void setNumIntento(String numIntento) {
        this.numIntento = numIntento;
    }

    public String getDateInit() {
        return dateInit;
    }

    public void setDateInit(String dateInit) {
        this.dateInit = dateInit;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFrecuencia() {
        return frecuencia;
    }

    public void setFrecuencia(String frecuencia) {
        this.frecuencia = frecuencia;
    }

    public String getVelDownload() {
        return velDownload;
    }

    public void setVelDownload(String velDownload) {
        this.velDownload = velDownload;
    }

    public String getLatDownload() {
        return latDownload;
    }

    public void setLatDownload(String latDownload) {
        this.latDownload = latDownload;
    }

    public String getVelUpload() {
        return velUpload;
    }

    public void setVelUpload(String velUpload) {
        this.velUpload = velUpload;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getSaturacionChannel() {
        return saturacionChannel;
    }

    public void setSaturacionChannel(String saturacionChannel) {
        this.saturacionChannel = saturacionChannel;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getLatitud() {
        return latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getIdTesting() {
        return idTesting;
    }

    public void setIdTesting(String idTesting) {
        this.idTesting = idTesting;
    }

    public String getIdActuacion() {
        return idActuacion;
    }

    public void setIdActuacion(String idActuacion) {
        this.idActuacion = idActuacion;
    }
}
