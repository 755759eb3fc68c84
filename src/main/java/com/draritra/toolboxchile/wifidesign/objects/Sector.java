/*
 * Describes one sector as a name with integer quality, link-speed, band and router-choice values,
 * plus local id, checked and tested state. Only the fields marked @Expose take part in Gson
 * conversion under ServicioJson's builder, so id, checked and tested never leave the device.
 */
package com.draritra.toolboxchile.wifidesign.objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Sector {

    /**
     * No annotations, so it is dropped by an Expose-only Gson and stays null on objects read from
     * JSON.
     */
    private String id;

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Quality")
    @Expose
    private int quality;

    /**
     * The Java name dBm is sent under the key "LinkSpeed"; getdBm and setdBm read and write this
     * same value.
     */
    @SerializedName("LinkSpeed")
    @Expose
    private int dBm;

    /**
     * Sent under the key "Banda", as an int, while Form and SpeedTest keep their frequency values
     * as strings.
     */
    @SerializedName("Banda")
    @Expose
    private int frequency;

    @SerializedName("Router")
    @Expose
    private int routerSelected;

    private boolean checked;

    private boolean tested;

    /**
     * No args constructor for use in serialization
     *
     */
    public Sector() {

    }

    /**
     * Sets quality and frequency to -1, dBm to 1 and routerSelected to 0, whereas the no-arg
     * constructor leaves every int at 0, so code testing these values must know which constructor
     * built the object.
     */
    public Sector(String id, String name) {
        super();
        this.id = id;
        this.name = name;
        this.quality = -1;
        this.dBm = 1;
        this.frequency = -1;
        this.routerSelected = 0;
        this.checked = false;
        this.tested = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getdBm() {
        return dBm;
    }

    public void setdBm(int dBm) {
        this.dBm = dBm;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public int getRouterSelected() {
        return routerSelected;
    }

    public void setRouterSelected(int routerSelected) {
        this.routerSelected = routerSelected;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isTested() {
        return tested;
    }

    public void setTested(boolean tested) {
        this.tested = tested;
    }
}
