package com.draritra.toolboxchile.liv.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One flow offered by the LIV server: its id, used to start it, and its display name.
 */
public class FlowsData {

    @SerializedName("id_flow")
    @Expose
    private Integer flowId;
    @SerializedName("flow_name")
    @Expose
    private String flowName;

    public Integer getFlowId() {
        return flowId;
    }

    public String getFlowName() {
        return flowName;
    }
}
