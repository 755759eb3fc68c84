/*
 * Mutable holder for one closing form input, filled through setters while the form is parsed.
 * Besides its text settings it can carry four child lists, of TifElementos, Deco, MATERIAL_ and
 * Retiros. Only the attribute name has a getter here.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * One input of a closing form element. Enabled, Required and CantMax are kept as the server's
 * text.
 */
public class ParametrosFormulario {
    private String atributo;
    private String typeInput;
    private String typeDataInput;
    private String enabled;
    private String required;
    /**
     * Holds the CantMax text; it is not parsed into a number here.
     */
    private String max;
    private String value;
    private String obs;
    /**
     * The four lists stay null until their setters are called, and each is stored as passed.
     */
    private ArrayList<TifElementos> elements;
    private ArrayList<Deco> decos;
    private ArrayList<MATERIAL_> materials;
    private ArrayList<Retiros> retiros;

    public String getAtributo() {
        return atributo;
    }

    public void setAtributo(String atributo) {
        this.atributo = atributo;
    }

    public void setTypeInput(String typeInput) {
        this.typeInput = typeInput;
    }

    public void setTypeDataInput(String typeDataInput) {
        this.typeDataInput = typeDataInput;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public void setElements(ArrayList<TifElementos> elements) {
        this.elements = elements;
    }

    public void setDecos(ArrayList<Deco> decos) {
        this.decos = decos;
    }

    public void setMaterials(ArrayList<MATERIAL_> materials) {
        this.materials = materials;
    }

    public void setRetiros(ArrayList<Retiros> retiros) {
        this.retiros = retiros;
    }
}
