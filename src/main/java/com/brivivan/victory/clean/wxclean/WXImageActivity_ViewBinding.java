/*
 * Links WXImageActivity's annotated fields to views under the window's decor view, or under a
 * given root, and clears them again. Both lookups fail when an id is missing, and the typed one
 * also checks the view's class; the message names the field. mSelectAllLayout and mCleanBottom
 * only need to be a View.
 */
package com.brivivan.victory.clean.wxclean;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivan.victory.clean.R;

public class WXImageActivity_ViewBinding implements Unbinder {
  public WXImageActivity target;

  @UiThread
  public WXImageActivity_ViewBinding(WXImageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WXImageActivity_ViewBinding(WXImageActivity target, View source) {
    this.target = target;

    target.mCleanListView = Utils.findRequiredViewAsType(source, R.id.clean_list, "field 'mCleanListView'", RecyclerView.class);
    target.mSelectAll = Utils.findRequiredViewAsType(source, R.id.select_all, "field 'mSelectAll'", CheckBox.class);
    target.mSelectAllLayout = Utils.findRequiredView(source, R.id.select_all_layout, "field 'mSelectAllLayout'");
    target.mCleanBottom = Utils.findRequiredView(source, R.id.button_bottom, "field 'mCleanBottom'");
    target.mCleanButton = Utils.findRequiredViewAsType(source, R.id.clean_button, "field 'mCleanButton'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WXImageActivity target = this.target;
    // target is cleared before the fields, so a second unbind call throws IllegalStateException
    // here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCleanListView = null;
    target.mSelectAll = null;
    target.mSelectAllLayout = null;
    target.mCleanBottom = null;
    target.mCleanButton = null;
  }
}
