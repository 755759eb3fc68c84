package com.draritra.toolboxchile.objects;

/**
 * A dynamic form offered as a button: form id and form name.
 */
public class ButtonDynamicForm {
    private String idFormulario;
    private String nombreFormulario;

    public void setIdFormulario(String idFormulario) {
        this.idFormulario = idFormulario;
    }

    public void setNombreFormulario(String nombreFormulario) {
        this.nombreFormulario = nombreFormulario;
    }

    public String getIdFormulario() {
        return idFormulario;
    }

    public String getNombreFormulario() {
        return nombreFormulario;
    }
}
