package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A floor of the customer's home still to be measured, as listed under "floorsLeft".
 */
public class WifiPlantas {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
