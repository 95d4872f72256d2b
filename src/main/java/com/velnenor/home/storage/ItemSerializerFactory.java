package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;

import com.velnenor.home.data.Item;

import java.util.Map;

/**
 * Creates instances of {@link Serializer} specific for different
 * {@link Item}s, from a String or the object specified to create a new instance of {@link Item}.
 */
public final class ItemSerializerFactory {

    /**
     * Keyed by simple class name. Registering the same name twice replaces the earlier serializer.
     */
    final Map<String, Serializer> mSerializers = new ArrayMap<String, Serializer>();

    /**
     * Registers an item type to be used in the database.
     *
     * @param name the simple name of the item type to be used
     * @param serializer Serializer to be used with the item type
     */
    public void registerSerializer(String name, Serializer serializer) {
        mSerializers.put(name, serializer);
    }

    public ContentValues createContentValueFromItem(Item item) {
        // Lookup uses the runtime class's simple name, so a subclass needs its own registration.
        // An unregistered type yields null rather than an exception.
        String itemName = item.getClass().getSimpleName();
        Serializer serializer = mSerializers.get(itemName);
        ContentValues values = null;
        if (serializer != null)  {
            values = serializer.createContentValues(item);
        }
        return values;
    }

    /**
     * Used for creation of items
     */
    public interface Serializer {
        /**
         * Creates a ContentValues from an Item that can be sent to the database
         * @param item the Item that should be converted
         * @return ContentValues created from the Item
         */
        ContentValues createContentValues(Item item);

        /**
         * Creates a new instance of {@link Item} based on the input cursor.
         *
         * @param cursor Cursor to create the Item from
         * @return An instance of {@link Item} with the data from the specified
         *         cursor or null if the given cursor does not provide enough
         *         information
         */
        Item createItem(Cursor cursor);
    }
}
