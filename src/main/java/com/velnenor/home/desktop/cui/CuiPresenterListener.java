package com.velnenor.home.desktop.cui;

/**
 * interface with callback
 */
public interface CuiPresenterListener {
    /**
     * callback to inform that an item in the cui is long pressed and should start transfering
     */
    void onLongPressItem();
}
