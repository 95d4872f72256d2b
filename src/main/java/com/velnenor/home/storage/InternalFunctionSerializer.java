/*
 * Converts internal-function home items to and from database rows. ItemSerializerFactory looks
 * this serializer up by the item's simple class name, which createContentValues also writes to
 * item_type. createContentValues writes the item's page, position, grid cell and page view name,
 * and puts mType in arbitrary_data. createItem reads those same columns back and rebuilds the item
 * with the Context kept from construction. In both directions the item takes exactly one cell.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Database serializer for {@link InternalFunctionItem}s.
 */
public final class InternalFunctionSerializer implements ItemSerializerFactory.Serializer {
    /**
     * Passed to every InternalFunctionItem that createItem rebuilds.
     */
    private final Context mContext;

    /**
     * @param context A {@link Context} instance.
     */
    public InternalFunctionSerializer(Context context) {
        mContext = context;
    }

    @Override
    public ContentValues createContentValues(Item rawItem) {
        InternalFunctionItem item = (InternalFunctionItem) rawItem;
        ContentValues values = new ContentValues();

        // If item is already stored but updating, add reference to storage id
        if (item.isStored()) {
            // Only a stored item carries _id, so an update names its existing row while a new
            // item's values leave the id out.
            values.put("_id", item.mStorageId);
        }

        values.put("page_index", item.mLocation.page);
        values.put("page_position", item.mLocation.position);
        values.put("cellx", item.mLocation.grid.col);
        values.put("celly", item.mLocation.grid.row);
        // The span is written as one cell whatever the item's grid span holds, and createItem
        // never reads spanx or spany back.
        values.put("spanx", 1);
        values.put("spany", 1);

        values.put("page_view", item.getPageViewName());
        values.put("item_type", item.getClass().getSimpleName());
        values.put("arbitrary_data", item.mType);

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Get columns
        InternalFunctionItem targetItem = null;

        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            int page = cursor.getInt(cursor.getColumnIndexOrThrow("page_index"));
            int pos = cursor.getInt(cursor.getColumnIndexOrThrow("page_position"));
            int cellx = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int celly = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageName = cursor.getString(cursor.getColumnIndexOrThrow("page_view"));

            // The spans are fixed at 1 here as well, matching what createContentValues writes.
            ItemLocation loc = new ItemLocation(page, pos, cellx, celly, 1, 1);
            String type = cursor.getString(cursor.getColumnIndexOrThrow("arbitrary_data"));
            targetItem = new InternalFunctionItem(type, mContext);
            targetItem.mStorageId = id;
            targetItem.setLocation(loc);
            targetItem.setPageViewName(pageName);

        } catch (NumberFormatException e) {
            Log.e("InternalFuncSerializer", "Couldn't recreate item from cursor (bad id)");

        } catch (IllegalArgumentException e) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. All
            // reads happen before the item is built, so the failure is logged and targetItem stays
            // null.
            Log.e("InternalFuncSerializer", "Couldn't recreate item from cursor (corrupt data)");
        }

        // Null here means the row lacked a required column, which the Serializer contract allows.
        return targetItem;
    }
}
