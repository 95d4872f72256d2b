/*
 * Declares a SwitchPreference subclass that adds no behaviour. Each of its four constructors hands
 * its arguments straight to the matching SwitchPreference constructor, so it is built in code or
 * XML exactly like the base class.
 */
package com.velnenor.home.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * A subclass of SwitchPreference used for the Home settings.
 */
public class HomeSwitchPreference extends SwitchPreference {
    /**
     * {@inheritDoc}
     */
    public HomeSwitchPreference(Context context) {
        super(context);
    }
    /**
     * {@inheritDoc}
     */
    public HomeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * {@inheritDoc}
     */
    public HomeSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * {@inheritDoc}
     */
    @TargetApi(21)
    public HomeSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        // The four-argument SwitchPreference constructor exists only from API 21.
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
