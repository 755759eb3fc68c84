/*
 * Plain holder for one LIV history entry: its id, type, an optional LivResponse, and send and
 * receive date strings. ListLivAdapter shows the id and send date, plus the response's tipo name
 * when a response is attached, or the type otherwise.
 */
package com.draritra.toolboxchile.liv.model;

public class LivDetail {

    private String idlivapp;
    private String type;
    /**
     * May be null; ListLivAdapter then falls back to the type string for the row label.
     */
    private LivResponse response;
    private String datesend;
    private String datereceived;

    public String getIdlivapp() {
        return idlivapp;
    }

    public void setIdlivapp(String idlivapp) {
        this.idlivapp = idlivapp;
    }

    public LivResponse getResponse() {
        return response;
    }

    public void setResponse(LivResponse response) {
        this.response = response;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDatesend() {
        return datesend;
    }

    public void setDatesend(String datesend) {
        this.datesend = datesend;
    }

    public String getDatereceived() {
        return datereceived;
    }

    public void setDatereceived(String datereceived) {
        this.datereceived = datereceived;
    }
}
