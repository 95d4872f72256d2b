/*
 * Parses a folder JSON object, together with its already parsed children, into a FolderItem.
 * parseFolder picks the location parser that fits the config type, reads the required name and the
 * optional category, and passes a FolderConfigData to the inherited buildItem. createItem resolves
 * the display name, from the category when one is set, and lays the children out in a single row
 * inside the folder. The two resource arrays loaded in the constructor are the lookup tables for
 * that category-to-name step.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sonyericsson.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.FolderConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.customization.CustomizationUtils;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderConfigJsonParser extends ItemConfigParser {
    private final String[] mCategories;
    private final String[] mFolderLocalizedNames;

    protected FolderConfigJsonParser(Context context) {
        super(context);
        Resources resources = context.getResources();
        // Both arrays are passed together to CustomizationUtils.getFolderName, which resolves a
        // category into a localized name.
        mCategories = resources.getStringArray(R.array.home_folder_customization_categories);
        mFolderLocalizedNames = resources.getStringArray(R.array.home_folder_name_default_txt);
    }

    @Override
    protected final void validateParsedData(ItemConfigData itemConfigData)
            throws ConfigException {
        if (!((FolderConfigData) itemConfigData).isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Parsed data for Folder is not valid ",
                    "FolderConfigJsonParser", itemConfigData);
        }
    }

    @Override
    protected final boolean isItemInfoValid(Item item) {
        FolderItem folderItem = (FolderItem)item;
        // A folder needs a valid location and a non-null name; its children are not checked here.
        return isLocationValid(item) && folderItem.mName != null;
    }

    @Override
    protected final Item createItem(ItemConfigData itemConfigData)
            throws ConfigException {
        FolderConfigData folderConfigData = (FolderConfigData)itemConfigData;
        String folderName = folderConfigData.mName;
        // When a category is set, the resolved name replaces any "name" value read from the JSON.
        if (folderConfigData.mIsCategorySet) {
            String category = folderConfigData.mCategory;
            folderName = CustomizationUtils.getFolderName(
                    mCategories, mFolderLocalizedNames, category);
        }
        FolderItem folderItem = new FolderItem(folderName, null);
        int col = 0;
        // Each child gets a new location built from 0 and a counter that rises by one per child in
        // list order, so three children get 0, 1 and 2.
        for (Item childItem : folderConfigData.mFolderItems) {
            childItem.setLocation(new ItemLocation(0, col++));
            childItem.setPageViewName("folder");
        }
        folderItem.addTemporaryItems(folderConfigData.mFolderItems);
        return folderItem;
    }

    public final FolderItem parseFolder(JSONObject folderObject, String layer,
            List<Item> folderContentList, Config config)
            throws ConfigException {
        ItemLocation itemLocation = null;
        String name = null;
        try {
            ItemLocationJsonParser itemLocationJsonParser;
            if (config instanceof DesktopConfig) {
                itemLocationJsonParser = new DesktopItemLocationJsonParser();
            } else if (config instanceof StageConfig){
                itemLocationJsonParser = new StageItemLocationJsonParser();
            } else {
                // This ConfigException is not a JSONException, so it leaves the method directly
                // instead of passing through the handler below.
                throw new ConfigException("Config " + config.toString() + "is not supported");
            }
            itemLocation = itemLocationJsonParser.parseItemLocation(folderObject, layer);
            // getString makes "name" mandatory, and a missing name is reported through the
            // handler.
            name = folderObject.getString("name");
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "FolderConfigJsonParser", itemLocation);
        }
        // The category is optional. An absent key gives an empty string, which leaves
        // isCategorySet false, so the folder keeps its parsed name.
        String category = folderObject.optString("category", "");
        boolean isCategorySet = !TextUtils.isEmpty(category);
        FolderConfigData folderConfigData = new FolderConfigData(itemLocation, layer, name,
                category, isCategorySet, folderContentList);
        FolderItem builtFolderItem = null;
        Item item = buildItem(folderConfigData);
        // A null or differently typed result from buildItem is reported as a failure.
        if (item instanceof FolderItem) {
            builtFolderItem = (FolderItem)item;
        } else {
            ConfigExceptionHandler.logAndThrowException("Parsing of folder failed",
                    "FolderConfigJsonParser", folderObject, item);
        }
        return builtFolderItem;
    }
}
