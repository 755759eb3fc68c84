/*
 * Starts a drag on any touch of a view, carrying its String tag as plain text; ZonasOnDragListener
 * reads that text as the label to place.
 */
package com.draritra.toolboxchile.ui.heat_map;

import android.content.ClipData;
import android.view.MotionEvent;
import android.view.View;

public class ZonasOnTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ClipData data = ClipData.newPlainText("", (String)view.getTag());
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
        view.startDrag(data, shadowBuilder, view, 0);
        return true;
    }
}
