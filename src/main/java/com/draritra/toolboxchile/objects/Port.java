/*
 * Wraps a single PortItem, which Gson reads from and writes to the JSON key "port".
 */
package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

public class Port {

    @SerializedName("port")
    private PortItem portItem;

    public PortItem getPortItem() {
        return portItem;
    }

    public void setPortItem(PortItem portItem) {
        this.portItem = portItem;
    }

}
