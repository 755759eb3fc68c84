/*
 * Immutable title/value pair; both strings are set only in the constructor and may be null.
 */
package com.draritra.toolboxchile.objects;

import java.io.Serializable;

/**
 * One title/value row of a petition's details.
 */
public class ToaPetitionDetails implements Serializable {
    private String title;
    private String value;

    public ToaPetitionDetails(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
