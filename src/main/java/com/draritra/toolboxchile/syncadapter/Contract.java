package com.draritra.toolboxchile.syncadapter;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Contract {
    // The authority for the sync adapter's content provider
    public static final String LIV_CONTENT_AUTHORITY = "com.draritra.toolboxchilebeta.liv.sync";
    /**
     * Unlike the LIV and Wi-Fi authorities, these two have no package prefix; quiebres.sync is
     * reused by three base URIs below.
     */
    public static final String QUIEBRES_CONTENT_AUTHORITY = "quiebres.sync";
    public static final String MQPULL_CONTENT_AUTHORITY = "mqpull.sync";
    public static final String WIFI_CONTENT_AUTHORITY = "com.draritra.toolboxchilebeta.wifi.sync";


    public static final String DB_NAME = "offline_db";
    public static final int DB_VERSION = 9;

    /**
     * These are path segments appended to a base URI, and also the last segment of the matching
     * MIME types below.
     */
    public static final String PATH_QUIEBRES = "quiebres";
    public static final String PATH_ORDERTOA= "ordertoa";
    public static final String PATH_ORDERTOAQUIEBRE = "ordertoaquiebre";
    public static final String PATH_RECORD = "record";

    // base de las URI
    static final Uri LIV_BASE_CONTENT_URI = Uri.parse( "content://" + LIV_CONTENT_AUTHORITY );
    /**
     * Three base URIs share the quiebres.sync authority, so quiebres, ordertoa and ordertoaquiebre
     * are told apart only by the path added in their nested classes.
     */
    static final Uri QUIEBRES_BASE_CONTENT_URI = Uri.parse( "content://" + QUIEBRES_CONTENT_AUTHORITY );
    static final Uri ORDERTOA_BASE_CONTENT_URI = Uri.parse( "content://" + QUIEBRES_CONTENT_AUTHORITY );
    static final Uri ORDERTOAQUIEBRE_BASE_CONTENT_URI = Uri.parse( "content://" + QUIEBRES_CONTENT_AUTHORITY );
    static final Uri RECORD_BASE_CONTENT_URI = Uri.parse( "content://" + WIFI_CONTENT_AUTHORITY );

    /* Inner class to define the LIV table */
    public static abstract class Liv implements BaseColumns {

        public static final Uri CONTENT_URI = LIV_BASE_CONTENT_URI.buildUpon().appendPath( "liv" ).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv";

        /**
         * Table and column names for LIV rows; the table name is the same string as the URI path
         * above.
         */
        public static final String TABLE_NAME = "liv";
        public static final String ID_LIV = "id_liv";
        public static final String ID_FLOW = "id_flow";
        public static final String APPTNUMBER = "toa_apptnumber";
        public static final String IDACTIVITY = "toa_idactivity";
        public static final String DATESTART = "datestart";
        public static final String DATEEND = "dateend";
        public static final String STATUS = "status";
    }

    /**
     * Detail rows for LIV, under the same LIV authority at path liv_detail; like Liv, it inherits
     * _ID and _COUNT from BaseColumns.
     */
    public static abstract class LivDetail implements BaseColumns {
        public static final Uri CONTENT_URI = LIV_BASE_CONTENT_URI.buildUpon().appendPath( "liv_detail" ).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv_detail";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.simpledata.toolboxchilebeta.liv.sync.liv_detail";

        public static final String TABLE_NAME = "liv_detail";
        public static final String ID_LIV_APP = "id_liv_app";
        public static final String DATESEND = "datesend";
        public static final String DATERECEIVED = "datereceived";
        public static final String TYPE = "type";
        public static final String RESPONSE = "response";
    }

    /**
     * Extends OrderToa and so inherits its column constants, such as COL_STATE. The NAME, COL_ID,
     * CONTENT_URI and both MIME types redeclared here hide the OrderToa ones when read through
     * Quiebres.
     */
    public static abstract class Quiebres extends OrderToa {
        public static final String NAME = "quiebres";

        public static final Uri CONTENT_URI = QUIEBRES_BASE_CONTENT_URI.buildUpon().appendPath( PATH_QUIEBRES ).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_QUIEBRES;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_QUIEBRES;

        public static final String COL_ID = "id_quiebre";
        /**
         * Same string as OrderToa.COL_ID.
         */
        public static final String COL_IDORDERTOA = "id_ordertoa";
        public static final String COL_TYPEFORM = "typeform";
        public static final String COL_GPSLAT = "gpslat";
        public static final String COL_GPSLNG = "gpslng";
        public static final String COL_PHOTO1 = "photo1";
        public static final String COL_PHOTO2 = "photo2";
        public static final String COL_PHOTO = "photo";
        public static final String COL_MOTIVO = "motivo";
        public static final String COL_DATETIME = "datetime";
        public static final String COL_STATESEND = "statesend";
        public static final String COL_SENDTYPE = "sendtype";
        public static final String COL_DESCRIPTION = "description";
        // COL_STATE in OrderToa
    }

    /**
     * Order table; Quiebres and, through it, OrderToaQuiebre inherit all of these column names.
     */
    public static abstract class OrderToa {
        public static final String NAME = "ordertoa";

        public static final Uri CONTENT_URI = ORDERTOA_BASE_CONTENT_URI.buildUpon().appendPath( PATH_ORDERTOA ).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_ORDERTOA;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_ORDERTOA;

        public static final String COL_ID = "id_ordertoa";
        public static final String COL_DATE = "orderDate";
        public static final String COL_NUMPETICION = "numpeticion";
        public static final String COL_CUSTOMERNUM = "customernum";
        public static final String COL_ACTTYPE = "activityType";
        public static final String COL_STATE = "state";
        /**
         * The comma list shares the public static final String modifiers, so each name here is a
         * constant like those above.
         */
        public static final String COL_ADSLSPEED = "adslSpeed"
                , COL_CELL = "cell"
                , COL_ACCESSTECH = "accessTech"
                , COL_PHONE = "phone"
                , COL_TERMTYPE = "terminationType"
                , COL_PINCOMPLETE = "pincomplete"
                , COL_ACCESSID = "accessId"
                , COL_IMEI = "imei"
                , COL_LAT = "toalat"
                , COL_LNG = "toalng"
                , COL_PINNOTDONE = "pinnotdone"
                , COL_PINSUSPEND = "pinsuspend"
                , COL_IDACTIVITY = "idactivity";
    }

    /**
     * Inherits every column of Quiebres and OrderToa, and its NAME resolves to quiebres from
     * Quiebres; only its URIs and MIME types are its own.
     */
    public static abstract class OrderToaQuiebre extends Quiebres {
        public static final Uri CONTENT_URI = ORDERTOAQUIEBRE_BASE_CONTENT_URI.buildUpon().appendPath( PATH_ORDERTOAQUIEBRE ).build();

        public static final Uri SYNC_CONTENT_URI = ORDERTOAQUIEBRE_BASE_CONTENT_URI.buildUpon()
                .appendPath( PATH_ORDERTOAQUIEBRE ).appendPath( "sync" ).build();
        public static final Uri CONTENT_URI_LOG = ORDERTOAQUIEBRE_BASE_CONTENT_URI.buildUpon()
                .appendPath( PATH_ORDERTOAQUIEBRE ).appendPath( "log" ).build();

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_ORDERTOAQUIEBRE;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_ORDERTOAQUIEBRE;
    }

    /**
     * Standalone holder that extends nothing and does not implement BaseColumns, so its id column
     * is COL_ID, which evaluates to id_record.
     */
    public static abstract class Record  {
        public static final Uri CONTENT_URI = RECORD_BASE_CONTENT_URI.buildUpon().appendPath( PATH_RECORD ).build();
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_RECORD;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + PATH_RECORD;

        public static final String NAME = PATH_RECORD;
        public static final String COL_ID = "id_"+PATH_RECORD;
        public static final String COL_PICTURE = "picture", COL_PICTURE_LABELS = "pictureLabels", COL_X = "x", COL_DATETIME = "datetime";
        public static final String COL_Y = "y", COL_POINT_BITMAP = "point_bitmap";
        public static final String COL_ZONE = "zone", COL_RSSI = "rssi", COL_DISTANCE = "distance";
        public static final String COL_LEVEL = "level";
        public static final String COL_ID_MOTIVO = "id_motivo";
        public static final String COL_PETITION = "petition";
        public static final String COL_MATERIAL = "material";
        public static final String COL_MTS = "mts";
        /**
         * The column name is upper-case NAME, a different string from this class's NAME constant,
         * which is record.
         */
        public static final String COL_NAME = "NAME";
        public static final String COL_POINTNUMBER = "pointnumber";
    }
}
