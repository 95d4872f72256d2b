/*
 * Converts tip items to database rows and back. createContentValues writes the grid location with
 * its span, the page view, the class simple name and the tip id as text. createItem rebuilds a
 * TipItem from the same columns, looking each one up with getColumnIndex and catching no
 * exceptions.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.TipItem;

/**
 * Database serializer for {@link TipItem}s.
 */
public final class TipSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item rawItem) {
        TipItem item = (TipItem) rawItem;
        ContentValues values = new ContentValues();
        // _id is included only for stored items, so an update keeps the same row.
        if (item.isStored()) {
            values.put("_id", item.mStorageId);
        }
        values.put("page_index", item.mLocation.page);
        values.put("page_position", item.mLocation.position);
        values.put("cellx", item.mLocation.grid.col);
        values.put("celly", item.mLocation.grid.row);
        values.put("spanx", item.mLocation.grid.colSpan);
        values.put("spany", item.mLocation.grid.rowSpan);

        values.put("page_view", item.getPageViewName());
        values.put("item_type", item.getClass().getSimpleName());
        // The tip id is stored as a string, which createItem parses back with Integer.parseInt.
        values.put("item_id", String.valueOf(item.mTipId));

        return values;
    }

    @Override
    public Item createItem(Cursor c) {
        long taskId = c.getLong(c.getColumnIndex("_id"));
        int page = c.getInt(c.getColumnIndex("page_index"));
        int pos = c.getInt(c.getColumnIndex("page_position"));
        int cellX = c.getInt(c.getColumnIndex("cellx"));
        int cellY = c.getInt(c.getColumnIndex("celly"));
        int cellSpanX = c.getInt(c.getColumnIndex("spanx"));
        int cellSpanY = c.getInt(c.getColumnIndex("spany"));
        String pageName = c.getString(c.getColumnIndex("page_view"));
        // item_id holds text, so a tip id written as String.valueOf(12) is read back as "12" and
        // parsed to 12.
        int tipId = Integer.parseInt(c.getString(c.getColumnIndex("item_id")));

        TipItem item = new TipItem(tipId);
        // The stored span is restored as written, unlike the shortcut and internal-function
        // serializers, which fix it at one cell.
        ItemLocation location = new ItemLocation(page, pos, cellX, cellY, cellSpanX, cellSpanY);

        item.mStorageId = taskId;
        item.setLocation(location);
        item.setPageViewName(pageName);

        return item;
    }
}
