/*
 * Converts advanced widget items to database rows and back, storing the widget's UUID as text in
 * item_id so it can be parsed on read. Unlike the single-cell items, the grid spans are written
 * from the location and read back into it, so a widget keeps its size across a save and a load. No
 * page_position is written, and the location is rebuilt with the five-argument ItemLocation
 * constructor.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

public final class AdvWidgetSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(final Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        ContentValues values = new ContentValues();
        if (advWidgetItem.isStored()) {
            values.put("_id", advWidgetItem.mStorageId);
        }
        values.put("name", advWidgetItem.mClassName);
        values.put("package_name", advWidgetItem.mPackageName);
        values.put("page_index", advWidgetItem.mLocation.page);
        values.put("cellx", advWidgetItem.mLocation.grid.col);
        values.put("celly", advWidgetItem.mLocation.grid.row);
        values.put("spanx", advWidgetItem.mLocation.grid.colSpan);
        values.put("spany", advWidgetItem.mLocation.grid.rowSpan);
        values.put("page_view", advWidgetItem.getPageViewName());
        values.put("item_type", advWidgetItem.getClass().getSimpleName());
        // The UUID is stored in its canonical text form, which UUID.fromString parses back in
        // createItem.
        values.put("item_id", advWidgetItem.mAdvWidgetId.toString());

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        String className = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        int spanX = cursor.getInt(cursor.getColumnIndex("spanx"));
        int spanY = cursor.getInt(cursor.getColumnIndex("spany"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        String pageViewName = cursor.getString(cursor.getColumnIndex("page_view"));
        String advWidgetIdString = cursor.getString(cursor.getColumnIndex("item_id"));
        // UUID.fromString throws on a null or malformed item_id, so a row without a valid id fails
        // to load instead of producing an item.
        UUID advWidgetId = UUID.fromString(advWidgetIdString);

        AdvWidgetItem advWidgetItem = new AdvWidgetItem(packageName, className, advWidgetId);
        // The spans come from the row. For example, a row with spanx 2 and spany 1 restores a 2x1
        // widget at cellx, celly.
        ItemLocation location = new ItemLocation(page, cellX, cellY, spanX, spanY);
        advWidgetItem.mStorageId = id;
        advWidgetItem.setLocation(location);
        advWidgetItem.setPageViewName(pageViewName);

        return advWidgetItem;
    }
}
