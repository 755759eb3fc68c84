/*
 * Holds one line of a Coppergate test result as plain text, along with a master flag. The
 * no-argument constructor fills every text field with an empty string, so getters give "" instead
 * of null unless a caller passes null in.
 */
package com.draritra.toolboxchile.objects;

import java.io.Serializable;

public class CoppergateTestResult implements Serializable {

    /**
     * The numeric-looking readings such as rate, rxPower, snr and packagesNumber are kept as
     * strings. Any arithmetic or comparison needs parsing by the caller, and an empty value will
     * not parse as a number.
     */
    private String inst;
    private String value;
    private String sourceMACAddress;
    private String destinationMACAddress;
    private String packagesNumber;
    private String rate;
    private String rxPower;
    private String snr;
    private boolean master;

    /**
     * With empty strings as defaults, a result that was never filled can be shown or concatenated
     * without null checks, and master starts false.
     */
    public CoppergateTestResult() {
        this.inst = "";
        this.value = "";
        this.sourceMACAddress = "";
        this.destinationMACAddress = "";
        this.packagesNumber = "";
        this.rate = "";
        this.rxPower = "";
        this.snr = "";
        this.master = false;
    }

    /**
     * Stores every argument unchanged. Most parameters are Strings, so passing two of them in
     * swapped order still compiles and shows no error.
     */
    public CoppergateTestResult(String inst, String value, String sourceMACAddress,
                                String destinationMACAddress, String packagesNumber,
                                String rate, String rxPower, String snr, boolean master) {
        this.inst = inst;
        this.value = value;
        this.sourceMACAddress = sourceMACAddress;
        this.destinationMACAddress = destinationMACAddress;
        this.packagesNumber = packagesNumber;
        this.rate = rate;
        this.rxPower = rxPower;
        this.snr = snr;
        this.master = master;
    }

    public String getInst() {
        return inst;
    }

    public void setInst(String inst) {
        this.inst = inst;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSourceMACAddress() {
        return sourceMACAddress;
    }

    public void setSourceMACAddress(String sourceMACAddress) {
        this.sourceMACAddress = sourceMACAddress;
    }

    public String getDestinationMACAddress() {
        return destinationMACAddress;
    }

    public void setDestinationMACAddress(String destinationMACAddress) {
        this.destinationMACAddress = destinationMACAddress;
    }

    public String getPackagesNumber() {
        return packagesNumber;
    }

    public void setPackagesNumber(String packagesNumber) {
        this.packagesNumber = packagesNumber;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getRxPower() {
        return rxPower;
    }

    public void setRxPower(String rxPower) {
        this.rxPower = rxPower;
    }

    public String getSnr() {
        return snr;
    }

    public void setSnr(String snr) {
        this.snr = snr;
    }

    /**
     * The only non-text field. A plain boolean, so it can never be null.
     */
    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }
}
