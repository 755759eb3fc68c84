/*
 * Describes one port by hostname, position (rack, subrack, slot, subslot, port number), card type,
 * an MdfItem under the JSON key "mdf", and optional device details; every field is a String except
 * the MdfItem. Three constructors decide how much is filled: none, the eight position-related
 * fields, or all thirteen.
 */
package com.draritra.toolboxchile.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Java serialization of a PortItem also writes its MdfItem, so MdfItem must be Serializable too,
 * or writing an item whose mdfItem is non-null throws NotSerializableException.
 */
public class PortItem implements Serializable {

    private String hostname;
    private String rack;
    private String subRack;
    private String slot;
    private String subSlot;
    /**
     * Kept as text like the other position fields, so values such as "01" and "1" differ and
     * numeric ordering needs parsing first.
     */
    private String portNumber;
    private String cardType;
    @SerializedName("mdf")
    private MdfItem mdfItem;
    /**
     * Stays null after the eight-argument or empty constructor, as do ipAddress, vendor, model and
     * portId.
     */
    private String dslamId;
    private String ipAddress;
    private String vendor;
    private String model;
    private String portId;

    /**
     * Leaves every field null until a setter fills it.
     */
    public PortItem() {
    }

    public PortItem(String hostname, String rack, String subRack, String slot, String subSlot, String portNumber, String cardType, MdfItem mdfItem) {
        this.hostname = hostname;
        this.rack = rack;
        this.subRack = subRack;
        this.slot = slot;
        this.subSlot = subSlot;
        this.portNumber = portNumber;
        this.cardType = cardType;
        this.mdfItem = mdfItem;
    }

    /**
     * Takes dslamId first and hostname second, unlike the eight-argument constructor where
     * hostname leads; since all but the last argument are Strings, a swapped order still compiles
     * and silently stores values in the wrong fields.
     */
    public PortItem(String dslamId, String hostname, String ipAddress, String vendor, String model, String portId, String rack, String subRack, String slot, String subSlot, String portNumber, String cardType, MdfItem mdfItem) {
        this.dslamId = dslamId;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.vendor = vendor;
        this.model = model;
        this.portId = portId;
        this.rack = rack;
        this.subRack = subRack;
        this.slot = slot;
        this.subSlot = subSlot;
        this.portNumber = portNumber;
        this.cardType = cardType;
        this.mdfItem = mdfItem;
    }

    public String getDslamId() {
        return dslamId;
    }

    public void setDslamId(String dslamId) {
        this.dslamId = dslamId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getRack() {
        return rack;
    }

    public void setRack(String rack) {
        this.rack = rack;
    }

    public String getSubRack() {
        return subRack;
    }

    public void setSubRack(String subRack) {
        this.subRack = subRack;
    }

    public String getSlot() {
        return slot;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    public String getSubSlot() {
        return subSlot;
    }

    public void setSubSlot(String subSlot) {
        this.subSlot = subSlot;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public MdfItem getMdfItem() {
        return mdfItem;
    }

    public void setMdfItem(MdfItem mdfItem) {
        this.mdfItem = mdfItem;
    }

}
