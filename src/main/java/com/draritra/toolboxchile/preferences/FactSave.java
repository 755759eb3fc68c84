/*
 * Wraps one private SharedPreferences file, named by NAME, as a string key-value store: setValue
 * writes, getValue reads back, and clearPreferences empties the whole file.
 */
package com.draritra.toolboxchile.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class FactSave {

    public static final String NAME = "FACT_SAVE";
    public Context mContext;
    public SharedPreferences sharedPreferences;

    public FactSave(Context context) {
        this.mContext = context;
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory values at once and writes them to disk in the background, so a
     * getValue right after sees the new value.
     */
    public void setValue(String key, String value){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A key never set, or removed by clearPreferences, reads as "0", so callers cannot tell it
     * apart from a stored "0".
     */
    public String getValue(String key){
        return sharedPreferences.getString(key, "0");
    }

    public void clearPreferences(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

}
