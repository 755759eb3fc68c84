package com.draritra.toolboxchile.dynamicforms.data;

/**
 * A dynamic form with its title and first section. section stays null when the form has none.
 */
public class Form {

    private Integer form_id;
    private String title;
    private Integer section;

    /* CONSTRUCTORS */
    public Form(Integer form_id, String title) {
        this.form_id = form_id;
        this.title = title;
    }

    public Form(Integer form_id, String title, Integer section) {
        this.form_id = form_id;
        this.title = title;
        this.section = section;
    }

    /* GETTERS AND SETTERS */
    public Integer getForm_id() {
        return form_id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getSection() {
        return section;
    }

    public void setSection(Integer section) {
        this.section = section;
    }
}
