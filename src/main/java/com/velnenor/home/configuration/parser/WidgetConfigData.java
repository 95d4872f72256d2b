/*
 * Holds a widget's parsed settings: location, layer, user handle, intent and an integer id.
 * Validity tightens the base check, so a widget needs an intent with a component and a non-null
 * user handle. Equality and hash add the id to the base comparison.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

/**
 * Configuration parameters for a Widget.
 */
public final class WidgetConfigData extends ItemConfigData {

    public final int mId;

    public WidgetConfigData(ItemLocation itemLocation, String layer, UserHandle userHandle, Intent intent,
            int id) {
        super(itemLocation, layer, userHandle, intent);
        mId = id;
    }

    @Override
    public boolean isItemConfigDataValid() {
        // The base check runs first, and a null user handle fails the widget even when the intent
        // is valid.
        return super.isItemConfigDataValid() && mUserHandle != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        WidgetConfigData that = (WidgetConfigData) o;

        return mId == that.mId;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mId;
        return result;
    }

    @Override
    public String toString() {
        return "WidgetConfigData{" +
                "mId=" + mId +
                "} " + super.toString();
    }
}
