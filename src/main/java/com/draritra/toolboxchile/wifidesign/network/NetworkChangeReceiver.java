/*
 * Reports connectivity changes to a listener and keeps the last network snapshot for later checks.
 * Each broadcast to onReceive reads the active network from ConnectivityManager, caches it in
 * info, and passes a connected flag to the listener. isConnectedWifi and isConnectedMobile then
 * read that cached snapshot, while isConnected queries the system again with the context it is
 * given.
 */
package com.draritra.toolboxchile.wifidesign.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draritra.toolboxchile.interfaces.OnNetworkStateChangeListener;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static Context mContext;
    /**
     * Stays null until onReceive runs with a listener set, so the Wi-Fi and mobile checks return
     * false before the first broadcast.
     */
    NetworkInfo info = null;
    private OnNetworkStateChangeListener onNetworkStateChangeListener;

    public NetworkChangeReceiver(Context context, OnNetworkStateChangeListener onNetworkStateChangeListener) {
        mContext = context;
        this.onNetworkStateChangeListener = onNetworkStateChangeListener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (onNetworkStateChangeListener != null) {
            ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // If the service is unavailable, info keeps the snapshot from the previous broadcast
            // rather than being cleared, and that older state is what gets reported.
            if (con != null) {
                info = con.getActiveNetworkInfo();
            }

            boolean currentState = info != null && info.isConnected();

            onNetworkStateChangeListener.onStateChange(currentState);
        }
    }

    public boolean isConnected(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isConnectedWifi() {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isConnectedMobile() {
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
