/*
 * Holds one form record as plain mutable state: eleven strings plus a list of Sector objects, read
 * and written only through getters and setters. Every field carries @Expose and a @SerializedName
 * key, so a Gson built with excludeFieldsWithoutExposeAnnotation, such as the one in ServicioJson,
 * reads and writes all of them under those JSON keys rather than under the Java names.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Form {

    /**
     * The JSON keys mix styles ("Id_Form", "ssid", "SECTOR"), so renaming a Java field is harmless
     * but editing an annotation changes the wire format the other side must match.
     */
    @SerializedName("Id_Form")
    @Expose
    private String idForm;
    @SerializedName("Msisdn")
    @Expose
    private String msisdn;
    @SerializedName("Area")
    @Expose
    private String area;
    @SerializedName("Material")
    @Expose
    private String material;
    @SerializedName("SpeedTestDown")
    @Expose
    private String speedTestDown;
    @SerializedName("SpeedTestUp")
    @Expose
    private String speedTestUp;
    @SerializedName("Frequency")
    @Expose
    private String frequency;
    @SerializedName("ssid")
    @Expose
    private String ssid;
    @SerializedName("macAddress")
    @Expose
    private String macAddress;
    /**
     * Starts as null, so a Form made with the no-arg constructor that never gets setSectors has no
     * SECTOR key in its JSON, since a Gson builder without serializeNulls omits null fields.
     */
    @SerializedName("SECTOR")
    @Expose
    private List<Sector> sectors = null;
    @SerializedName("Imei")
    @Expose
    private String imei;
    @SerializedName("toaPetitionNumber")
    @Expose
    private String toaPetitionNumber;

    /**
     * No args constructor for use in serialization
     *
     */
    public Form() {
    }

    /**
     * Fills only seven fields; frequency, ssid, macAddress, imei and toaPetitionNumber stay null
     * until their setters run. The sectors list is stored as passed, not copied, so later changes
     * to the caller's list show up in this Form.
     */
    public Form(String idForm, String msisdn, String area, String material, String speedTestDown, String speedTestUp, List<Sector> sectors) {
        super();
        this.idForm = idForm;
        this.msisdn = msisdn;
        this.area = area;
        this.material = material;
        this.speedTestDown = speedTestDown;
        this.speedTestUp = speedTestUp;
        this.sectors = sectors;
    }

    public String getIdForm() {
        return idForm;
    }

    public void setIdForm(String idForm) {
        this.idForm = idForm;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getSpeedTestDown() {
        return speedTestDown;
    }

    public void setSpeedTestDown(String speedTestDown) {
        this.speedTestDown = speedTestDown;
    }

    public String getSpeedTestUp() {
        return speedTestUp;
    }

    public void setSpeedTestUp(String speedTestUp) {
        this.speedTestUp = speedTestUp;
    }

    /**
     * Returns the stored list itself, which may be null, and changes made through it alter this
     * Form.
     */
    public List<Sector> getSectors() {
        return sectors;
    }

    public void setSectors(List<Sector> sectors) {
        this.sectors = sectors;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public String getToaPetitionNumber() {
        return toaPetitionNumber;
    }

    public void setToaPetitionNumber(String toaPetitionNumber) {
        this.toaPetitionNumber = toaPetitionNumber;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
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

}
