/*
 * Wires FullscreenDialogPortDetails to its layout. The constructor looks up the toolbar and two
 * text views by id, stores them in the target's fields, and gives the close button a debounced
 * listener that calls closeDialog. unbind reverses this by clearing the fields and the listener,
 * and it may run only once.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class FullscreenDialogPortDetails_ViewBinding implements Unbinder {
    private FullscreenDialogPortDetails target;

    /**
     * The close button view, kept so that unbind can remove its click listener.
     */
    private View view7f0900cb;

    @UiThread
    public FullscreenDialogPortDetails_ViewBinding(final FullscreenDialogPortDetails target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in the error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvContentPort = Utils.findRequiredViewAsType(source, R.id.tv_content_port, "field 'tvContentPort'", TextView.class);
        target.tvContentMdf = Utils.findRequiredViewAsType(source, R.id.tv_content_mdf, "field 'tvContentMdf'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'closeDialog'");
        view7f0900cb = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.closeDialog();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        FullscreenDialogPortDetails target = this.target;
        // A second unbind finds target null and throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.tvContentPort = null;
        target.tvContentMdf = null;

        view7f0900cb.setOnClickListener(null);
        view7f0900cb = null;
    }
}
