package com.sonyericsson.home.widget;

import com.sonyericsson.home.data.AdvWidgetInfo;

/**
 * Callback for notifying of a widget being configured or not.
 */
public interface OnWidgetConfigured {

    /**
     * Widget configuration callback.
     *
     * @param info Information about the configured widget.
     *
     * @return True is the configuration was succesful (i.e. is allowed after user
     *         confirmation), false if not.
     */
    public boolean onWidgetConfigured(AdvWidgetInfo info);
}
