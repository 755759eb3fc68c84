/*
 * Parses the response string given to the constructor into a list of Bundles on a background
 * thread and reports the result to the listener on the main thread.
 */
package com.draritra.toolboxchile.tasks;

import android.os.AsyncTask;
import android.os.Bundle;

import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.XMLParser;

import java.util.ArrayList;

public class OrdenarInformacionTask extends AsyncTask<String, Integer, ArrayList<android.os.Bundle>> {
    private OnTaskFinishedListener onTaskFinishedListener;
    private String output;

    public OrdenarInformacionTask(String output, OnTaskFinishedListener onTaskFinishedListener) {
        this.output = output;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @Override
    protected ArrayList<Bundle> doInBackground(String... params) {
        try {
            // The string passed to the constructor is parsed and the execute arguments are
            // ignored; any exception yields null.
            return XMLParser.getResourcesNew(output);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns rep spaces, for example 3 gives "   "; zero or a negative count gives an empty
     * string.
     */
    public String espacios(int rep) {
        String spaces = "";
        for (int i = 0; i < rep; i++) {
            spaces += " ";
        }
        return spaces;
    }

    @Override
    protected void onPostExecute(ArrayList<Bundle> result) {
        // A null result means parsing failed and is reported as "-1"; otherwise the list is passed
        // on with "0".
        if (result == null) {
            onTaskFinishedListener.onFinish("-1", null, "");
        } else {
            onTaskFinishedListener.onFinish("0", result, "");
        }
    }

}
