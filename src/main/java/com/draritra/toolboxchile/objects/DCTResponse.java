/*
 * Pairs a list of Bundles with one boolean button-state flag, kept exactly as passed.
 */
package com.draritra.toolboxchile.objects;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Unlike its sibling objects, this class is not Serializable.
 */
public class DCTResponse {
    private ArrayList<Bundle> dctList;
    private boolean stateButtonsDCT;

    public DCTResponse(ArrayList<Bundle> dctList, boolean stateButtonsDCT) {
        this.dctList = dctList;
        this.stateButtonsDCT = stateButtonsDCT;
    }

    public ArrayList<Bundle> getDctList() {
        return dctList;
    }

    public void setDctList(ArrayList<Bundle> dctList) {
        this.dctList = dctList;
    }

    public boolean isStateButtonsDCT() {
        return stateButtonsDCT;
    }

    public void setStateButtonsDCT(boolean stateButtonsDCT) {
        this.stateButtonsDCT = stateButtonsDCT;
    }
}
