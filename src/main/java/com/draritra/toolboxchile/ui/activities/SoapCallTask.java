/*
 * Wraps one blocking SOAP call in an AsyncTask. run shows the dialog on the caller's thread, and
 * doInBackground makes the call. onPostExecute, back on the main thread, dismisses the dialog and
 * either passes the raw reply to the listener or shows a single alert. Any exception from the call
 * becomes a null reply, which is reported as a network failure.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.XMLParser;

import java.util.ArrayList;

/**
 * Runs one SoapRequestMovistar call of the closing-form screens off the main thread with the
 * screen's progress dialog. A reply whose Return code is "0" goes to the listener; no reply, any
 * other code (its description is shown) or an unreadable reply ends in an alert.
 */
class SoapCallTask extends AsyncTask<Void, Void, String> {

    /**
     * The blocking request. It runs on the background thread, and anything it throws is reported
     * as a connection failure.
     */
    interface Call {
        String call() throws Exception;
    }

    /**
     * Runs on the main thread, and only for replies whose return code is "0"; an exception it
     * throws shows the error_1005 message.
     */
    interface OnResponse {
        void onResponse(String response) throws Exception;
    }

    private final Context context;
    private final MaterialDialog progressDialog;
    private final Call call;
    private final OnResponse onResponse;

    SoapCallTask(Context context, MaterialDialog progressDialog, Call call, OnResponse onResponse) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.call = call;
        this.onResponse = onResponse;
    }

    /**
     * Must be called on the main thread because it shows the dialog. A new task is built on every
     * call because an AsyncTask can execute only once.
     */
    static void run(Context context, MaterialDialog progressDialog, Call call, OnResponse onResponse) {
        progressDialog.show();
        new SoapCallTask(context, progressDialog, call, onResponse).execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return call.call();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        String error;
        try {
            if (response == null) {
                error = context.getString(R.string.error_network_connection_failed);
            } else {
                ArrayList<String> code = XMLParser.getReturnCode(response);
                // The return code list holds the code at index 0 and its description at index 1.
                if (code.get(0).equals("0")) {
                    onResponse.onResponse(response);
                    return;
                }
                error = code.get(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error = context.getString(R.string.error_1005);
        }
        Funciones.makeAlert(context, "Atención", error, false).setPositiveButton(R.string.action_accept, null).show();
    }
}
