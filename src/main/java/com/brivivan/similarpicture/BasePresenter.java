package com.brivivan.similarpicture;

/**
 * What a screen's initPresenter returns; the WeChat clean screens have none and return null.
 */
public interface BasePresenter {
}
