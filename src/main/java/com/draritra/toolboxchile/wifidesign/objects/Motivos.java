package com.draritra.toolboxchile.wifidesign.objects;

/**
 * A refusal reason offered in a spinner: the id sent to the server and its description.
 */
public class Motivos {
    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
