package com.draritra.toolboxchile.objects;

/**
 * A server-side button or config entry. For the update entry, id holds the version and name the
 * download url. enabled is kept as the text the server sent.
 */
public class Boton {
    private String id;
    private String name;
    private String enabled;
    private boolean actualizacion;

    public Boton() {
    }

    public Boton(String id, String name, String enabled) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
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

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    /**
     * "true", "1" and "SI" (any case, surrounding spaces ignored) count as enabled; anything else,
     * null included, does not.
     */
    public boolean isEnabled() {
        if (enabled == null) return false;
        String value = enabled.trim();
        return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("SI");
    }

    public boolean isActualizacion() {
        return actualizacion;
    }

    public void setActualizacion(boolean actualizacion) {
        this.actualizacion = actualizacion;
    }
}
