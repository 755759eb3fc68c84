/*
 * Creates and opens the local SQLite database of the dynamic forms through Android's
 * SQLiteOpenHelper. On first open, onCreate builds nine tables: form, section, question, option,
 * restriction, category, answer, and two link tables tying options and questions to sections. All
 * table and column names come from DFScheme. When an existing file has a lower version than
 * DATABASE_VERSION, onUpgrade runs instead. The question table definition lives in one helper that
 * both paths call, and getAllQuestion reads that table back.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DFSQLite extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "dynamicForms.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database file.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * Names only the question table. onUpgrade runs this statement before recreating that table.
     */
    public static final String DELETE_TABLAS = "DROP TABLE IF EXISTS " + DFScheme.Question.TABLE_NAME;

    /**
     * Opening is lazy: the file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public DFSQLite(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The id column of every table is BaseColumns._ID ("_id"), the column name Android cursor
        // adapters expect.
        String QUERY_CREATE_FORM = "CREATE TABLE " + DFScheme.Form.TABLE_NAME + "("
                + DFScheme.Form._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Form.TITLE + " TEXT NOT NULL"
                + ")";

        String QUERY_CREATE_SECTION = "CREATE TABLE " + DFScheme.Section.TABLE_NAME + "("
                + DFScheme.Section._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Section.FORM_ID + " INTEGER"
                + ")";

        String QUERY_CREATE_QUESTION = buildQuestionTableQuery();

        String QUERY_CREATE_OPTION = "CREATE TABLE " + DFScheme.Option.TABLE_NAME + "("
                + DFScheme.Option._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Option.QUESTION_ID + " INTEGER,"
                + DFScheme.Option.TEXT + " TEXT NOT NULL"
                + ")";

        String QUERY_CREATE_SECTION_OPTION = "CREATE TABLE " + DFScheme.Section_option.TABLE_NAME + "("
                + DFScheme.Section_option._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Section_option.OPTION_ID + " INTEGER,"
                + DFScheme.Section_option.SECTION_ID + " INTEGER"
                + ")";

        // This builds the section_question table, which links section
        // ids to question ids.
        String QUERY_CREATE_SECTION_QUESTION = "CREATE TABLE " + DFScheme.Section_question.TABLE_NAME + "("
                + DFScheme.Section_question._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Section_question.SECTION_ID + " INTEGER,"
                + DFScheme.Section_question.QUESTION_ID + " INTEGER"
                + ")";

        String QUERY_CREATE_RESTRICTION = "CREATE TABLE " + DFScheme.Restriction.TABLE_NAME + "("
                + DFScheme.Restriction._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Restriction.QUESTION_ID + " INTEGER,"
                + DFScheme.Restriction.RESTRICTION_TYPE + " INTEGER,"
                + DFScheme.Restriction.VALUE + " INTEGER"
                + ")";

        String QUERY_CREATE_CATEGORY = "CREATE TABLE " + DFScheme.Category.TABLE_NAME + "("
                + DFScheme.Category._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Category.CAT_CATEGORY_ID + " INTEGER,"
                + DFScheme.Category.NAME + " TEXT NOT NULL"
                + ")";

        // Answer rows carry both the SQLite row id and a separate answer id, plus the parent
        // answer, question and form. value and image size are NOT NULL, so an insert that leaves
        // out either one fails.
        String QUERY_CREATE_ANSWER = "CREATE TABLE " + DFScheme.Answer.TABLE_NAME + "("
                + DFScheme.Answer._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Answer.ANSWER_ID + " INTEGER,"
                + DFScheme.Answer.PARENT_ID + " INTEGER,"
                + DFScheme.Answer.QUESTION_ID + " INTEGER,"
                + DFScheme.Answer.VALUE + " TEXT NOT NULL,"
                + DFScheme.Answer.FORM_ID + " INTEGER,"
                + DFScheme.Answer.IMAGE_SIZE + " TEXT NOT NULL"
                + ")";

        // SQLiteOpenHelper runs onCreate inside a transaction. If any statement here throws, the
        // exception propagates and none of the tables are kept.
        db.execSQL(QUERY_CREATE_FORM);
        db.execSQL(QUERY_CREATE_SECTION);
        db.execSQL(QUERY_CREATE_QUESTION);
        db.execSQL(QUERY_CREATE_OPTION);
        db.execSQL(QUERY_CREATE_SECTION_OPTION);
        db.execSQL(QUERY_CREATE_SECTION_QUESTION);
        db.execSQL(QUERY_CREATE_RESTRICTION);
        db.execSQL(QUERY_CREATE_CATEGORY);
        db.execSQL(QUERY_CREATE_ANSWER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the question table is dropped on a version change and then recreated empty. The
        // other tables keep their rows.
        db.execSQL(DELETE_TABLAS);
        db.execSQL(buildQuestionTableQuery());
    }

    /**
     * Shared by onCreate and onUpgrade so the question table gets the same columns in both paths.
     * Only text is NOT NULL; the other columns accept missing values.
     */
    private static String buildQuestionTableQuery() {
        return "CREATE TABLE " + DFScheme.Question.TABLE_NAME + "("
                + DFScheme.Question._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DFScheme.Question.CATEGORY_ID + " INTEGER,"
                + DFScheme.Question.INPUT_TYPE_ID + " INTEGER,"
                + DFScheme.Question.REQUIRED + " INTEGER,"
                + DFScheme.Question.SECTION_ID + " INTEGER,"
                + DFScheme.Question.PRETEXT + " TEXT,"
                + DFScheme.Question.TYPENAME + " TEXT,"
                + DFScheme.Question.QUESTION_TYPE_ID + " TEXT,"
                + DFScheme.Question.TEXT + " TEXT NOT NULL"
                + ")";
    }

    /**
     * Returns a cursor over every column and row of the question table, with no ordering
     * requested. The caller owns the cursor and has to close it.
     */
    public Cursor getAllQuestion() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query(DFScheme.Question.TABLE_NAME, null, null, null, null, null, null);
    }
}
