/*
 * Holds a box parameter row, with an integer id parsed from text and three string values.
 */
package com.draritra.toolboxchile.objects;

import com.draritra.toolboxchile.utils.Funciones;

public class DCTParamCaja {

    int id;
    String proveedor;
    String dslam;
    String velocidad;

    public DCTParamCaja(String id, String proveedor, String dslam, String velocidad) {
        this.setId(id);
        this.proveedor = proveedor;
        this.dslam = dslam;
        this.velocidad = velocidad;
    }

    public int getId() {
        return id;
    }

    /**
     * An empty id becomes -1, and any other text goes to Funciones.stringToInt. A null id throws a
     * NullPointerException at equals.
     */
    public void setId(String id) {

        if (id.equals("")) {
            this.id = -1;
        } else {
            this.id = Funciones.stringToInt(id);
        }

    }

    public String getProveedor() {
        return proveedor;
    }

    public String getDslam() {
        return dslam;
    }

    public String getVelocidad() {
        return velocidad;
    }
}
