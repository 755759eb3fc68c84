package com.draritra.toolboxchile.dynamicforms.data;

/**
 * A required question left without answer: its section, its id and the parent answer (0 for the
 * main form, anything else for a nested one).
 */
public class GeneralValidation {

    private Integer sectionId;
    private Integer questionId;
    private Integer parent;

    /* CONSTRUCTORS */
    public GeneralValidation(Integer sectionId, Integer questionId, Integer parent) {
        this.sectionId = sectionId;
        this.questionId = questionId;
        this.parent = parent;
    }

    /* GETTERS */
    public Integer getQuestionId() {
        return questionId;
    }

    public Integer getParent() {
        return parent;
    }
}
