/*
 * Fills and clears the two text-view fields of a petition detail row holder. The constructor,
 * reached through ButterKnife.bind in that holder, looks up tv_title and tv_value in the row.
 * unbind() nulls both fields and works once per instance.
 */
package com.draritra.toolboxchile.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class ToaPetitionDetailsAdapter$ToaPetitionDetailVH_ViewBinding implements Unbinder {
    private ToaPetitionDetailsAdapter.ToaPetitionDetailVH target;

    @UiThread
    public ToaPetitionDetailsAdapter$ToaPetitionDetailVH_ViewBinding(ToaPetitionDetailsAdapter.ToaPetitionDetailVH target, View source) {
        this.target = target;

        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ToaPetitionDetailsAdapter.ToaPetitionDetailVH target = this.target;
        // The target reference is cleared on the first call, so a second unbind() throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvTitle = null;
        target.tvValue = null;
    }
}
