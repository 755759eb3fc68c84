/*
 * Runs Funciones.Update(url) on a background thread behind a non-cancelable progress dialog, then,
 * if that call returned a File, starts the package installer on it. The dialog is created in
 * onPreExecute and dismissed in onPostExecute, which run on the UI thread before and after
 * doInBackground. The listener, when given, is told of success only after the installer starts; a
 * null File reports nothing.
 */
package com.draritra.toolboxchile.objects;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;

import java.io.File;

public class Update extends AsyncTask<String, String, File> {

    private Context ctx;
    private ProgressDialog progressDialog;
    private String url, dialogMessage;
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * Leaves dialogMessage and the listener null, so the default message is shown and no callback
     * follows.
     */
    public Update(Context ctx, String url) {
        this.ctx = ctx;
        this.url = url;
    }

    public Update(Context ctx, String url, String dialogMessage, OnTaskFinishedListener onTaskFinishedListener) {
        this.ctx = ctx;
        this.url = url;
        this.dialogMessage = dialogMessage;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @Override
    protected void onPreExecute() {
        // A null or empty dialogMessage keeps this default text.
        String s = "Descargando nueva versión...";
        if (dialogMessage != null && !dialogMessage.isEmpty())
            s = dialogMessage;
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(s);
        progressDialog.show();
    }

    @Override
    protected File doInBackground(String... params) {
        // Any params passed to execute are ignored; the url from the constructor is used.
        return Funciones.Update(url);
    }

    @Override
    protected void onPostExecute(File file) {
        if (progressDialog.isShowing()) progressDialog.dismiss();
        if (file != null) {
            // Android O and later use the install action; older versions open the file with
            // ACTION_VIEW and the package MIME type.
            String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Intent.ACTION_INSTALL_PACKAGE : Intent.ACTION_VIEW;
            Intent i = new Intent(action);
            Uri uri;
            // Up to Android M a plain file Uri works; newer versions throw FileUriExposedException
            // for those, so FileProvider builds a content Uri, whose authority must match a
            // provider declared in the manifest.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(ctx, "com.draritra.toolboxchilebeta.provider", file);
            }

            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets the activity start from a Context that is not an Activity; the grant
            // flags let the installer open the content Uri.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ctx.startActivity(i);
            if (onTaskFinishedListener != null)
                onTaskFinishedListener.onFinish("0", null, "");
        }
    }
}
