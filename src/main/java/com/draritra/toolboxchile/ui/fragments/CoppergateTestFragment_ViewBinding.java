/*
 * Binds CoppergateTestFragment's six views by id and wires the start and stop buttons to its
 * handlers. Clicks go through Butter Knife's DebouncingOnClickListener, which drops further clicks
 * until the main thread has handled the current one. unbind() nulls the fields, removes both
 * listeners and can run only once.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class CoppergateTestFragment_ViewBinding implements Unbinder {

    private CoppergateTestFragment target;

    /**
     * The button views are kept so unbind() can remove their listeners after the fragment's fields
     * are nulled.
     */
    private View btnStartServiceView;
    private View btnStopServiceView;

    public CoppergateTestFragment_ViewBinding(final CoppergateTestFragment target, View source) {
        this.target = target;

        View view;
        target.tvValue = Utils.findRequiredViewAsType(source, R.id.tv_value, "field 'tvValue'", TextView.class);
        target.llPackagesNumber = Utils.findRequiredViewAsType(source, R.id.ll_packages_number, "field 'llPackagesNumber'", LinearLayout.class);
        target.spPackagesNumber = Utils.findRequiredViewAsType(source, R.id.sp_packages_number, "field 'spPackagesNumber'", Spinner.class);
        target.pbTestProgress = Utils.findRequiredViewAsType(source, R.id.pb_test_progress, "field 'pbTestProgress'", ProgressBar.class);

        // A single lookup serves both the field and the click handler; castView then checks that
        // the view is a Button.
        view = Utils.findRequiredView(source, R.id.btn_start_service, "field 'btnStartService' and method 'startCoppergateService'");
        target.btnStartService = Utils.castView(view, R.id.btn_start_service, "field 'btnStartService'", Button.class);
        btnStartServiceView = view;
        btnStartServiceView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                // The start handler takes no arguments, so the clicked view is not passed on.
                target.startCoppergateService();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_stop_service, "field 'btnStopService' and method 'stopCoppergateService'");
        target.btnStopService = Utils.castView(view, R.id.btn_stop_service, "field 'btnStopService'", Button.class);
        btnStopServiceView = view;
        btnStopServiceView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View source) {
                // The clicked view is passed on, so stopCoppergateService sees a non-null view and
                // shows its cancellation toast.
                target.stopCoppergateService(source);
            }
        });
    }

    @Override
    public void unbind() {
        CoppergateTestFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first makes a second unbind() throw.
        this.target = null;

        target.tvValue = null;
        target.llPackagesNumber = null;
        target.spPackagesNumber = null;
        target.pbTestProgress = null;
        target.btnStartService = null;
        target.btnStopService = null;

        // Removing the listeners stops them from calling into a fragment whose fields are already
        // null.
        btnStartServiceView.setOnClickListener(null);
        btnStartServiceView = null;
        btnStopServiceView.setOnClickListener(null);
        btnStopServiceView = null;
    }
}
