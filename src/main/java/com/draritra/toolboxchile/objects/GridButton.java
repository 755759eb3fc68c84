package com.draritra.toolboxchile.objects;

import java.io.Serializable;

/**
 * One cell of the main menu grid: drawable resource, title, badge count and enabled flag.
 */
public class GridButton implements Serializable {
    private int imagen;
    private String titulo;
    private int cantidad;
    private boolean enabled;

    public GridButton(int imagen, String titulo, int cantidad, boolean enabled) {
        this.imagen = imagen;
        this.titulo = titulo;
        this.cantidad = cantidad;
        this.enabled = enabled;
    }

    public int getImagen() {
        return imagen;
    }

    public String getTitulo() {
        return titulo;
    }

    public int getCantidad() {
        return cantidad;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
