/*
 * Holds parsed settings for an internal function item, reading its type string from the intent at
 * construction through InternalFunctionJsonSerializer. Validity depends only on whether
 * InternalFunctionItem supports that type, and location and intent are not checked here. Equality
 * requires exactly the same class and adds the type to the base comparison.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;

/**
 * Configuration parameters for {@link com.velnenor.home.data.InternalFunctionItem}.
 */
public final class InternalFunctionItemConfigData extends ItemConfigData {

    public final String mType;

    public InternalFunctionItemConfigData(ItemLocation itemLocation, String layer, Intent intent) {
        super(itemLocation, layer, null, intent);
        // Computed once here, so validity, equals and hashCode read a stored value instead of
        // parsing the intent each time.
        mType = InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent);
    }

    @Override
    public boolean isItemConfigDataValid() {
        return InternalFunctionItem.isTypeSupported(mType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        InternalFunctionItemConfigData that = (InternalFunctionItemConfigData) o;

        return mType != null ? mType.equals(that.mType) : that.mType == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{mType=" + mType +
                "} " + super.toString();
    }

}
