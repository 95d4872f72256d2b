/*
 * Converts promise items to database rows and back. StorageManager registers one instance under
 * both the PromiseItem and PromiseWidgetItem names. createContentValues writes package and class
 * name, page, position, grid cell and span, page view, the concrete class's simple name in
 * item_type, and the session id as text in item_id. createItem reads those columns, chooses the
 * subclass from item_type, and restores storage id, location and page view. A missing required
 * column or an unparsable item_id is logged and yields null.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;

/**
 * Database serializer for {@link PromiseItem}s.
 */
public final class PromiseSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item rawItem) {
        PromiseBase item = (PromiseBase) rawItem;
        ContentValues values = new ContentValues();

        // If item is already stored but updating, add reference to storage id
        if (item.isStored()) {
            // Only stored items get _id, so an update targets their existing row.
            values.put("_id", item.mStorageId);
        }
        values.put("name", item.mClassName);
        values.put("package_name", item.mPackageName);
        values.put("page_index", item.mLocation.page);
        values.put("page_position", item.mLocation.position);
        values.put("cellx", item.mLocation.grid.col);
        values.put("celly", item.mLocation.grid.row);
        values.put("spanx", item.mLocation.grid.colSpan);
        values.put("spany", item.mLocation.grid.rowSpan);

        values.put("page_view", item.getPageViewName());
        values.put("item_type", item.getClass().getSimpleName());
        // The session id is written as a string, and createItem parses it back with
        // Integer.parseInt.
        values.put("item_id", String.valueOf(item.mSessionId));

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Get columns
        PromiseBase targetItem = null;
        try {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String className = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"));
            String pckageName = cursor.getString(
                    cursor.getColumnIndexOrThrow("package_name"));
            int page = cursor.getInt(cursor.getColumnIndexOrThrow("page_index"));
            int pos = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "page_position"));
            int cellX = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int cellY = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            // Check for older db files:
            int colIdx = cursor.getColumnIndex("spanx");
            // getColumnIndex returns -1 for an absent column, so rows without spanx or spany read
            // as a one-cell span instead of failing; for example, a missing spany column gives
            // spanY = 1.
            int spanX = colIdx != -1 ? cursor.getInt(colIdx) : 1;
            colIdx = cursor.getColumnIndex("spany");
            int spanY = colIdx != -1 ? cursor.getInt(colIdx) : 1;
            String pageName = cursor.getString(
                    cursor.getColumnIndexOrThrow("page_view"));
            // A non-numeric item_id throws NumberFormatException, a subclass of
            // IllegalArgumentException, so the single catch below handles it too.
            int itemId = Integer.parseInt(cursor.getString(
                    cursor.getColumnIndexOrThrow("item_id")));
            String itemName = cursor.getString(
                    cursor.getColumnIndexOrThrow("item_type"));

            ItemLocation loc = new ItemLocation(page, pos, cellX, cellY, spanX, spanY);
            // Any item_type other than exactly "PromiseItem", including null, produces a
            // PromiseWidgetItem.
            if ("PromiseItem".equals(itemName)) {
                targetItem = new PromiseItem(pckageName, className, itemId);
            } else {
                targetItem = new PromiseWidgetItem(pckageName, className, itemId);
            }
            targetItem.mStorageId = id;
            targetItem.setLocation(loc);
            targetItem.setPageViewName(pageName);

        } catch (IllegalArgumentException e) {
            // Reached for a missing required column or a bad item_id; every read precedes
            // construction, so targetItem is still null.
            Log.e("PromiseSerializer", "Couldn't recreate item from cursor (corrupt data)", e);
        }

        return targetItem;
    }
}
