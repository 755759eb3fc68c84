/*
 * Butterknife binding that fills the fragment's tvDescription and llResults by id from the
 * inflated view, failing when either view is missing or of another type; unbind clears both
 * fields.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bluejamesbond.text.DocumentView;
import com.draritra.toolboxchile.R;

public class CoppergateTestResultsFragment_ViewBinding implements Unbinder {
	private CoppergateTestResultsFragment target;

	public CoppergateTestResultsFragment_ViewBinding(CoppergateTestResultsFragment target, View source) {
		this.target = target;

		target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", DocumentView.class);
		target.llResults = Utils.findRequiredViewAsType(source, R.id.ll_results, "field 'llResults'", LinearLayout.class);
	}

	@Override
	public void unbind() {
		CoppergateTestResultsFragment target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Clearing target first makes any later unbind call throw.
		this.target = null;

		target.tvDescription = null;
		target.llResults = null;
	}
}
