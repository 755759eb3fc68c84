/*
 * Plain holder for one rule attached to a question: its id, a numeric value and a numeric type.
 * Question.findRestrictionByTypeId looks restrictions up by the type field, and the value is read
 * back through getRetriction_value. No checks are applied anywhere, so any of the three fields may
 * be null.
 */
package com.draritra.toolboxchile.dynamicforms.data;

public class Restriction {

    private Integer restriction_id;
    private Integer restriction_value;
    private Integer restriction_type;

    /* CONSTRUCTORS */
    public Restriction(Integer restriction_id, Integer restriction_value, Integer restriction_type) {
        this.restriction_id = restriction_id;
        this.restriction_value = restriction_value;
        this.restriction_type = restriction_type;
    }

    /* GETTERS AND SETTERS */
    public Integer getRestriction_id() {
        return restriction_id;
    }

    public void setRestriction_id(Integer restriction_id) {
        this.restriction_id = restriction_id;
    }

    public Integer getRetriction_value() {
        return restriction_value;
    }

    public void setRetriction_value(Integer restriction_value) {
        this.restriction_value = restriction_value;
    }

    public Integer getRestriction_type() {
        return restriction_type;
    }

    public void setRestriction_type(Integer restriction_type) {
        this.restriction_type = restriction_type;
    }
}
