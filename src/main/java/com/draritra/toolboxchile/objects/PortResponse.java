/*
 * Carries an id and a list of PortItem, read from the JSON keys "id" and "listOfPorts"; the list
 * is stored and returned by reference.
 */
package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PortResponse implements Serializable {

    @SerializedName("id")
    private String id;

    /**
     * Java serialization of this class also needs the runtime List implementation to be
     * Serializable; PortItem already is.
     */
    @SerializedName("listOfPorts")
    private List<PortItem> portsList;

    public PortResponse() {
    }

    public PortResponse(String id, List<PortItem> portsList) {
        this.id = id;
        this.portsList = portsList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<PortItem> getPortsList() {
        return portsList;
    }

    public void setPortsList(List<PortItem> portsList) {
        this.portsList = portsList;
    }
}
