/*
 * Mutable holder filled field by field through setters while a closing form reply is parsed. Only
 * the return code can be read back here; the other fields have setters alone.
 */
package com.draritra.toolboxchile.objects;

import java.util.ArrayList;

/**
 * A closing form as parsed from the server: operation and technician data, return code and
 * description, and its elements (filled only when the return code is 0).
 */
public class Formulario {
    private String operationCode;
    private String operationId;
    private String dateTime;
    private String idUser;
    private String IMEI;
    private String IMSI;
    private String telefono;
    private String television;
    private String bandaAncha;
    private String nombreTecnico;
    /**
     * Kept as an int, unlike the text fields. Because an int defaults to 0, an unset code reads
     * the same as code 0, the case in which elements are filled.
     */
    private int returnCode;
    private String returnDescription;
    /**
     * Null until setElements is called; the list is stored as passed.
     */
    private ArrayList<ElementFormulario> elements;

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setTelevision(String television) {
        this.television = television;
    }

    public void setBandaAncha(String bandaAncha) {
        this.bandaAncha = bandaAncha;
    }

    public void setNombreTecnico(String nombreTecnico) {
        this.nombreTecnico = nombreTecnico;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setReturnDescription(String returnDescription) {
        this.returnDescription = returnDescription;
    }

    public void setElements(ArrayList<ElementFormulario> elements) {
        this.elements = elements;
    }
}
