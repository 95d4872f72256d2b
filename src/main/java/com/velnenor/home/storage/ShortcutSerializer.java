/*
 * Converts shortcut items to database rows and back. Each row holds an intent flattened to a URI
 * string, an optional user stored by serial number and an optional icon stored as PNG bytes.
 * createContentValues writes these along with location, page view, label, package, item id and
 * icon resource names. createItem reads them back and picks one of two ShortcutItem constructors
 * depending on item_id. The UserManager obtained at construction maps between UserHandle and
 * serial number in both directions, and column or intent parsing failures are logged and leave the
 * result null.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;

import java.net.URISyntaxException;

/**
 * Database serializer for {@link ShortcutItem}s.
 */
public final class ShortcutSerializer implements ItemSerializerFactory.Serializer {

    /**
     * Turns users into serial numbers on write and serial numbers back into users on read.
     */
    private final UserManager mUserManager;

    /**
     * @param context A {@link Context} instance.
     */
    public ShortcutSerializer(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    @Override
    public ContentValues createContentValues(Item rawItem) {
        ShortcutItem item = (ShortcutItem) rawItem;
        ContentValues values = new ContentValues();

        // An _id is added only for already stored items, so an update addresses their existing
        // row.
        if (item.isStored()) {
            values.put("_id", item.mStorageId);
        }

        values.put("name", item.mLabel);
        values.put("package_name", item.mPackageName);
        values.put("page_index", item.mLocation.page);
        values.put("page_position", item.mLocation.position);
        values.put("cellx", item.mLocation.grid.col);
        values.put("celly", item.mLocation.grid.row);
        // Shortcuts are always written as one cell, and createItem likewise rebuilds a one-cell
        // location.
        values.put("spanx", 1);
        values.put("spany", 1);
        values.put("page_view", item.getPageViewName());
        values.put("item_type", item.getClass().getSimpleName());
        Intent intent = item.getIntent();
        if (intent != null) {
            // toUri(0) flattens the intent, and createItem reverses it with Intent.parseUri using
            // the same flags. A null intent leaves the column unset, which createItem reads as no
            // intent.
            values.put("intent", intent.toUri(0));
        }
        if (item.mId != null) {
            values.put("item_id", item.mId);
        }

        // user is optional
        UserHandle user = item.mUser;
        // -1 marks an item with no user, and createItem maps that value back to a null user.
        long userSerialNumber = (user != null)
                ? mUserManager.getSerialNumberForUser(user)
                : -1L;
        values.put("user_serial_number", userSerialNumber);

        // The bitmap is stored as PNG bytes; with no image, an explicit null goes into the image
        // column.
        byte[] data = item.mImage != null
                ? BitmapUtils.convertBitmapToPngByteArray(item.mImage)
                : null;
        values.put("image", data);
        values.put("package_resource_name", item.mPackageResourceName);
        values.put("icon_resource_name", item.mIconResourceName);

        return values;
    }

    @Override
    public Item createItem(Cursor cursor) {
        // Get columns
        ShortcutItem targetItem = null;
        try {
            String itemId = cursor.getString(
                    cursor.getColumnIndexOrThrow("item_id"));
            String intentString = cursor.getString(
                    cursor.getColumnIndexOrThrow("intent"));
            Intent intent = null;
            if (intentString != null) {
                // A malformed stored URI throws URISyntaxException, caught below, so the row
                // yields null.
                intent = Intent.parseUri(intentString, 0);
            }

            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String label = cursor.getString(
                    cursor.getColumnIndexOrThrow("name"));
            String pckageName = cursor.getString(
                    cursor.getColumnIndexOrThrow("package_name"));
            int page = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_index"));
            int pos = cursor.getInt(
                    cursor.getColumnIndexOrThrow("page_position"));
            int cellX = cursor.getInt(cursor.getColumnIndexOrThrow("cellx"));
            int cellY = cursor.getInt(cursor.getColumnIndexOrThrow("celly"));
            String pageName = cursor.getString(
                    cursor.getColumnIndexOrThrow("page_view"));
            ItemLocation loc = new ItemLocation(page, pos, cellX, cellY, 1, 1);
            byte[] data = cursor.getBlob(
                    cursor.getColumnIndexOrThrow("image"));
            String packageResourceName = cursor.getString(
                    cursor.getColumnIndexOrThrow("package_resource_name"));
            String iconResourceName = cursor.getString(
                    cursor.getColumnIndexOrThrow("icon_resource_name"));

            // A null or "-1" item_id selects the label-and-intent constructor. Any other id
            // selects the id-and-user constructor, the only path that reads user_serial_number.
            // For example, item_id "-1" gives new ShortcutItem(package, label, intent) and the
            // stored serial is ignored.
            if (itemId == null || itemId.equals("-1")) {
                targetItem = new ShortcutItem(pckageName, label, intent);
            } else {
                long userSerialNumber =
                        cursor.getLong(cursor.getColumnIndex("user_serial_number"));
                // A stored serial of -1 means the item had no user, so user stays null; any other
                // serial is resolved through UserManager.
                UserHandle user =
                        (userSerialNumber != -1L)
                        ? mUserManager.getUserForSerialNumber(userSerialNumber)
                        : null;
                targetItem = new ShortcutItem(pckageName, itemId, user);
            }

            targetItem.mStorageId = id;
            targetItem.setLocation(loc);
            targetItem.setPageViewName(pageName);
            // The PNG bytes are decoded back into a bitmap, and the checksum is computed from that
            // decoded bitmap, or set to 0 when there is no image.
            targetItem.mImage = data != null
                    ? BitmapFactory.decodeByteArray(data, 0, data.length)
                    : null;
            targetItem.mImageChecksum = targetItem.mImage != null
                    ? BitmapUtils.computeBitmapChecksum(targetItem.mImage)
                    : 0L;
            targetItem.mPackageResourceName = packageResourceName;
            targetItem.mIconResourceName = iconResourceName;

        } catch (URISyntaxException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad uri)");
        } catch (NumberFormatException e) {
            // Java requires this subclass of IllegalArgumentException to be caught before the
            // superclass clause that follows.
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (bad id)");
        } catch (IllegalArgumentException e) {
            Log.e("ShortcutSerializer", "Couldn't recreate item from cursor (corrupt data)");
        }

        // When reading a column or parsing the intent fails, no item has been built yet and null
        // is returned.
        return targetItem;
    }
}
