/*
 * Plain holder for one selectable choice of a question: its id, its displayed text and a section
 * id stored with it. Question.findOptionByValue matches on text, so when two options share the
 * same text, the first one added wins.
 */
package com.draritra.toolboxchile.dynamicforms.data;

public class Option {

    private Integer option_id;
    private String text;
    /**
     * Section id tied to this choice. It is only stored and returned here, with no logic of its
     * own.
     */
    private Integer go_to_section;

    /* CONSTRUCTORS */
    public Option(Integer option_id, String text, Integer go_to_section) {
        this.option_id = option_id;
        this.text = text;
        this.go_to_section = go_to_section;
    }

    /* GETTERS AND SETTERS */
    public Integer getOption_id() {
        return option_id;
    }

    public void setOption_id(Integer option_id) {
        this.option_id = option_id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getGo_to_section() {
        return go_to_section;
    }

    public void setGo_to_section(Integer go_to_section) {
        this.go_to_section = go_to_section;
    }
}
