/*
 * Finds the four views of ToaPetitionsListFragment by id, assigns them to its fields, and clears
 * those fields again on unbind.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class ToaPetitionsListFragment_ViewBinding implements Unbinder {
    private ToaPetitionsListFragment target;

    /**
     * Each lookup is required and typed, so a missing id or a view of another class fails here,
     * with the quoted field name in the message.
     */
    public ToaPetitionsListFragment_ViewBinding(ToaPetitionsListFragment target, View source) {
        this.target = target;

        target.llPetitions = Utils.findRequiredViewAsType(source, R.id.ll_petitions, "field 'llPetitions'", LinearLayout.class);
        target.tvPetitionsTitle = Utils.findRequiredViewAsType(source, R.id.tv_petitions_title, "field 'tvPetitionsTitle'", TextView.class);
        target.elvToaPetitions = Utils.findRequiredViewAsType(source, R.id.elv_toa_petitions, "field 'elvToaPetitions'", ExpandableListView.class);
        target.tvEmptyList = Utils.findRequiredViewAsType(source, R.id.tv_empty_list, "field 'tvEmptyList'", TextView.class);
    }

    @Override
    public void unbind() {
        ToaPetitionsListFragment target = this.target;
        // A second unbind throws, because the first one set target to null; afterwards the
        // fragment's view fields are null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.llPetitions = null;
        target.tvPetitionsTitle = null;
        target.elvToaPetitions = null;
        target.tvEmptyList = null;
    }
}
