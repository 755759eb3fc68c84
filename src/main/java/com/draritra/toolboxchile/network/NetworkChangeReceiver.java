/*
 * Tracks whether the device is online and greys out a screen to match. On each connectivity
 * broadcast it looks up the active network, then either dismisses the stored offline Snackbar,
 * enables the view tree and unlocks the drawer, or shows a red indefinite Snackbar, disables every
 * view in the tree and locks the drawer closed. The last NetworkInfo read is kept, so
 * isConnectedToWifi reports on the most recent check.
 */
package com.draritra.toolboxchile.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private Context mContext;
    private boolean isConnected = false;
    private Snackbar snackbar;
    /**
     * Keeps its previous value whenever the ConnectivityManager lookup returns null.
     */
    private NetworkInfo info = null;
    private View vistaGlobal;
    private DrawerLayout drawer;

    private String LOG_TAG = NetworkChangeReceiver.class.getSimpleName();

    /**
     * Reads the network state once, but sets neither the root view nor the drawer.
     */
    public NetworkChangeReceiver(Context context) {
        mContext = context;

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
            info = connectivityManager.getActiveNetworkInfo();
    }

    public NetworkChangeReceiver(View vistaGlobal, Context mContext) {
        this.vistaGlobal = vistaGlobal;
        this.mContext = mContext;
    }

    public NetworkChangeReceiver(View vistaGlobal, Context mContext, DrawerLayout drawer) {
        this.vistaGlobal = vistaGlobal;
        this.mContext = mContext;
        this.drawer = drawer;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The check runs with the broadcast's context, and that context is stored for later use
        // only after the check.
        isNetworkAvailable(context);
        mContext = context;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
            info = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo, meaning no active network, counts as disconnected.
        isConnected = info != null && info.isConnected();

        if (isConnected) {
            //Si se conectó a internet, la vista puede estar llena de snackbars, por ello se deben
            //eliminar todas las snackbars
            try {
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            enableDisableView(vistaGlobal, true);
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else {
            // Each disconnected check makes a new Snackbar, and the field keeps only the latest
            // one for the next dismiss.
            snackbar = Snackbar.make(vistaGlobal, "Sin Conexión a Internet.", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.RED);
            sbView.setClickable(false);
            sbView.setVerticalScrollBarEnabled(false);
            snackbar.show();

            enableDisableView(vistaGlobal, false);
            if (drawer != null) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        return isConnected;
    }

    /**
     * Walks the tree depth-first and sets the flag on the root and on every descendant, so no
     * child stays clickable.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof  ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    public boolean isConnectedToWifi() {
        // Uses the cached info without a new query, so it gives false until a check or the first
        // constructor has run.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

}
