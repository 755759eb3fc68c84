package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of a closing form field ("Rows" in the JSON): the code sent when it is chosen and the
 * text shown (toString, for the spinner). Serializable because ClosingFormularyInfo is.
 */
public class ClosingFormularyItems implements Serializable {

    @SerializedName("Code")
    private String code;
    @SerializedName("Description")
    private String description;

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return description;
    }
}
