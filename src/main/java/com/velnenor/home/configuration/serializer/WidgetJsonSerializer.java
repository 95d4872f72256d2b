package com.velnenor.home.configuration.serializer;

import android.content.ComponentName;
import android.content.Context;

import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Base class for widget serializers
 */
public abstract class WidgetJsonSerializer extends ItemSerializer {

    /**
     * @param context                the context.
     * @param itemLocationSerializer ItemLocationSerializable
     */
    protected WidgetJsonSerializer(Context context,
            ItemLocationSerializable itemLocationSerializer) {
        super(context, itemLocationSerializer);
    }

    /**
     * Adds the component to the json object
     *
     * @param item item container which holds the component of the widget
     * @throws JSONException on parsing errors.
     */
    protected final void addComponent(Item item) throws JSONException {
        // The component is written in flattened "package/class" form. ComponentName throws
        // NullPointerException if either the package or the class name is null.
        ComponentName componentName = new ComponentName(item.getPackageName(), item.getClassName());
        mJsonObject.put("component", componentName.flattenToString());
    }

}
