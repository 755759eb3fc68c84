/*
 * Describes one form question together with its selectable options and restrictions. The
 * constructor copies the scalar fields, starts both lists empty, and fixes the suffix that
 * getTextWithSimbol appends to required questions. Options and restrictions are then added one at
 * a time or replaced as whole lists. The find methods scan those lists in insertion order and
 * return null when nothing matches; findOptionByPosition is the exception, since it indexes the
 * list directly.
 */
package com.draritra.toolboxchile.dynamicforms.data;

import java.util.ArrayList;

public class Question {

    /*INTERNAL PROPERTIES */
    private Integer question_id;
    private String text;
    private Boolean required;
    private Integer category_id;
    private Integer input_type_id;
    private Integer go_to_section;
    private String typeName;
    private String question_type_id;
    private String pretext;
    /**
     * Suffix shown after the text. It stays empty unless the constructor receives required true.
     * setRequired does not touch it, so the marker always reflects the constructor's value.
     */
    private String required_simbol = "";

    /* COMPLEX PROPERTIES */
    private ArrayList<Option> options;
    private ArrayList<Restriction> restrictions;

    /* CONSTRUCTORS */

    public Question(Integer question_id, String text, Boolean required, Integer category_id, String typeName, String question_type_id, String pretext, Integer input_type_id, Integer go_to_section) {
        this.question_id = question_id;
        this.text = text;
        this.required = required;
        // Unboxes required, so passing a null Boolean to the constructor throws a
        // NullPointerException.
        if (required) {
            required_simbol = " *";
        }
        this.category_id = category_id;
        this.input_type_id = input_type_id;
        this.go_to_section = go_to_section;
        // Both lists start empty, so addOption and addRestriction can be called right after
        // construction without a null check.
        this.options = new ArrayList<>();
        this.restrictions = new ArrayList<>();
        this.pretext = pretext;
        this.typeName = typeName;
        this.question_type_id = question_type_id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getQuestion_type_id() {
        return question_type_id;
    }

    public void setQuestion_type_id(String question_type_id) {
        this.question_type_id = question_type_id;
    }

    public String getPretext() {
        return pretext;
    }

    public void setPretext(String pretext) {
        this.pretext = pretext;
    }

    /* GETTERS AND SETTERS */
    public Integer getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(Integer question_id) {
        this.question_id = question_id;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Text plus the required marker. For example, text "Name" with required true gives "Name *",
     * and with false gives just "Name".
     */
    public String getTextWithSimbol() {
        return this.text + this.required_simbol;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Integer getCategory_id() {
        return category_id;
    }

    public void setCategory_id(Integer category_id) {
        this.category_id = category_id;
    }

    public Integer getInput_type_id() {
        return this.input_type_id;
    }

    public void setInput_type_id(Integer input_type_id) {
        this.input_type_id = input_type_id;
    }

    public Integer getGo_to_section() {
        return go_to_section;
    }

    public void setGo_to_section(Integer go_to_section) {
        this.go_to_section = go_to_section;
    }

    /**
     * Returns the live list, so a caller that changes it also changes this question's options.
     */
    public ArrayList<Option> getOptions() {
        return this.options;
    }

    /**
     * Returns the first option whose text equals value exactly (case-sensitive), or null when none
     * does. The text of every option it reaches must be non-null, because equals is called on it.
     */
    public Option findOptionByValue(String value) {
        for (Option op : this.options) {
            if (op.getText().equals(value)) return op;
        }
        return null;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public ArrayList<Restriction> getRestriction() {
        return this.restrictions;
    }

    public void setRestriction(ArrayList<Restriction> restrictions) {
        this.restrictions = restrictions;
    }

    public void addOption(Option option) {
        this.options.add(option);
    }

    public void addRestriction(Restriction restriction) {
        this.restrictions.add(restriction);
    }

    /**
     * Walks the restrictions in insertion order and returns the first hit, or null when none
     * matches.
     */
    public Restriction findRestrictionByTypeId(Integer restriction_type_id) {
        for (Restriction restriction : this.getRestriction()) {
            if (restriction.getRestriction_type() == restriction_type_id) return restriction;
        }
        return null;
    }

    /**
     * Indexes the options list directly. The position is zero-based, and a position outside
     * 0..size-1 throws IndexOutOfBoundsException instead of returning null.
     */
    public Option findOptionByPosition(int position) {
        return this.options.get(position);
    }
}
