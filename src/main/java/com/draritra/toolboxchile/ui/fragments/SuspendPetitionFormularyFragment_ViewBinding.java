/*
 * Wires SuspendPetitionFormularyFragment to its layout. The constructor finds the two spinners and
 * the suspend button by id, stores them in the target's fields, and gives the button a debounced
 * listener that calls suspendPetition. unbind clears those fields and the listener, and throws if
 * it is called a second time.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class SuspendPetitionFormularyFragment_ViewBinding implements Unbinder {
    private SuspendPetitionFormularyFragment target;

    /**
     * The suspend button view, kept so that unbind can remove its click listener.
     */
    private View view7f0900e0;

    @UiThread
    public SuspendPetitionFormularyFragment_ViewBinding(final SuspendPetitionFormularyFragment target, View source) {
        this.target = target;

        View view;
        target.spReasonGroup = Utils.findRequiredViewAsType(source, R.id.sp_reason_group, "field 'spReasonGroup'", Spinner.class);
        target.spReason = Utils.findRequiredViewAsType(source, R.id.sp_reason, "field 'spReason'", Spinner.class);
        // One lookup serves both the bound field and the click handler; castView then checks that
        // the view is a Button.
        view = Utils.findRequiredView(source, R.id.btn_suspend_activity, "field 'btnSuspendActivity' and method 'suspendPetition'");
        target.btnSuspendActivity = Utils.castView(view, R.id.btn_suspend_activity, "field 'btnSuspendActivity'", Button.class);
        view7f0900e0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.suspendPetition();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        SuspendPetitionFormularyFragment target = this.target;
        // Once target is cleared, any later unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.spReasonGroup = null;
        target.spReason = null;
        target.btnSuspendActivity = null;

        view7f0900e0.setOnClickListener(null);
        view7f0900e0 = null;
    }
}
