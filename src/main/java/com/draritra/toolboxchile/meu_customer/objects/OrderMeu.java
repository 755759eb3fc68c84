/*
 * Mutable bean for one MEU order: string fields plus a broadband flag, each wrapped in plain
 * accessors with no checks. toString produces the JSON form through Gson, so the same object can
 * be written out and parsed back into an OrderMeu.
 */
package com.draritra.toolboxchile.meu_customer.objects;

import com.google.gson.Gson;

/**
 * An order of the technician's MEU route. toString gives the order as JSON, which is stored as
 * the selected order and read back with Gson.
 */
public class OrderMeu {
    private String idActivity;
    private String petitionNumber;
    private String phoneNumber;
    private String status;
    private String activityType;
    private String processingType;
    /**
     * Coordinates are kept as text, so a caller that needs numbers must parse them and deal with
     * null or malformed values.
     */
    private String latitude;
    private String longitude;
    private String typeAssigment;
    private String colorTypeAssigment;
    /**
     * Primitive boolean: it is false unless it is set, and parsing JSON that lacks this key also
     * leaves it false.
     */
    private boolean broadBand;

    public String getIdActivity() {
        return idActivity;
    }

    public void setIdActivity(String idActivity) {
        this.idActivity = idActivity;
    }

    public String getPetitionNumber() {
        return petitionNumber;
    }

    public void setPetitionNumber(String petitionNumber) {
        this.petitionNumber = petitionNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * activityType has a setter but no getter, so its value is only visible through the JSON that
     * toString produces.
     */
    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getProcessingType() {
        return processingType;
    }

    public void setProcessingType(String processingType) {
        this.processingType = processingType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTypeAssigment() {
        return typeAssigment;
    }

    public void setTypeAssigment(String typeAssigment) {
        this.typeAssigment = typeAssigment;
    }

    public String getColorTypeAssigment() {
        return colorTypeAssigment;
    }

    public void setColorTypeAssigment(String colorTypeAssigment) {
        this.colorTypeAssigment = colorTypeAssigment;
    }

    public boolean isBroadBand() {
        return broadBand;
    }

    public void setBroadBand(boolean broadBand) {
        this.broadBand = broadBand;
    }

    /**
     * Gson serializes the fields by reflection and, by default, omits fields that are null. For
     * example, an order with only idActivity set to "A1" gives
     * {"idActivity":"A1","broadBand":false}. A new Gson instance is built on each call.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
