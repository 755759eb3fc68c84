/*
 * Fills and clears the three view fields of a settings row holder. The constructor, reached
 * through ButterKnife.bind in SettingsVH, looks up the title text, value text and edit button, and
 * throws if one is missing. unbind() nulls them and works once per instance.
 */
package com.draritra.toolboxchile.adapter.settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class SettingsVH_ViewBinding implements Unbinder {
    private SettingsVH target;

    @UiThread
    public SettingsVH_ViewBinding(SettingsVH target, View source) {
        this.target = target;

        target.titulo = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titulo'", TextView.class);
        target.value = Utils.findRequiredViewAsType(source, R.id.value_text, "field 'value'", TextView.class);
        target.ibEdit = Utils.findRequiredViewAsType(source, R.id.ib_edit, "field 'ibEdit'", ImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsVH target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes any later unbind() call fail the check above.
        this.target = null;

        target.titulo = null;
        target.value = null;
        target.ibEdit = null;
    }
}
