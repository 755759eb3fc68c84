/*
 * Names shared by LocalDb for the database file, its single table and its nine columns;
 * DATABASE_VERSION must be raised before a schema change reaches existing installs, and LocalDb's
 * upgrade then drops the stored rows.
 */
package com.draritra.toolboxchile.meu_customer.database;

public class SQLiteLocal {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "localDb.db";
    public static final String TBX_CORE_TABLE = "tbx_core";
    public static final String TBX_CORE_IDACTIVITY = "tbx_core_id_activity";
    public static final String TBX_CORE_NUMPET = "tbx_core_numpet";
    public static final String TBX_CORE_RESPONSE = "tbx_core_response";
    public static final String TBX_CORE_TYPE = "tbx_core_type";
    public static final String TBX_CORE_MESSAGE = "tbx_core_message";
    public static final String TBX_CORE_ID_FLOW = "tbx_core_id_flow";
    public static final String TBX_CORE_NODE = "tbx_core_node";
    public static final String TBX_CORE_ANSWER = "tbx_core_answer";
    public static final String TBX_CORE_DATE = "tbx_core_date";
}
