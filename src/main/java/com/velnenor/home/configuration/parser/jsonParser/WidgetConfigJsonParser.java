/*
 * Turns one widget JSON object into a WidgetItem. parseWidget reads the location and the flattened
 * "component" name, then packs them with the optional id and profile into a WidgetConfigData. It
 * hands that object to the inherited buildItem. The three overrides validate the parsed data,
 * create the WidgetItem from its component, id and user handle, and check that the result has a
 * valid location and both package and class names.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.WidgetConfigData;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetConfigJsonParser extends ItemConfigParser {

    /**
     * Constructor
     * @param context Valid {@link Context} object
     */
    protected WidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected final void validateParsedData(ItemConfigData itemConfigData) throws ConfigException {
        if (!itemConfigData.isItemConfigDataValid()) {
            final String errorString = "Parsed data for Vanilla widget is not valid ";
            ConfigExceptionHandler.logAndThrowException(errorString,
                    WidgetConfigJsonParser.class.getSimpleName(), itemConfigData);
        }
    }

    @Override
    protected final boolean isItemInfoValid(Item item) {
        WidgetItem widgetItem = (WidgetItem) item;
        return isLocationValid(item) && widgetItem.mClassName != null
                && widgetItem.mPackageName != null;
    }

    @Override
    protected final Item createItem(ItemConfigData itemData) throws ConfigException {
        WidgetConfigData widgetConfigData = (WidgetConfigData) itemData;
        // The component comes from the Intent that parseWidget built from the "component" string.
        ComponentName componentName = widgetConfigData.mIntent.getComponent();
        UserHandle userHandle = widgetConfigData.mUserHandle;
        int widgetId = widgetConfigData.mId;
        return new WidgetItem(widgetId, componentName.getPackageName(),
                componentName.getClassName(), userHandle);
    }

    /**
     * Parses a widget from JSONObject and constructs according to
     * Item/ItemLocation. Throws exception if location information is missing/wrong.
     * @param jo JSONObject that represents a widget, which is about to be parsed.
     * @param layerType Layer where <widget> element belongs to.
     *
     * @return Widget item
     * @throws ConfigException
     */
    public final WidgetItem parseWidget(JSONObject jo, Layers layerType) throws ConfigException {
        Intent intent = null;
        // loc is declared outside the try so that the error report below can include whatever
        // location was parsed before a failure.
        ItemLocation loc = null;
        try {
            String parentName = layerType.mLayer;
            loc = new WidgetItemLocationJsonParser().parseItemLocation(jo, parentName);
            // The value uses the flattened form that ComponentName.unflattenFromString reads: a
            // package name, a slash, then a class name.
            ComponentName componentName =  ComponentName.unflattenFromString
                    (jo.getString("component"));
            intent = new Intent();
            intent.setComponent(componentName);
        } catch(JSONException e) {
            String cn = WidgetConfigJsonParser.class.getSimpleName();
            ConfigExceptionHandler.logAndThrowException(e, cn, loc);
        }
        // An absent or non-numeric "item_id" gives id 0, and a missing profile is left to
        // parseProfile.
        int widgetId = jo.optInt("item_id", 0);
        UserHandle userHandle = parseProfile(jo);
        Item widget = buildItem(new WidgetConfigData(loc, layerType.mLayer, userHandle, intent,
                widgetId));
        // buildItem returns a plain Item. A result that is not a WidgetItem, including null, is
        // reported instead of being cast.
        if (!(widget instanceof WidgetItem)) {
            String cn = WidgetConfigJsonParser.class.getSimpleName();
            ConfigExceptionHandler.logAndThrowException("Parsing of widget failed",
                    cn, jo, widget);
            return null;
        }
        return (WidgetItem) widget;
    }

}
