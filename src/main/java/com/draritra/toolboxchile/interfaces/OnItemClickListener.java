/*
 * Generic click callback that passes the item as a plain Object plus its position, so receivers
 * must cast it.
 */
package com.draritra.toolboxchile.interfaces;

public interface OnItemClickListener {
    void onItemClick(Object object, int position);
}
