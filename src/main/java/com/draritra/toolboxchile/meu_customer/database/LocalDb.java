/*
 * Keeps a local SQLite table in which each row is a flat copy of the nine text fields of a
 * TbxCoreResponse. setTbxCoreResponse appends a new row on every call, with no key or uniqueness
 * check, so repeated saves for the same activity id accumulate. The two readers return only the
 * most recently inserted matching row, ordering on SQLite's implicit rowid. The date column drives
 * cleanup: deleteTbxCoreData removes rows whose date differs from the one given, and
 * getExpiredTbxCoreResponse returns the newest such row, so it only finds one if it is called
 * before the delete.
 */
package com.draritra.toolboxchile.meu_customer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draritra.toolboxchile.meu_customer.objects.TbxCoreResponse;

public class LocalDb extends SQLiteOpenHelper {

    /**
     * The null cursor factory selects the default cursors; the file is opened lazily on the first
     * getWritableDatabase call, and onCreate runs at that point only if the database does not
     * exist yet.
     */
    public LocalDb(Context context) {
        super( context, SQLiteLocal.DATABASE_NAME, null, SQLiteLocal.DATABASE_VERSION );
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT with no primary key or NOT NULL, so rows can only be told apart by
        // the implicit rowid that the readers order on.
        String CREATE_TBX_CORE_TABLE = "CREATE TABLE " + SQLiteLocal.TBX_CORE_TABLE + " ( " +
                SQLiteLocal.TBX_CORE_IDACTIVITY + " TEXT, " +
                SQLiteLocal.TBX_CORE_NUMPET + " TEXT, " +
                SQLiteLocal.TBX_CORE_RESPONSE + " TEXT, " +
                SQLiteLocal.TBX_CORE_TYPE + " TEXT, " +
                SQLiteLocal.TBX_CORE_MESSAGE + " TEXT, " +
                SQLiteLocal.TBX_CORE_ID_FLOW + " TEXT, " +
                SQLiteLocal.TBX_CORE_NODE + " TEXT, " +
                SQLiteLocal.TBX_CORE_ANSWER + " TEXT, " +
                SQLiteLocal.TBX_CORE_DATE + " TEXT )";

        db.execSQL( CREATE_TBX_CORE_TABLE );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        // When DATABASE_VERSION is raised, all stored rows are dropped rather than migrated, and
        // the table is rebuilt through onCreate.
        db.execSQL( "DROP TABLE IF EXISTS " + SQLiteLocal.TBX_CORE_TABLE );
        onCreate( db );
    }

    /**
     * db.insert returns -1 instead of throwing on failure, and that result is not passed back, so
     * callers cannot tell whether the row was stored; null getter values are stored as SQL NULL.
     */
    public void setTbxCoreResponse(TbxCoreResponse tbxCoreResponse){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put( SQLiteLocal.TBX_CORE_IDACTIVITY, tbxCoreResponse.getIdActivity() );
        values.put( SQLiteLocal.TBX_CORE_NUMPET, tbxCoreResponse.getNumPet() );
        values.put( SQLiteLocal.TBX_CORE_RESPONSE, tbxCoreResponse.getResponse() );
        values.put( SQLiteLocal.TBX_CORE_TYPE, tbxCoreResponse.getType() );
        values.put( SQLiteLocal.TBX_CORE_MESSAGE, tbxCoreResponse.getMessage() );
        // getId is written to the id_flow column, and the readers map column 5 back through setId,
        // so the two directions stay paired.
        values.put( SQLiteLocal.TBX_CORE_ID_FLOW, tbxCoreResponse.getId() );
        values.put( SQLiteLocal.TBX_CORE_NODE, tbxCoreResponse.getNode() );
        values.put( SQLiteLocal.TBX_CORE_ANSWER, tbxCoreResponse.getAnswer() );
        values.put( SQLiteLocal.TBX_CORE_DATE, tbxCoreResponse.getFecha() );
        db.insert( SQLiteLocal.TBX_CORE_TABLE, null, values );
        // Each write closes the connection, and the next getWritableDatabase call reopens it.
        db.close();
    }

