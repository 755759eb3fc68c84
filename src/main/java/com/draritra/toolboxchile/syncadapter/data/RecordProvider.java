/*
 * Exposes the record table as a ContentProvider under its own authority, while sharing the
 * database connection held by DatabaseClient. The matcher recognises "record" and
 * "record/<number>". Only query accepts the row form; getType, insert, update and delete accept
 * only the collection and throw IllegalArgumentException otherwise. query ties each cursor to its
 * URI, and writes that change rows send notifyChange for their URI, so registered cursors can
 * refresh.
 */
package com.draritra.toolboxchile.syncadapter.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.draritra.toolboxchile.syncadapter.Contract;

public class RecordProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher
            (UriMatcher.NO_MATCH);

    /**
     * Codes returned by the matcher; anything else is NO_MATCH (-1) and hits the default branch.
     */
    private static final int RECORD = 1;
    private static final int RECORD_ID = 2;

    static {
        // This authority differs from LivProvider's, but both providers work on the same SQLite
        // file.
        uriMatcher.addURI("com.draritra.toolboxchilebeta.wifi.sync", "record",
                RECORD);
        uriMatcher.addURI("com.draritra.toolboxchilebeta.wifi.sync", "record" +
                "/#", RECORD_ID);
    }

    /**
     * Filled in onCreate from the DatabaseClient singleton.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = DatabaseClient.getInstance(getContext()).getDb();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // "record/12" is not handled here and throws, even though query accepts it.
        int match = uriMatcher.match(uri);

        switch (match) {
            case RECORD:
                return Contract.Record.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        int match = uriMatcher.match(uri);

        switch (match) {
            case RECORD:
                cursor = db.query("record", projection,
                        selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case RECORD_ID:
                // The key column is id_record, not _id: for "record/12" the query runs with
                // "id_record=?" and ["12"].
                long rowId = ContentUris.parseId(uri);
                cursor = db.query("record", projection,
                        "id_record=?", new String[]{String.valueOf(rowId)},
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // Ties the cursor to the queried URI so that its observers hear of later notifyChange
        // calls on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int match = uriMatcher.match(uri);
        long id;
        Uri uriReturn;

        switch (match) {
            case RECORD:
                // A failed insert returns -1, which still ends up in the returned URI and still
                // triggers the notification.
                id = db.insert("record", null,
                        contentValues);
                // The result URI comes from Contract.Record.CONTENT_URI plus the new id_record
                // value.
                uriReturn = ContentUris.withAppendedId(Contract.Record.CONTENT_URI,
                        id);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        getContext().getContentResolver().
                notifyChange(uri, null);
        return uriReturn;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where,
                      String[] selectionArgs) {

        int rowsUpdated;
        int match = uriMatcher.match(uri);

        switch (match) {
            // Only the collection URI is accepted; the caller's where clause picks the rows, and
            // null updates them all.
            case RECORD:
                rowsUpdated = db.update("record",
                        contentValues, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        if (rowsUpdated != 0)
            getContext().getContentResolver().
                    notifyChange(uri, null);

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int rowsDeleted;
        int match = uriMatcher.match(uri);

        switch (match) {
            case RECORD:
                // A null where clause deletes every record.
                rowsDeleted = db.delete("record", where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // Observers are notified only when rows were removed.
        if (rowsDeleted != 0)
            getContext().getContentResolver().
                    notifyChange(uri, null);

        return rowsDeleted;
    }
}
