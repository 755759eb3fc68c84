/*
 * Binds the views of ChangePortListFragment from an inflated layout into its fields, and clears
 * them again on unbind. The constructor fills six fields: a radio group of ports, an empty-list
 * text, a card holding two spinners, and a select button. unbind() nulls the same fields and can
 * run only once per binding instance.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class ChangePortListFragment_ViewBinding implements Unbinder {

    private ChangePortListFragment target;

    public ChangePortListFragment_ViewBinding(ChangePortListFragment target, View source) {
        this.target = target;

        // Butter Knife's findRequiredViewAsType throws if the id is missing from the layout or the
        // view has another type, so a layout change surfaces here at bind time instead of later as
        // a null field.
        target.rgPorts = Utils.findRequiredViewAsType(source, R.id.rg_ports, "field 'rgPorts'", RadioGroup.class);
        target.tvEmptyPortsList = Utils.findRequiredViewAsType(source, R.id.tv_empty_ports_list, "field 'tvEmptyPortsList'", TextView.class);
        target.cvSpinners = Utils.findRequiredViewAsType(source, R.id.cv_spinners, "field 'cvSpinners'", CardView.class);
        target.spReasonChange = Utils.findRequiredViewAsType(source, R.id.sp_reason_change, "field 'spReasonChange'", Spinner.class);
        target.spStatePortOrigin = Utils.findRequiredViewAsType(source, R.id.sp_state_port_origin, "field 'spStatePortOrigin'", Spinner.class);
        target.btnSelectPort = Utils.findRequiredViewAsType(source, R.id.btn_select_port, "field 'btnSelectPort'", Button.class);
    }

    @Override
    public void unbind() {
        // The target is copied to a local and the field is nulled first, so a second unbind() call
        // finds null and throws instead of silently clearing again.
        ChangePortListFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling each view reference lets the fragment drop its views after its view is
        // destroyed; any new field added to the constructor needs a matching line here.
        target.rgPorts = null;
        target.tvEmptyPortsList = null;
        target.cvSpinners = null;
        target.spReasonChange = null;
        target.spStatePortOrigin = null;
        target.btnSelectPort = null;
    }
}