    /**
     * Returns the newest row for the activity id, or null when none matches; for example, with two
     * saves for the same id at rowids 3 and 7, the values from rowid 7 come back.
     */
    public TbxCoreResponse getTbxCoreResponse(String idActivity){
        TbxCoreResponse tbxCoreResponse = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT " +
                SQLiteLocal.TBX_CORE_IDACTIVITY + "," +
                SQLiteLocal.TBX_CORE_NUMPET + "," +
                SQLiteLocal.TBX_CORE_RESPONSE + "," +
                SQLiteLocal.TBX_CORE_TYPE + "," +
                SQLiteLocal.TBX_CORE_MESSAGE + "," +
                SQLiteLocal.TBX_CORE_ID_FLOW + "," +
                SQLiteLocal.TBX_CORE_NODE + "," +
                SQLiteLocal.TBX_CORE_ANSWER + "," +
                SQLiteLocal.TBX_CORE_DATE +
                " FROM " + SQLiteLocal.TBX_CORE_TABLE +
                " WHERE " + SQLiteLocal.TBX_CORE_IDACTIVITY + "=?" +
                " ORDER BY rowId DESC LIMIT 1";
        // String.valueOf on a null id yields the text "null", so a null argument matches rows
        // holding that literal text, not SQL NULL.
        Cursor cursor = db.rawQuery( selectQuery, new String[]{ String.valueOf( idActivity ) } );
        if( cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            tbxCoreResponse = new TbxCoreResponse();
            // LIMIT 1 leaves at most one row, so this loop runs once; indexes 0 to 8 follow the
            // SELECT list order and must change if that list is reordered.
            for( int i = 0; i < cursor.getCount(); i++ ){
                tbxCoreResponse.setIdActivity( cursor.getString( 0 ) );
                tbxCoreResponse.setNumPet( cursor.getString( 1 ) );
                tbxCoreResponse.setResponse( cursor.getString( 2 ) );
                tbxCoreResponse.setType( cursor.getString( 3 ) );
                tbxCoreResponse.setMessage( cursor.getString( 4 ) );
                tbxCoreResponse.setId( cursor.getString( 5 ) );
                tbxCoreResponse.setNode( cursor.getString( 6 ) );
                tbxCoreResponse.setAnswer( cursor.getString( 7 ) );
                tbxCoreResponse.setFecha( cursor.getString( 8 ) );
                cursor.moveToNext();
            }
        }
        // The cursor is closed on both the empty and the found path.
        if( cursor != null ) cursor.close();
        return tbxCoreResponse;
    }

    /**
     * Deletes every row whose stored date text is not exactly currentDate; the comparison is on
     * strings, so the same day written in another format counts as different, and rows with a NULL
     * date survive because NULL <> ? is never true.
     */
    public void deleteTbxCoreData(String currentDate){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete( SQLiteLocal.TBX_CORE_TABLE, SQLiteLocal.TBX_CORE_DATE + "<>?", new String[]{ String.valueOf( currentDate ) } );
        db.close();
    }

    /**
     * Returns the newest row whose date differs from currentDate, or null; it uses the same NULL
     * rule as the delete and the same column mapping as getTbxCoreResponse.
     */
    public TbxCoreResponse getExpiredTbxCoreResponse(String currentDate){
        TbxCoreResponse tbxCoreResponse = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT " +
                SQLiteLocal.TBX_CORE_IDACTIVITY + "," +
                SQLiteLocal.TBX_CORE_NUMPET + "," +
                SQLiteLocal.TBX_CORE_RESPONSE + "," +
                SQLiteLocal.TBX_CORE_TYPE + "," +
                SQLiteLocal.TBX_CORE_MESSAGE + "," +
                SQLiteLocal.TBX_CORE_ID_FLOW + "," +
                SQLiteLocal.TBX_CORE_NODE + "," +
                SQLiteLocal.TBX_CORE_ANSWER + "," +
                SQLiteLocal.TBX_CORE_DATE +
                " FROM " + SQLiteLocal.TBX_CORE_TABLE +
                " WHERE " + SQLiteLocal.TBX_CORE_DATE + "<>?" +
                " ORDER BY rowId DESC LIMIT 1";
        Cursor cursor = db.rawQuery( selectQuery, new String[]{ String.valueOf( currentDate ) } );
        if( cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();
            tbxCoreResponse = new TbxCoreResponse();
            for( int i = 0; i < cursor.getCount(); i++ ){
                tbxCoreResponse.setIdActivity( cursor.getString( 0 ) );
                tbxCoreResponse.setNumPet( cursor.getString( 1 ) );
                tbxCoreResponse.setResponse( cursor.getString( 2 ) );
                tbxCoreResponse.setType( cursor.getString( 3 ) );
                tbxCoreResponse.setMessage( cursor.getString( 4 ) );
                tbxCoreResponse.setId( cursor.getString( 5 ) );
                tbxCoreResponse.setNode( cursor.getString( 6 ) );
                tbxCoreResponse.setAnswer( cursor.getString( 7 ) );
                tbxCoreResponse.setFecha( cursor.getString( 8 ) );
                cursor.moveToNext();
            }
        }
        if( cursor != null ) cursor.close();
        return tbxCoreResponse;
    }
}
