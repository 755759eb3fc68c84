/*
 * Holds the two parameter lists of a DCT reply, filled through setters and read back through
 * getters; each list stays null until its setter is called, and it is stored as passed.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * DCT data of a phone line: terminal box parameters and per-phone parameters.
 */
public class DCT {
    private ArrayList<DCTParamCaja> parametrosCajas;
    private ArrayList<DCTParamFono> parametrosFonos;

    public void setParametrosCajas(ArrayList<DCTParamCaja> parametrosCajas) {
        this.parametrosCajas = parametrosCajas;
    }

    public void setParametrosFonos(ArrayList<DCTParamFono> parametrosFonos) {
        this.parametrosFonos = parametrosFonos;
    }

    public ArrayList<DCTParamCaja> getParametrosCajas() {
        return parametrosCajas;
    }

    public ArrayList<DCTParamFono> getParametrosFonos() {
        return parametrosFonos;
    }
}
