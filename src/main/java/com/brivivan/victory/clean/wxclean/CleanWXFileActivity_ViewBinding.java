/*
 * Connects CleanWXFileActivity's annotated fields to their views by id and clears them again. The
 * one-argument constructor searches the window's decor view. findRequiredViewAsType fails when an
 * id is missing or the view has another class, and its message names the field. unbind is meant to
 * run once.
 */
package com.brivivan.victory.clean.wxclean;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brivivan.victory.clean.R;
import com.brivivan.victory.clean.widget.HeaderView;

public class CleanWXFileActivity_ViewBinding implements Unbinder {
  public CleanWXFileActivity target;

  @UiThread
  public CleanWXFileActivity_ViewBinding(CleanWXFileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CleanWXFileActivity_ViewBinding(CleanWXFileActivity target, View source) {
    this.target = target;

    target.mHeaderView = Utils.findRequiredViewAsType(source, R.id.wx_file_header, "field 'mHeaderView'", HeaderView.class);
    target.layoutImgClean = Utils.findRequiredViewAsType(source, R.id.wx_image_clean, "field 'layoutImgClean'", LinearLayout.class);
    target.layoutVideoClean = Utils.findRequiredViewAsType(source, R.id.wx_video_clean, "field 'layoutVideoClean'", LinearLayout.class);
    target.layoutFileClean = Utils.findRequiredViewAsType(source, R.id.wx_file_clean, "field 'layoutFileClean'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CleanWXFileActivity target = this.target;
    // target is cleared before the fields, so a second unbind call is caught here and throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeaderView = null;
    target.layoutImgClean = null;
    target.layoutVideoClean = null;
    target.layoutFileClean = null;
  }
}
