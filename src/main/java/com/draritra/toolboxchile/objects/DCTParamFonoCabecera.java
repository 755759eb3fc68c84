/*
 * Stores one header entry of a DCT phone: three identifying fields fixed at construction, plus a
 * list of electrical parameters attached later.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * Header entry of a DCT phone: vendor, DSLAM and model, plus electrical parameters held as
 * "attribute;value" strings.
 */
public class DCTParamFonoCabecera {
    private String vendor;
    private String dslam;
    private String model;
    /**
     * Null until setParametrosElectricos is called, so readers must check it before iterating.
     */
    private ArrayList<String> parametrosElectricos;

    public DCTParamFonoCabecera(String vendor, String dslam, String model) {
        this.vendor = vendor;
        this.dslam = dslam;
        this.model = model;
    }

    public void setParametrosElectricos(ArrayList<String> parametrosElectricos) {
        this.parametrosElectricos = parametrosElectricos;
    }

    public String getVendor() {
        return vendor;
    }

    public String getDslam() {
        return dslam;
    }

    public String getModel() {
        return model;
    }

    public ArrayList<String> getParametrosElectricos() {
        return parametrosElectricos;
    }
}
