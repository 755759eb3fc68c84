/*
 * Gson model for a flows reply made of Header, Return and Data blocks, each mapped from that JSON
 * key, with plain getters and setters.
 */
package com.draritra.toolboxchile.liv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FlowsResponse {

    @SerializedName("Header")
    @Expose
    private FlowsHeader header;
    @SerializedName("Return")
    @Expose
    private FlowsReturn _return;
    @SerializedName("Data")
    @Expose
    private List<FlowsData> data = null;

    public FlowsHeader getHeader() {
        return header;
    }

    public void setHeader(FlowsHeader header) {
        this.header = header;
    }

    public FlowsReturn getReturn() {
        return _return;
    }

    public void setReturn(FlowsReturn _return) {
        this._return = _return;
    }

    public List<FlowsData> getData() {
        return data;
    }

    public void setData(List<FlowsData> data) {
        this.data = data;
    }

}
