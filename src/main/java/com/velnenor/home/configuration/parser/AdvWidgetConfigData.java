/*
 * Holds the parsed settings of one item together with a UUID, and passes location, layer and
 * intent to ItemConfigData with no user handle. Validity is inherited, so the item needs an intent
 * with a non-null component. Equality and hash extend the base result with the UUID, and two null
 * UUIDs count as equal.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

/**
 * Configuration parameters for an AdvWidget.
 */
public final class AdvWidgetConfigData extends ItemConfigData {

    /**
     * May be null, since equals and hashCode both handle a null UUID.
     */
    public final UUID mUuid;

    public AdvWidgetConfigData(ItemLocation itemLocation, String layer, Intent intent, UUID id) {
        super(itemLocation, layer, null, intent);
        mUuid = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdvWidgetConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        AdvWidgetConfigData that = (AdvWidgetConfigData) o;

        return mUuid != null ? mUuid.equals(that.mUuid) : that.mUuid == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdvWidgetConfigData{" +
                "mUuid=" + mUuid +
                "} " + super.toString();
    }

}
