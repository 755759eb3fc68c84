package com.draritra.toolboxchile.objects;

/**
 * A row of a certification result list: title, description, detail message and icon resource
 * (-1 for none).
 */
public class itemList {
    private String title;
    private String description;
    private String mensaje;
    private int icon;

    public itemList(String title, String description, String mensaje, int icon) {
        this.title = title;
        this.description = description;
        this.mensaje = mensaje;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public int getIcon() {
        return icon;
    }
}
