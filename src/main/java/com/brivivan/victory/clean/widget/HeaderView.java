/*
 * Inflates the shared header layout into itself and keeps its title and back views. A screen then
 * sets both through setTitle. It only has the attribute-set constructor, so it is meant to be
 * created from layout XML.
 */
package com.brivivan.victory.clean.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivan.victory.clean.R;

/**
 * A screen's header: its title and the back view header_left.
 */
public class HeaderView extends RelativeLayout {

    public TextView titleView;
    public View leftView;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With a parent given, the inflater attaches the layout to this view, so the lookups below
        // find the header's children.
        LayoutInflater.from(context).inflate(R.layout.view_header, this);
        titleView = findViewById(R.id.header_title);
        leftView = findViewById(R.id.header_left);
    }

    /**
     * The listener gets the clicks of header_left.
     */
    public void setTitle(int titleRes, View.OnClickListener listener) {
        titleView.setText(titleRes);
        // This replaces any earlier click listener of header_left, and null removes it.
        leftView.setOnClickListener(listener);
    }
}
