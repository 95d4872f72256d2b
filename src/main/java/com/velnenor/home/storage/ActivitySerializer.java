/*
 * Maps an ActivityItem to a ContentValues row and back from a Cursor row, using the same column
 * names in both directions. The user is stored as a serial number from the system UserManager,
 * with -1 meaning no user, so createContentValues and createItem have to keep that sentinel in
 * step. Activities take a single cell: the spans are written as 1, and the location is rebuilt
 * with a 1x1 span on read.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * Converts activity items to and from database rows.
 */
public final class ActivitySerializer implements ItemSerializerFactory.Serializer {

    /**
     * Resolved once in the constructor and used by both directions to translate between a
     * UserHandle and its persistent serial number.
     */
    private final UserManager mUserManager;

    public ActivitySerializer(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item item) {
        ActivityItem activity = (ActivityItem) item;
        ContentValues values = new ContentValues();
        // Items not yet stored leave _id out, so the table's AUTOINCREMENT key is assigned on
        // insert; stored items carry their existing id.
        if (activity.isStored()) {
            values.put("_id", activity.mStorageId);
        }
        values.put("name", activity.mClassName);
        values.put("package_name", activity.mPackageName);
        // -1 stands for no user, and it is the value createItem checks to leave the user null.
        long userSerialNumber = -1;
        if (activity.mUser != null) {
            userSerialNumber = mUserManager.getSerialNumberForUser(activity.mUser);
        }
        values.put("user_serial_number", userSerialNumber);
        values.put("page_index", activity.mLocation.page);
        values.put("page_position", activity.mLocation.position);
        values.put("cellx", activity.mLocation.grid.col);
        values.put("celly", activity.mLocation.grid.row);
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", activity.getPageViewName());
        // The runtime simple class name records which item kind wrote the row.
        values.put("item_type", activity.getClass().getSimpleName());

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        String packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        String className = cursor.getString(cursor.getColumnIndex("name"));
        long userSerialNumber = cursor.getLong(cursor.getColumnIndex("user_serial_number"));
        UserHandle user = null;
        // Only a real serial is looked up; a stored -1 yields a null user, mirroring the write
        // side.
        if (userSerialNumber != -1) {
            user = mUserManager.getUserForSerialNumber(userSerialNumber);
        }
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        int page = cursor.getInt(cursor.getColumnIndex("page_index"));
        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
        int cellX = cursor.getInt(cursor.getColumnIndex("cellx"));
        int cellY = cursor.getInt(cursor.getColumnIndex("celly"));
        // Rebuilt with a 1x1 span, matching the fixed spans written by createContentValues.
        ItemLocation location = new ItemLocation(page, position, cellX, cellY, 1, 1);
        String pageViewName = cursor.getString(cursor.getColumnIndex("page_view"));

        ActivityItem item = new ActivityItem(packageName, className, user);
        item.mStorageId = id;
        item.setLocation(location);
        item.setPageViewName(pageViewName);

        return item;
    }
}
