/*
 * Maps a JSON object with keys "isRouterInstalled" and "floorsLeft" onto a router flag string and
 * a list of WifiPlantas.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PlantaInfo {
    @SerializedName("isRouterInstalled")
    private String routerInstalled;

    /**
     * Null until set or read from JSON; the getter returns the stored list, not a copy.
     */
    @SerializedName("floorsLeft")
    private ArrayList<WifiPlantas> plantas;

    public String getRouterInstalled() {
        return routerInstalled;
    }

    public void setRouterInstalled(String routerInstalled) {
        this.routerInstalled = routerInstalled;
    }

    public ArrayList<WifiPlantas> getPlantas() {
        return plantas;
    }

    public void setPlantas(ArrayList<WifiPlantas> plantas) {
        this.plantas = plantas;
    }
}
