package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.LayerParser;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the JSON layer parsers. Each group array becomes a list of items, and bounds are
 * checked by the subclass's verifyBounds against the config being built.
 */
public abstract class JsonLayerParser extends LayerParser {

    /**
     * Creates the items of the given group.
     * @see IconJsonParser
     * @see WidgetConfigJsonParser
     * @see AdvWidgetConfigJsonParser
     * @see FolderConfigJsonParser
     */
    protected final List<Item> createGroupItems(Context context, Layers layerType,
            LayerGroups groupType, Config config, JSONArray groups, boolean addToAppBadgeHandler)
                    throws ConfigException {
        // Also called recursively for the icons inside each folder, with addToAppBadgeHandler set
        // to false.
        return createItems(context, layerType, groupType, config, groups, addToAppBadgeHandler);
    }

    /**
     * Constructs items according to the <items> element and returns them in a List.
     *
     * @param context
     * @param layerType Layer where <items> element belongs to.
     * @param groupType Group where <items> element belongs to.
     * @param config Target config, that consists item list.
     * @param groups Configurations for specific item group.
     * @param addToAppBadgeHandler Passed on to the icon parser; when set, the bounds
     * of parsed icons are verified as well.
     *

     * @return List of item, such as icon, widget, etc.
     * @throws ConfigException
     */
    private List<Item> createItems(Context context, Layers layerType, LayerGroups groupType,
            Config config, JSONArray groups, boolean addToAppBadgeHandler) throws ConfigException {
        List<Item> itemList = new ArrayList<Item>();

        // A missing group gives an empty list, never null, so callers can addAll the result
        // without a check.
        if (groups == null) {
            return itemList;
        }

        try {
            switch(groupType) {
                case ICONS:
                    IconJsonParser iconParser = new IconJsonParser(context);
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject jo = groups.getJSONObject(i);
                        Item icon = iconParser.parseIcon(jo, layerType.mLayer, addToAppBadgeHandler);
                        // Folder contents are parsed with this flag false, so their locations are
                        // never checked against the layer config. Only top-level icons are
                        // bounds-checked.
                        if (addToAppBadgeHandler) {
                            verifyBounds(icon.mLocation, config);
                            itemList.add(icon);
                        } else {
                            itemList.add(icon);
                        }
                    }
                    break;
                case WIDGETS:
                    WidgetConfigJsonParser wp = new WidgetConfigJsonParser(context);
                    for (int i = 0 ; i < groups.length(); i++) {
                        JSONObject jo = groups.getJSONObject(i);
                        WidgetItem widgetItem = wp.parseWidget(jo, layerType);
                        // Bounds are checked before the duplicate test, so an out-of-range widget
                        // fails even if its id is a duplicate.
                        verifyBounds(widgetItem.mLocation, config);
                        // A widget whose id is already in itemList is dropped silently rather than
                        // rejected. Only widgets from this same group are compared.
                        if (HomeAppWidgetManager.isUniqueWidgetId(itemList, widgetItem)) {
                            itemList.add(widgetItem);
                        }
                    }
                    break;
                case ADVANCED_WIDGETS:
                    AdvWidgetConfigJsonParser awp = new AdvWidgetConfigJsonParser(context);
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject jo = groups.getJSONObject(i);
                        Item advItem = awp.parseWidget(jo, layerType);
                        verifyBounds(advItem.mLocation, config);
                        itemList.add(advItem);
                    }
                    break;
                case FOLDERS:
                    FolderConfigJsonParser fp = new FolderConfigJsonParser(context);
                    for (int i = 0 ; i < groups.length() ; i++) {
                        JSONObject jo = groups.getJSONObject(i);
                        // getJSONArray throws when a folder has no "icons" array, so every folder
                        // needs one. An empty array is accepted and gives an empty folder.
                        JSONArray icons = jo.getJSONArray(LayerGroups.ICONS.mGroup);
                        // The icons are parsed first because parseFolder builds the folder from
                        // them.
                        List<Item> internalItems = createGroupItems(context, layerType,
                                LayerGroups.ICONS, config, icons, false);
                        Item folderItem = fp.parseFolder(jo, layerType.mLayer, internalItems,
                                config);
                        verifyBounds(folderItem.mLocation, config);
                        itemList.add(folderItem);
                    }
                    break;
            }
        } catch (JSONException e) {
            // A JSONException at any entry, such as an element that is not an object, ends the
            // whole group. The group array and type are passed to the handler for logging.
            ConfigExceptionHandler.logAndThrowException(e,
                    "JsonLayerParser", groups, groupType);
        }

        return itemList;
    }

}
