package com.velnenor.home;

import android.content.Context;

import com.velnenor.flix.components.accessibility.Accessibility;

/**
 * Home specific accessibility helper.
 */
public final class HomeAccessibility extends Accessibility {

    /**
     * Flags if we are currently signaling accessibility messages from an widget.
     */
    public boolean mCurrentAnnouncementFromWidget = false;

    /**
     * Adds only the widget announcement flag to the base accessibility helper.
     */
    public HomeAccessibility(Context context) {
        super(context);
    }
}
