/*
 * ViewModel that holds a Volley request queue, a progress dialog and the application-wide Globales
 * object. init must run first, because it sets the context and glob that resetValues and the
 * dialog depend on. resetValues writes "0" as the hada id and "NULL" as the signal name.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.draritra.toolboxchile.Globales;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.toolbox.Volley;

public class CorreccionYCertificacionViewModel extends ViewModel {

    private Globales glob;
    private Context mContext;
    private ProgressDialog dialog;
    // Vars to request data
    private RequestQueue mRequestQueue;

    public void init(Context context) {
        mContext = context;
        // Init request queue
        mRequestQueue = Volley.newRequestQueue(mContext);

        glob = (Globales) context.getApplicationContext();
        // The dialog theme follows the app's dark-theme setting. The Boolean returned by
        // isDarkTheme is unboxed here.
        dialog = new ProgressDialog(mContext, glob.isDarkTheme().booleanValue() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);
        resetValues();
    }

    /**
     * Uses glob, so it only works after init has set it.
     */
    public void resetValues() {
        glob.setHadaId("0");
        glob.setSignalName("NULL");
    }
}
