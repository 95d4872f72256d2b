package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.sonyericsson.home.R;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.LimitedSlotList;

/**
 * The controller for the stage with fixed size.
 */
public final class StageFixedCustomization extends StageCustomization {

    /**
     * Creates a new stage customization.
     *
     * @param context The context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     * @param storage The storage.
     */
    public StageFixedCustomization(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage) {
        // The stage size comes from the max_stage_items resource.
        super(context, packageHandler, folderManager, storage, context.getResources().getInteger(
                R.integer.max_stage_items));
    }

    @Override
    public XmlResourceParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_stage);
    }

    @Override
    public XmlResourceParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_stage);
    }

    @Override
    public boolean onAddItem(com.velnenor.home.data.Item item) {
        // An item with an explicit position goes straight to that slot, and the result of set is
        // returned.
        int position = item.mLocation.position;
        if (position != -1) {
            return mSlotList.set(position, item);
        }

        int positionIndex = -1;
        LimitedSlotList<com.velnenor.home.data.Item> slotList = mSlotList;
        /*
         * An item without a defined position is added in the first slot
         * that currently has no item.
         */
        for (int i = 0; i < slotList.mMaxSize; i++) {
            if (slotList.get(i) == null) {
                positionIndex = i;
                break;
            }
        }
        // Every slot is taken, so the item is not added.
        if (positionIndex == -1) {
            return false;
        }
        return mSlotList.set(positionIndex, item);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    public String getPageViewName() {
        // This name keys the stored items, the page view name of the app tray item and the stage
        // customization tag.
        return "stage";
    }
}
