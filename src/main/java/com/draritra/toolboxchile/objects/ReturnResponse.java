package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Code and description of a server reply. Built from the two first children of a Return element
 * or by Gson from push JSON, where the keys may be written "code"/"description" or
 * "Code"/"Description".
 */
public class ReturnResponse implements Serializable {
    @SerializedName(value = "code", alternate = {"Code"})
    private String code;
    @SerializedName(value = "description", alternate = {"Description"})
    private String description;

    public ReturnResponse() {
    }

    public ReturnResponse(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
