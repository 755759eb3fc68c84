package com.draritra.toolboxchile.objects;

/**
 * One row of a power (potencia) query: name, ";"-separated values and a "#RRGGBB" color.
 */
public class WebPotenciaObject {
    private String name;
    private String value;
    private String color;

    public WebPotenciaObject(String name, String value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
