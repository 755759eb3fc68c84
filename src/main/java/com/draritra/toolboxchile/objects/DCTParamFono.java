/*
 * Stores one phone's fields from a DCT reply. They are fixed in the constructor and exposed
 * read-only, and the header list is attached afterwards through its setter.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * Parameters of one phone in a DCT reply, with its header (vendor/DSLAM/model) entries.
 */
public class DCTParamFono {
    private String par;
    private String area;
    private String fono;
    private String tipo;
    private String perfil;
    /**
     * Null until setParametrosFonosCabecera is called, because the constructor does not set it.
     */
    private ArrayList<DCTParamFonoCabecera> parametrosFonosCabecera;

    /**
     * Arguments are stored in the order given, without checks, so null or empty values reach the
     * getters as they are.
     */
    public DCTParamFono(String par, String area, String fono, String tipo, String perfil) {
        this.par = par;
        this.area = area;
        this.fono = fono;
        this.tipo = tipo;
        this.perfil = perfil;
    }

    public void setParametrosFonosCabecera(ArrayList<DCTParamFonoCabecera> parametrosFonosCabecera) {
        this.parametrosFonosCabecera = parametrosFonosCabecera;
    }

    public String getPar() {
        return par;
    }

    public String getArea() {
        return area;
    }

    public String getFono() {
        return fono;
    }

    public String getTipo() {
        return tipo;
    }

    public String getPerfil() {
        return perfil;
    }

    public ArrayList<DCTParamFonoCabecera> getParametrosFonosCabecera() {
        return parametrosFonosCabecera;
    }
}
