/*
 * Groups the questions of one form section under a section id and a form id. The two-argument
 * constructor starts with a new empty list. The three-argument one keeps the list it is given, so
 * later addQuestion calls also add to the caller's list.
 */
package com.draritra.toolboxchile.dynamicforms.data;

import java.util.ArrayList;

public class Section {

    /* ATTRIBUTES */
    Integer section_id;
    Integer form_id;
    /**
     * These fields are package-private, so other classes in this package can reach them without
     * going through the getters.
     */
    ArrayList<Question> questions;

    /* CONSTRUCTORS */
    public Section(Integer section_id, Integer form_id, ArrayList<Question> questions) {
        this.section_id = section_id;
        this.form_id = form_id;
        this.questions = questions;
    }

    public Section(Integer section_id, Integer form_id) {
        this.section_id = section_id;
        this.form_id = form_id;
        this.questions = new ArrayList<>();
    }

    /* GETTERS AND SETTERS */
    public Integer getSection_id() {
        return section_id;
    }

    public void setSection_id(Integer section_id) {
        this.section_id = section_id;
    }

    public Integer getForm_id() {
        return form_id;
    }

    public void setForm_id(Integer form_id) {
        this.form_id = form_id;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Question> questions) {
        this.questions = questions;
    }

    public void addQuestion(Question question) {
        this.questions.add(question);
    }

    /**
     * Linear scan that returns the first question with this id, or null. Each getQuestion_id
     * result is unboxed for the comparison, so a question with a null id throws a
     * NullPointerException.
     */
    public Question findQuestionById(int question_id) {
        for (Question questiones : this.questions) {
            if (questiones.getQuestion_id() == question_id) return questiones;
        }
        return null;
    }
}
