/*
 * Binds the three result TextViews of ChangePortResultFragment by id into its fields, and nulls
 * them on unbind. The constructor must run before the fragment touches the fields, and unbind()
 * may be called only once.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class ChangePortResultFragment_ViewBinding implements Unbinder {

    private ChangePortResultFragment target;

    public ChangePortResultFragment_ViewBinding(ChangePortResultFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or is not a TextView, so a layout mismatch fails
        // at bind time.
        target.tvCode = Utils.findRequiredViewAsType(source, R.id.tv_code, "field 'tvCode'", TextView.class);
        target.tvDescriptionTitle = Utils.findRequiredViewAsType(source, R.id.tv_description_title, "field 'tvDescriptionTitle'", TextView.class);
        target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
    }

    @Override
    public void unbind() {
        // The target field is cleared before the views, so a repeated unbind() throws "Bindings
        // already cleared." rather than doing the work twice.
        ChangePortResultFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.tvCode = null;
        target.tvDescriptionTitle = null;
        target.tvDescription = null;
    }
}
