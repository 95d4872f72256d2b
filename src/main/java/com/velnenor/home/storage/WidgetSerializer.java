/*
 * Converts widget items to and from rows of column values, one row per widget. createContentValues
 * writes the user as a serial number, the grid location and spans, the page view name, the class
 * name and the widget id. createItem reads the same columns back into a new WidgetItem. Both
 * methods must agree on the column names and on -1 as the marker for no user.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.BaseColumns;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

/**
 * A factory class for creating {@link WidgetItem}s from a {@link Cursor}.
 */
public final class WidgetSerializer implements ItemSerializerFactory.Serializer {

    private final UserManager mUserManager;

    /**
     * Constructor that simply creates a new factory.
     * @param context The context used for managing users.
     */
    public WidgetSerializer(final Context context) {
        // Maps users to the serial numbers stored in rows, and back again.
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(final Item item) {
        WidgetItem widgetItem = (WidgetItem) item;
        ContentValues v = new ContentValues();
        // Only an item that is already stored gets an _ID, so a new item's values carry no id
        // column.
        if (widgetItem.isStored()) {
            v.put(BaseColumns._ID, widgetItem.mStorageId);
        }
        UserHandle user = widgetItem.mUser;
        // A null user is written as -1, which createItem turns back into a null user.
        long serialNumber = user != null ? mUserManager.getSerialNumberForUser(user) : -1;
        v.put("user_serial_number", serialNumber);
        v.put("name", widgetItem.mClassName);
        v.put("package_name", widgetItem.mPackageName);
        v.put("page_index", widgetItem.mLocation.page);
        v.put("cellx", widgetItem.mLocation.grid.col);
        v.put("celly", widgetItem.mLocation.grid.row);
        v.put("spanx", widgetItem.mLocation.grid.colSpan);
        v.put("spany", widgetItem.mLocation.grid.rowSpan);
        v.put("page_view", widgetItem.getPageViewName());
        // Holds the simple name of the item's runtime class, and createItem does not read this
        // column.
        v.put("item_type", widgetItem.getClass().getSimpleName());
        // The widget id is stored as text, for example id 42 becomes "42", and createItem parses
        // it back.
        v.put("item_id", String.valueOf(widgetItem.mAppWidgetId));
        return v;
    }

    @Override
    public Item createItem(final Cursor cursor) {
        UserHandle user = null;
        long userSerial = cursor.getLong(cursor.getColumnIndex("user_serial_number"));
        // Any value other than -1 is looked up as a user serial number.
        if (userSerial != -1) {
            user = mUserManager.getUserForSerialNumber(userSerial);
        }
        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        String className = cursor.getString(cursor.getColumnIndex("name"));
        long storageId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        int spanX = cursor.getInt(cursor.getColumnIndex("spanx"));
        int spanY = cursor.getInt(cursor.getColumnIndex("spany"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        String pageViewName = cursor.getString(cursor.getColumnIndex("page_view"));
        // Throws NumberFormatException if the column does not hold integer text.
        int appWidgetId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("item_id")));

        // cellx and celly hold the grid column and row, and spanx and spany their spans, as
        // createContentValues writes them.
        ItemLocation location = new ItemLocation(page, cellX, cellY, spanX, spanY);
        WidgetItem newItem = new WidgetItem(appWidgetId, packageName, className, user);
        // The constructor takes no row id, so the id read from the row is set here.
        newItem.mStorageId = storageId;
        newItem.setLocation(location);
        newItem.setPageViewName(pageViewName);
        return newItem;
    }

}
