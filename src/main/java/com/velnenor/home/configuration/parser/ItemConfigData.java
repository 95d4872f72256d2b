package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

import java.util.Objects;

/**
 * Data extracted from the config that could be applied to items.
 *
 * Fields:
 * - itemLocation - the ItemLocation that represents the part of the configuration that defines
 * where the item will be placed in the stage/desktop grid
 * - layer - the name of the layer which the item belongs to
 *
 * Optional fields:
 * - userHandle - the profile that the item is bound to. Can be null
 */
public class ItemConfigData {

    /**
     * Package-private so parsers in this package can read the location and layer, for example when
     * building an item.
     */
    final ItemLocation mItemLocation;

    final String mLayer;

    public final UserHandle mUserHandle;

    public final Intent mIntent;

    /**
     * Creates a new instance of {@link ItemConfigData} with the supplied parameters.
     *
     * {@code itemLocation}, {@code layer} should not be null.
     * @param itemLocation The location of the item that this object wraps.
     * @param layer The layer of the item that this object wraps
     * @param userHandle The user of the item that this object wraps, can be null
     * @param intent The intent of the item
     */
    public ItemConfigData(ItemLocation itemLocation, String layer, UserHandle userHandle,
            Intent intent) {
        this.mItemLocation = itemLocation;
        this.mUserHandle = userHandle;
        this.mLayer = layer;
        this.mIntent = intent;
    }

    public boolean isItemConfigDataValid() {
        if (mItemLocation != null) {
            // The result depends only on the intent, so a null location does not make the data
            // invalid.
            return isIntentValid() && mItemLocation != null;
        }
        return isIntentValid();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemConfigData)) {
            return false;
        }

        ItemConfigData itemConfigData = (ItemConfigData) o;

        // Null-safe comparison of all four fields. Two nulls count as equal.
        if (!Objects.equals(mIntent, itemConfigData.mIntent)) {
            return false;
        }

        if (!Objects.equals(mItemLocation, itemConfigData.mItemLocation)) {
            return false;
        }
        if (!Objects.equals(mLayer, itemConfigData.mLayer)) {
            return false;
        }
        if (!Objects.equals(mUserHandle, itemConfigData.mUserHandle)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        int result = Objects.hashCode(mItemLocation);
        result = 31 * result + Objects.hashCode(mUserHandle);
        result = 31 * result + Objects.hashCode(mLayer);
        result = 31 * result + Objects.hashCode(mIntent);
        return result;
    }

    @Override
    public String toString() {
        return "ItemConfigData{" +
                "mItemLocation=" + mItemLocation +
                ", mUserHandle=" + mUserHandle +
                ", mLayer='" + mLayer + '\'' +
                ", mIntent=" + mIntent +
                '}';
    }

    private boolean isIntentValid() {
        // Only an intent with an explicit component is valid. An intent that carries just an
        // action fails.
        return mIntent != null && mIntent.getComponent() != null;
    }
}
