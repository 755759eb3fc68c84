/*
 * Binds CertifySTBActivity's title, content and request-call views by id from a root view and
 * clears them again on unbind. The single-argument constructor uses the window's decor view, so it
 * must run after the layout is set; findRequiredViewAsType throws when a view is missing or of the
 * wrong type.
 */
package com.draritra.toolboxchile.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.draritra.toolboxchile.R;

public class CertifySTBActivity_ViewBinding implements Unbinder {
  private CertifySTBActivity target;

  @UiThread
  public CertifySTBActivity_ViewBinding(CertifySTBActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CertifySTBActivity_ViewBinding(CertifySTBActivity target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvContent = Utils.findRequiredViewAsType(source, R.id.tv_content, "field 'tvContent'", TextView.class);
    target.btnRequestCall = Utils.findRequiredViewAsType(source, R.id.btn_request_call, "field 'btnRequestCall'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CertifySTBActivity target = this.target;
    // A second unbind throws, since the target was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvContent = null;
    target.btnRequestCall = null;
  }
}
