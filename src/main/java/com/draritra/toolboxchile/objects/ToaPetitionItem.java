/*
 * Holds one petition entry as eight String fields: activity id, petition number, phone, work type
 * and subtype, critical-activity value, status id and original date-time. The only constructor
 * requires all eight, and setters change them one at a time.
 */
package com.draritra.toolboxchile.objects;

import java.io.Serializable;

/**
 * Every field is a String, which is Serializable, so Java serialization of an item carries all
 * eight values.
 */
public class ToaPetitionItem implements Serializable {

    private String idActivity;
    private String petitionNumber;
    private String phone;
    private String workType;
    private String subWorkType;
    /**
     * This and statusId are text rather than a boolean or number, so checks on them are string
     * comparisons and null means not supplied.
     */
    private String criticalActivity;
    private String statusId;
    /**
     * Kept as text in whatever format was given; nothing here parses or validates it, so sorting
     * by it sorts text.
     */
    private String originalDateTime;

    /**
     * All eight parameters are Strings, so passing them in a different order compiles yet puts
     * values in the wrong fields.
     */
    public ToaPetitionItem(String idActivity, String petitionNumber, String phone, String workType, String subWorkType, String criticalActivity, String statusId, String originalDateTime) {
        this.idActivity = idActivity;
        this.petitionNumber = petitionNumber;
        this.phone = phone;
        this.workType = workType;
        this.subWorkType = subWorkType;
        this.criticalActivity = criticalActivity;
        this.statusId = statusId;
        this.originalDateTime = originalDateTime;
    }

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWorkType() {
        return workType;
    }

    public void setWorkType(String workType) {
        this.workType = workType;
    }

    public String getSubWorkType() {
        return subWorkType;
    }

    public void setSubWorkType(String subWorkType) {
        this.subWorkType = subWorkType;
    }

    public String getCriticalActivity() {
        return criticalActivity;
    }

    public void setCriticalActivity(String criticalActivity) {
        this.criticalActivity = criticalActivity;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getOriginalDateTime() {
        return originalDateTime;
    }

    public void setOriginalDateTime(String originalDateTime) {
        this.originalDateTime = originalDateTime;
    }
}
