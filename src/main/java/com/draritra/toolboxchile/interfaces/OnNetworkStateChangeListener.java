/*
 * Callback that reports a network state change as one boolean flag for internet availability.
 */
package com.draritra.toolboxchile.interfaces;

public interface OnNetworkStateChangeListener {
    void onStateChange(boolean hasInternet);
}
