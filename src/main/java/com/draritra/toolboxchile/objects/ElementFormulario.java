package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * One element of a closing form (id, type such as "DigitalTelevision", value) with its
 * parameters.
 */
public class ElementFormulario {
    private String id;
    private String type;
    private String value;
    private ArrayList<ParametrosFormulario> parameters;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParameters(ArrayList<ParametrosFormulario> parameters) {
        this.parameters = parameters;
    }
}
