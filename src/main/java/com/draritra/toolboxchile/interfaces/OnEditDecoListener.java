/*
 * Callback that passes the edited position and the new deco name for it.
 */
package com.draritra.toolboxchile.interfaces;

public interface OnEditDecoListener {
    void onEditDecoClick(int position, String newDecoName);
}
