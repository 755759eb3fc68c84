/*
 * Exposes the liv and liv_detail tables as a ContentProvider, working directly on the shared
 * connection from DatabaseClient. A static UriMatcher turns each incoming URI into one of four
 * codes: a collection or a single row, for each of the two tables. query and getType accept all
 * four codes. insert, update and delete accept only the collection codes and throw
 * IllegalArgumentException for the rest. Writes that change data notify observers registered on
 * the URI that was passed in.
 */
package com.draritra.toolboxchile.syncadapter.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.draritra.toolboxchile.syncadapter.Contract;

public class LivProvider extends ContentProvider {

    /**
     * NO_MATCH makes unknown URIs return -1, which falls to each switch's default branch and
     * throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher
            (UriMatcher.NO_MATCH);
    /**
     * The tens digit picks the table (1 for liv, 2 for liv_detail) and the units digit picks
     * collection (0) or single row (1).
     */
    private static final int LIV = 10;
    private static final int LIV_ID = 11;
    private static final int LIVDETAIL = 20;
    private static final int LIVDETAIL_ID = 21;

    static {
        // "#" matches only a numeric segment, so ".../liv/7" maps to LIV_ID while ".../liv/abc"
        // matches nothing.
        uriMatcher.addURI("com.draritra.toolboxchilebeta.liv.sync", "liv",
                LIV);
        uriMatcher.addURI("com.draritra.toolboxchilebeta.liv.sync", "liv" +
                "/#", LIV_ID);
        uriMatcher.addURI("com.draritra.toolboxchilebeta.liv.sync", "liv_detail",
                LIVDETAIL);
        uriMatcher.addURI("com.draritra.toolboxchilebeta.liv.sync", "liv_detail" +
                "/#", LIVDETAIL_ID);
    }

    /**
     * Assigned in onCreate, so it is null until the framework has created the provider.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = DatabaseClient.getInstance(getContext()).getDb();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collections get the vnd.android.cursor.dir type and single rows get
        // vnd.android.cursor.item.
        int match = uriMatcher.match(uri);

        switch (match) {
            case LIV:
                return "vnd.android.cursor.dir/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv";
            case LIV_ID:
                return "vnd.android.cursor.item/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv";
            case LIVDETAIL:
                return "vnd.android.cursor.dir/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv_detail";
            case LIVDETAIL_ID:
                return "vnd.android.cursor.item/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv_detail";
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        Cursor cursor = null;

        int match = uriMatcher.match(uri);

        switch (match) {
            case LIV:
                // The caller's selection and arguments go straight to SQLite; a null selection
                // returns every row.
                cursor = db.query("liv", projection,
                        selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case LIV_ID:
                // parseId reads the last path segment. For ".../liv/7" the query runs with "_id=?"
                // and ["7"], and any caller selection is ignored.
                long rowId = ContentUris.parseId(uri);
                cursor = db.query("liv", projection,
                        "_id=?", new String[]{String.valueOf(rowId)},
                        null, null, sortOrder);
                break;
            case LIVDETAIL:
                cursor = db.query("liv_detail", projection,
                        selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case LIVDETAIL_ID:
                long itemId = ContentUris.parseId(uri);
                cursor = db.query("liv_detail", projection,
                        "_id=?", new String[]{String.valueOf(itemId)},
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI! " + uri);
        }

        // No notification URI is set on this cursor, so it is not refreshed by the notifyChange
        // calls made by the write methods.
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int match = uriMatcher.match(uri);
        long id;
        Uri uriReturn;

        switch (match) {
            case LIV:
                // db.insert returns -1 on failure. The returned URI then ends in -1, and
                // notifyChange still fires.
                id = db.insert("liv", null,
                        contentValues);
                // The returned URI is built from Contract.Liv.CONTENT_URI rather than from the
                // incoming URI.
                uriReturn = ContentUris.withAppendedId(Contract.Liv.CONTENT_URI,
                        id);
                break;
            case LIVDETAIL:
                id = db.insert("liv_detail", null,
                        contentValues);
                uriReturn = ContentUris.withAppendedId(Contract.LivDetail.CONTENT_URI,
                        id);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // Observers are notified on the URI as received, not on the new row's URI.
        getContext().getContentResolver().
                notifyChange(uri, null);
        return uriReturn;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int rowsDeleted;

        // Row-id URIs such as ".../liv/5" throw here, so a row is deleted through a where clause
        // on the collection URI; a null where deletes all rows.
        switch (match) {
            case LIV:
                rowsDeleted = db.delete("liv",
                        where, selectionArgs);
                break;
            case LIVDETAIL:
                rowsDeleted = db.delete("liv_detail",
                        where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        // Notifies only when at least one row was actually removed.
        if (rowsDeleted != 0)
            getContext().getContentResolver().
                    notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where,
                      String[] selectionArgs) {
        int rowsUpdated = 0;
        int match = uriMatcher.match(uri);

        // As in delete, only collection URIs can be updated, and the where clause chooses the
        // rows.
        switch (match) {
            case LIV:
                rowsUpdated = db.update("liv",
                        contentValues, where, selectionArgs);
                break;
            case LIVDETAIL:
                rowsUpdated = db.update("liv_detail",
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
}
