/*
 * Turns one advanced-widget JSON object into an AdvWidgetItem. parseWidget reads the grid location
 * through a WidgetItemLocationJsonParser, the flattened component name and an optional
 * "item_uuid". It packs them into AdvWidgetConfigData and hands that to the inherited buildItem.
 * The three overridden hooks supply the checks and the construction for this item kind: the data
 * check, the item check and createItem, which reads the component back out of the stored Intent.
 * Any failure goes through ConfigExceptionHandler.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.AdvWidgetConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvWidgetConfigJsonParser extends ItemConfigParser {

    protected AdvWidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected final void validateParsedData(ItemConfigData itemConfigData)
            throws ConfigException {
        if (!itemConfigData.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Parsed data for Advanced  is not valid ",
                    "AdvWidgetConfigJsonPars", itemConfigData);
        }
    }

    @Override
    protected final boolean isItemInfoValid(Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem)item;
        // A widget counts as valid only when its location passes the inherited check and both the
        // package and the class name are set.
        boolean isConfigValid = isLocationValid(item) && advWidgetItem.mClassName != null
                && advWidgetItem.mPackageName != null;
        return isConfigValid;
    }

    @Override
    protected final Item createItem(ItemConfigData itemConfigData)
            throws ConfigException {
        final AdvWidgetConfigData advWidgetConfigData = (AdvWidgetConfigData)itemConfigData;
        // The Intent here is the one parseWidget built, so its component carries the package and
        // class of the widget.
        ComponentName componentName = advWidgetConfigData.mIntent.getComponent();
        final AdvWidgetItem advWidgetItem = new AdvWidgetItem(componentName.getPackageName(),
                componentName.getClassName(), advWidgetConfigData.mUuid);
        return advWidgetItem;
    }

    public final AdvWidgetItem parseWidget(JSONObject obj, Layers layer)
            throws ConfigException {
        String componentString;
        UUID uuid;
        ItemLocation itemLocation = null;
        Intent intent = null;
        try {
            final ItemLocationJsonParser itemLocationJsonParser
                          = new WidgetItemLocationJsonParser();
            // The location is parsed first so that, if a later JSON read fails, the error report
            // can include whatever location was already read.
            itemLocation = itemLocationJsonParser.parseItemLocation(obj, layer.mLayer);
            componentString = obj.getString("component");
            // optString gives "" for a missing key, so an absent or empty "item_uuid" leaves uuid
            // null. A malformed value makes UUID.fromString throw IllegalArgumentException, which
            // is reported as a configuration error.
            String uuidString = obj.optString("item_uuid");
            if (TextUtils.isEmpty(uuidString)) {
                uuid = null;
            } else {
                try {
                    uuid = UUID.fromString(uuidString);
                } catch (IllegalArgumentException e) {
                    uuid = null;
                    // The uuid assignment above keeps the variable definitely assigned for the
                    // compiler in case the handler returns instead of throwing.
                    ConfigExceptionHandler.logAndThrowException("Invalid item_uuid in Advanced widget",
                            "AdvWidgetConfigJsonPars", obj, (Item) null);
                }
            }
            // The string must be in the flattened "package/class" form; a leading dot in the class
            // part is expanded with the package, so "pkg/.Cls" gives class "pkg.Cls".
            ComponentName componentName = ComponentName.unflattenFromString(componentString);
            intent = new Intent();
            intent.setComponent(componentName);
        } catch (JSONException e) {
            // As above, this assignment only satisfies definite assignment, because uuid is read
            // after the try block.
            uuid = null;
            ConfigExceptionHandler.logAndThrowException(e, "AdvWidgetConfigJsonPars",
                    itemLocation);
        }
        AdvWidgetConfigData advWidgetConfigData =
                new AdvWidgetConfigData(itemLocation, layer.mLayer, intent, uuid);
        AdvWidgetItem advWidgetItem = null;
        Item item = buildItem(advWidgetConfigData);
        // A null result also fails this instanceof test, so both a missing item and an item of
        // another type are reported as a parse failure.
        if (item instanceof AdvWidgetItem) {
            advWidgetItem = (AdvWidgetItem)item;
        } else {
            ConfigExceptionHandler.logAndThrowException("Parsing of Advanced widget failed",
                    "AdvWidgetConfigJsonPars", obj, item);
        }
        return advWidgetItem;
    }
}
