package com.draritra.toolboxchile.liv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An answer the technician can give to a step: the label shown and the value sent back.
 */
public class SendPossibleAnswer implements Serializable {

    @SerializedName("display")
    @Expose
    private String display;
    @SerializedName("value")
    @Expose
    private String value;

    public String getDisplay() {
        return display;
    }

    public String getValue() {
        return value;
    }
}
