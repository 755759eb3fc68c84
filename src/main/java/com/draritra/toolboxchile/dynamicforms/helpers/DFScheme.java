/*
 * Collects the table and column names of the dynamic forms database, with one nested holder class
 * per table. Each holder implements BaseColumns, which supplies the _ID name "_id", and is
 * abstract, so it serves only as a namespace for its constants. DFSQLite reads these constants
 * when it builds its CREATE TABLE statements. Renaming a constant therefore changes only newly
 * created databases, because the upgrade path rebuilds just the question table and existing files
 * keep their other tables as they were.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.provider.BaseColumns;

public class DFScheme {

    /* TABLE FORM SCHEME */
    public static abstract class Form implements BaseColumns {
        public static final String TABLE_NAME = "form";
        public static final String TITLE = "title";
    }

    /* TABLE SECTION SCHEME */
    public static abstract class Section implements BaseColumns {
        public static final String TABLE_NAME = "section";
        public static final String FORM_ID = "section_id";
    }

    /* TABLE QUESTION SCHEME */
    public static abstract class Question implements BaseColumns {
        public static final String TABLE_NAME = "question";
        public static final String CATEGORY_ID = "category_id";
        public static final String INPUT_TYPE_ID = "input_type_id";
        public static final String REQUIRED = "required";
        /**
         * Section the question belongs to, stored on the row itself. The section_question table
         * links sections and questions separately.
         */
        public static final String SECTION_ID = "section_id";
        public static final String PRETEXT = "pretext";
        public static final String TYPENAME = "typeName";
        public static final String QUESTION_TYPE_ID = "question_type_id";
        public static final String TEXT = "text";
    }

    /* TABLE OPTION SCHEME */
    public static abstract class Option implements BaseColumns {
        public static final String TABLE_NAME = "option";
        public static final String QUESTION_ID = "question_id";
        public static final String TEXT = "text";
    }

    /* TABLE SECTION_OPTION SCHEME */
    public static abstract class Section_option implements BaseColumns {
        public static final String TABLE_NAME = "section_option";
        public static final String OPTION_ID = "option_id";
        public static final String SECTION_ID = "section_id";
    }

    /* TABLE SECTION_QUESTION SCHEME */
    public static abstract class Section_question implements BaseColumns {
        public static final String TABLE_NAME = "section_question";
        public static final String SECTION_ID = "section_id";
        public static final String QUESTION_ID = "question_id";
    }

    /* TABLE RESTRICTION SCHEME */
    public static abstract class Restriction implements BaseColumns {
        public static final String TABLE_NAME = "restriction";
        public static final String QUESTION_ID = "question_id";
        public static final String RESTRICTION_TYPE = "restriction_type";
        public static final String VALUE = "value";
    }

    /* TABLE CATEGORY SCHEME */
    public static abstract class Category implements BaseColumns {
        public static final String TABLE_NAME = "category";
        public static final String CAT_CATEGORY_ID = "cat_category_id";
        public static final String NAME = "name";
    }

    /* TABLE ANSWER SCHEME */
    public static abstract class Answer implements BaseColumns {
        public static final String TABLE_NAME = "answer";
        /**
         * Kept apart from _ID. _ID is the row key SQLite assigns, while answer_id holds the id the
         * app gives each answer, the one stored in Answer.answer_id.
         */
        public static final String ANSWER_ID = "answer_id";
        public static final String PARENT_ID = "parent_id";
        public static final String QUESTION_ID = "question_id";
        public static final String VALUE = "value";
        public static final String FORM_ID = "form_id";
        /**
         * DFSQLite declares this column as TEXT NOT NULL, while Answer keeps the size as a double,
         * so the size has to be converted when a row is written or read.
         */
        public static final String IMAGE_SIZE = "image_size";
    }
}
