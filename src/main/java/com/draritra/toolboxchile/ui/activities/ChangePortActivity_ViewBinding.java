/*
 * Binds ChangePortActivity's toolbar by id from a root view, using the window's decor view when no
 * root is given, and sets it back to null on unbind. Unbinding twice throws, since the target
 * reference is cleared the first time.
 */
package com.draritra.toolboxchile.ui.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class ChangePortActivity_ViewBinding implements Unbinder {
  private ChangePortActivity target;

  @UiThread
  public ChangePortActivity_ViewBinding(ChangePortActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChangePortActivity_ViewBinding(ChangePortActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or it is not a Toolbar.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.changePortToolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChangePortActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
  }
}
