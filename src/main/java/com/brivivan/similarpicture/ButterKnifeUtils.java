package com.brivivan.similarpicture;

import android.view.View;

import butterknife.internal.Utils;

/**
 * The lookups that the _ViewBinding classes make, handed on to ButterKnife's own.
 */
public class ButterKnifeUtils {

    public static View findRequiredView(View source, int id, String who) {
        return Utils.findRequiredView(source, id, who);
    }

    public static <T> T findRequiredViewAsType(View source, int id, String who, Class<T> cls) {
        return Utils.findRequiredViewAsType(source, id, who, cls);
    }
}
