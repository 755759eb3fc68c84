/*
 * Mutable holder of one stored step reply: nine text fields, each behind a plain getter and setter
 * pair with no validation. Any of them may therefore be null, and every value is exactly the
 * string the writer supplied.
 */
package com.draritra.toolboxchile.meu_customer.objects;

/**
 * A locally stored step reply of an activity's flow, one row of the local TBX core table.
 */
public class TbxCoreResponse {
    private String idActivity;
    private String numPet;
    private String response;
    private String type;
    private String message;
    /**
     * id and node are strings, so any comparison against them is textual. For example, "07" and
     * "7" are different values here.
     */
    private String id;
    private String node;
    private String answer;
    /**
     * fecha is held as text. Nothing here parses or checks its format.
     */
    private String fecha;

    public String getIdActivity() {
        return idActivity;
    }

    public void setIdActivity(String idActivity) {
        this.idActivity = idActivity;
    }

    public String getNumPet() {
        return numPet;
    }

    public void setNumPet(String numPet) {
        this.numPet = numPet;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
}
