/*
 * Keeps one SQLiteOpenHelper per process for the "liv.db" database and opens a writable connection
 * once, when that instance is built. Both content providers get their SQLiteDatabase from it
 * through getDb. On first creation it builds three tables: liv_detail, liv and record. When the
 * stored schema version is lower than DB_VERSION, onUpgrade drops all three tables and recreates
 * them empty, so rows are not migrated.
 */
package com.draritra.toolboxchile.syncadapter.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseClient extends SQLiteOpenHelper {
    /**
     * volatile so that the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile DatabaseClient instance;
    /**
     * Opened once in the constructor and handed out unchanged by getDb; this class never closes
     * it.
     */
    private final SQLiteDatabase db;

    /**
     * Raising this number makes the next open run onUpgrade, which erases every row in all three
     * tables.
     */
    private static final Integer DB_VERSION = 5;
    private static final String DB_NAME = "liv.db";

    /**
     * Private, so getInstance is the only way to build the helper.
     */
    private DatabaseClient(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening the database here runs onCreate or onUpgrade inside the constructor, on
        // whichever thread first calls getInstance.
        db = getWritableDatabase();
    }

    /**
     * Only the Context from the first call is used to build the helper; Contexts passed on later
     * calls are ignored.
     */
    public static DatabaseClient getInstance(Context context) {

        // The first unsynchronized check skips locking once the instance exists. The second check,
        // inside the lock, stops two racing threads from each building one.
        if (instance == null)
            synchronized (DatabaseClient.class) {
                if (instance == null)
                    instance = new DatabaseClient(context);
            }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no step-by-step migration, so an upgrade from any older version ends with the
        // same empty schema.
        db.execSQL("DROP TABLE IF EXISTS [liv_detail]");
        db.execSQL("DROP TABLE IF EXISTS [liv]");
        db.execSQL("DROP TABLE IF EXISTS [record];");

        onCreate(db);

    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * liv_detail and liv use an _id key, but record uses id_record, which RecordProvider's
     * "id_record=?" lookup depends on.
     */
    private void createTables(SQLiteDatabase db) {

        db.execSQL(
                "CREATE TABLE [liv_detail] (" +
                        "[_id] INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "[id_liv_app] INTEGER," +
                        "[response] TEXT," +
                        "[type] TEXT," +
                        "[datesend] DATETIME," +
                        "[datereceived] DATETIME" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE [liv] (" +
                        "[_id] INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "[id_liv] INTEGER," +
                        "[id_flow] INTEGER," +
                        "[toa_apptnumber] TEXT," +
                        "[toa_idactivity] TEXT," +
                        "[status] TEXT," +
                        "[datestart] DATETIME," +
                        "[dateend] DATETIME" +
                        ");"
        );

        db.execSQL(
                "CREATE TABLE [record] (" +
                        "[id_record] INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "[level] TEXT," +
                        "[NAME] TEXT," +
                        "[petition] TEXT," +
                        "[rssi] TEXT," +
                        "[x] TEXT," +
                        "[y] TEXT," +
                        "[zone] TEXT," +
                        "[picture] TEXT," +
                        "[pictureLabels] TEXT," +
                        "[mts] TEXT," +
                        "[material] TEXT," +
                        "[datetime] TEXT," +
                        "[pointnumber] TEXT," +
                        "[distance] TEXT," +
                        "[id_motivo] TEXT," +
                        "[point_bitmap] BLOB" +
                        ");"
        );
    }
}
