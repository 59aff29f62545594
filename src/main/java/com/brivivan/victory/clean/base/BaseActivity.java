/*
 * Base for screens: onCreate sets the layout, binds its views with ButterKnife, then calls the
 * subclass hooks in a fixed order. Each hook can rely on what the hooks before it set up. The
 * binding is released in onDestroy.
 */
package com.brivivan.victory.clean.base;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brivivan.similarpicture.BasePresenter;

/**
 * Sets the layout of initLayoutId, binds its views through the screen's _ViewBinding, then runs
 * initPresenter, initView and initData in that order.
 */
public abstract class BaseActivity extends Activity {

    public Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initLayoutId());
        // Binding must follow setContentView, because it looks the views up in the layout just
        // set.
        unbinder = ButterKnife.bind(this);
        // The returned presenter is not kept here. initView runs after binding, and initData after
        // initView, so data can fill views already set up.
        initPresenter();
        initView();
        initData();
    }

    public abstract int initLayoutId();

    public abstract BasePresenter initPresenter();

    public abstract void initView();

    public abstract void initData();

    public void setStatusBar(int colorRes) {
        // Window.setStatusBarColor exists only from API 21, and it expects a color resource id,
        // not a color value.
        getWindow().setStatusBarColor(getResources().getColor(colorRes));
    }

    @Override
    protected void onDestroy() {
        // The views are unbound before the activity tears down, so bound fields are cleared.
        unbinder.unbind();
        super.onDestroy();
    }
}
