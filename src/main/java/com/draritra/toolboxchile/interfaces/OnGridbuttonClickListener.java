/*
 * Callback that receives the GridButton reported as clicked, so listeners get the whole object.
 */
package com.draritra.toolboxchile.interfaces;

import com.draritra.toolboxchile.objects.GridButton;

public interface OnGridbuttonClickListener {
    void onItemClick(GridButton gridButton);
}
