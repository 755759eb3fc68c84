/*
 * Holds one answer given to a form question: the answer's own id, the question it belongs to, an
 * optional parent answer id, the answer text or file path, and an image size. Four constructors
 * cover the combinations of parent and image size. When either one is left out, parent becomes 0
 * and sizeImage becomes 0. Because the class is Serializable, whole answers can go through Java
 * serialization.
 */
package com.draritra.toolboxchile.dynamicforms.data;

import java.io.Serializable;

public class Answer implements Serializable {

    /**
     * Id of a parent answer. It is 0 when the answer was built by one of the constructors without
     * a parent argument.
     */
    private Integer parent;
    private Integer answer_id;
    private Integer question_id;
    /**
     * Text of the answer. SigningFragment stores the path of the saved JPEG file here.
     */
    private String value;
    /**
     * Image size for file answers. SigningFragment passes a rounded size computed in MB; answers
     * built without it keep 0.
     */
    private double sizeImage;

    public Answer(Integer parent, Integer answer_id, Integer question_id, String value, double sizeImage) {
        this.parent = parent;
        this.answer_id = answer_id;
        this.question_id = question_id;
        this.value = value;
        this.sizeImage = sizeImage;
    }

    public Answer(Integer parent, Integer answer_id, Integer question_id, String value) {
        this.parent = parent;
        this.answer_id = answer_id;
        this.question_id = question_id;
        this.value = value;
        this.sizeImage = 0;
    }

    public Answer(Integer answer_id, Integer question_id, String value, double sizeImage) {
        this.parent = 0;
        this.answer_id = answer_id;
        this.question_id = question_id;
        this.value = value;
        this.sizeImage = sizeImage;
    }

    public Answer(Integer answer_id, Integer question_id, String value) {
        this.parent = 0;
        this.answer_id = answer_id;
        this.question_id = question_id;
        this.value = value;
        this.sizeImage = 0;
    }

    /* GETTERS AND SETTERS */
    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public Integer getAnswer_id() {
        return answer_id;
    }

    public void setAnswer_id(Integer answer_id) {
        this.answer_id = answer_id;
    }

    public Integer getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(Integer question_id) {
        this.question_id = question_id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public double getSizeImage() {
        return sizeImage;
    }

    public void setSizeImage(double sizeImage) {
        this.sizeImage = sizeImage;
    }
}
