/*
 * Converts folder items to database rows and back. The folder's name goes in name and its custom
 * id goes in arbitrary_data, and both are passed to the FolderItem constructor on read. The spans
 * are written from the location, but on read the location is rebuilt with a 1x1 span. No package,
 * user or item_id columns are involved.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Converts folder items to and from database rows.
 */
public final class FolderSerializer implements ItemSerializerFactory.Serializer {

    @Override
    public ContentValues createContentValues(Item item) {
        FolderItem folder = (FolderItem) item;
        ContentValues values = new ContentValues();
        // New folders leave _id out so the AUTOINCREMENT key is assigned on insert; stored folders
        // keep their id.
        if (folder.isStored()) {
            values.put("_id", folder.mStorageId);
        }
        values.put("name", folder.mName);
        values.put("page_index", folder.mLocation.page);
        values.put("page_position", folder.mLocation.position);
        values.put("cellx", folder.mLocation.grid.col);
        values.put("celly", folder.mLocation.grid.row);
        values.put("spanx", folder.mLocation.grid.colSpan);
        values.put("spany", folder.mLocation.grid.rowSpan);
        values.put("page_view", folder.getPageViewName());
        values.put("item_type", folder.getClass().getSimpleName());
        // arbitrary_data is a free-text column in the schema; here it carries the folder's custom
        // id, which is read back as a string.
        values.put("arbitrary_data", folder.mCustomId);
        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        String pageViewName = cursor.getString(cursor.getColumnIndex("page_view"));
        String customId = cursor.getString(cursor.getColumnIndex("arbitrary_data"));

        FolderItem folder = new FolderItem(name, customId);
        // Page, position and cell come from the row; the span is fixed at 1x1 whatever spanx and
        // spany hold.
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, 1, 1);
        folder.mStorageId = id;
        folder.setLocation(location);
        folder.setPageViewName(pageViewName);

        return folder;
    }
}
