package com.draritra.toolboxchile.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A material of a closing form: name, element type ("CentralVirtual", "Broadband", "Telephony",
 * "DigitalTelevision") and the serials entered for it.
 */
public class MATERIAL_ {
    private String name;
    private String type;
    private final List<String> series = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getSeries() {
        return series;
    }

    public void addSerie(String serie) {
        series.add(serie);
    }
}
