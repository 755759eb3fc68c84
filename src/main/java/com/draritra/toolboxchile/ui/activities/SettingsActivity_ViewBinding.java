/*
 * Connects three views in the activity's layout to the SettingsActivity fields, looking them up by
 * id in the given root view, or in the window's decor view by default. Each lookup fails if the
 * view is missing or has another type. unbind nulls those fields and drops the target, so a second
 * unbind throws.
 */
package com.draritra.toolboxchile.ui.activities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.cvNombreTec = Utils.findRequiredViewAsType(source, R.id.cv_technician_name, "field 'cvNombreTec'", CardView.class);
    target.tvTechnicianName = Utils.findRequiredViewAsType(source, R.id.tv_technician_name, "field 'tvTechnicianName'", TextView.class);
    target.rvSettings = Utils.findRequiredViewAsType(source, R.id.rv_settings, "field 'rvSettings'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A null target means unbind already ran, so a repeated call fails fast instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cvNombreTec = null;
    target.tvTechnicianName = null;
    target.rvSettings = null;
  }
}
