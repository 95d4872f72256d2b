/*
 * Stores and loads the launcher's home-screen data in SQLite: page-view items in
 * application_table, folder contents in folders_table, launch statistics, badges, genre click
 * counts, dismissed recommendations and per-page grid data. Every public method except
 * isNewDatabase is synchronized on the wrapper and delegates to a private worker that takes a
 * retry count. Each write runs inside a transaction that endTransactionSafely closes. A
 * SQLiteFullException is logged and the worker returns its default result. A read-only or
 * cannot-open error goes to handleFatalDatabaseException, which closes the database and lets the
 * worker run again until MAX_COUNT_RETRY is reached. Items learn their row ids through mStorageId,
 * which inserts set, deletes reset to -1 and failed attempts restore.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public entry points share the instance monitor, so a read never sees a half-written page view
 * from another thread, and a private worker that recurses on itself re-enters the same lock
 * without blocking.
 */
public final class HomeDatabaseWrapper implements Storage {
    private static final String TAG = "HomeDatabaseWrapper";

    /**
     * The retry count starts at 0 and an attempt is repeated only while the count is below this
     * value. Traced: the attempts at counts 0 and 1 close the database and try again, and the
     * attempt at count 2 rethrows, so an operation runs at most three times.
     */
    private static final int MAX_COUNT_RETRY = 2;

    /**
     * Columns read for the app tray, which has no intent, span, image or icon resource columns.
     * Rows are rebuilt from these columns by the serializer registered for their item_type.
     */
    private static final String[] APP_TRAY_PROJECTION = new String[] {
        "_id",
        "page_view",
        "page_index",
        "page_position",
        "item_type",
        "name",
        "package_name",
        "cellx",
        "celly",
        "item_id",
        "arbitrary_data",
        "user_serial_number" };

    /**
     * Columns read for both the desktop and the search_suggestions page views, including spans,
     * intent and icon data.
     */
    private static final String[] DESKTOP_PROJECTION = new String[] {
        "_id",
        "item_type",
        "page_index",
        "page_position",
        "name",
        "package_name",
        "intent",
        "page_view",
        "cellx",
        "celly",
        "spanx",
        "spany",
        "item_id",
        "arbitrary_data",
        "image",
        "package_resource_name",
        "icon_resource_name",
        "user_serial_number" };

    /**
     * Columns read from folders_table; folder_id ties each row to the stored id of the folder that
     * owns it.
     */
    private static final String[] FOLDERS_PROJECTION = new String[] {
        "_id",
        "folder_id",
        "item_type",
        "page_index",
        "page_position",
        "name",
        "package_name",
        "intent",
        "page_view",
        "cellx",
        "celly",
        "spanx",
        "spany",
        "item_id",
        "image",
        "package_resource_name",
        "icon_resource_name",
        "user_serial_number" };

    /**
     * Columns read into StatisticsItem objects. user_serial_number is mapped back to a UserHandle
     * through UserManager.
     */
    private static final String[] STATISTICS_PROJECTION = new String[] {
        "package_name",
        "name",
        "user_serial_number",
        "start_count" };

    /**
     * Columns read into BadgeData. The badge count is stored as text and parsed back when read.
     */
    private static final String[] BADGE_PROJECTION = new String[] {
        "package_name",
        "name",
        "badge",
        "badge_image_resource_name" };

    /**
     * Columns read for the stage page view, which has no span columns.
     */
    private static final String[] STAGE_PROJECTION = new String[] {
        "_id",
        "page_view",
        "page_index",
        "page_position",
        "item_type",
        "item_id",
        "name",
        "package_name",
        "cellx",
        "celly",
        "intent",
        "arbitrary_data",
        "image",
        "package_resource_name",
        "icon_resource_name",
        "user_serial_number" };

    private static final String[] POPULAR_APP_GENRE_PROJECTION = new String[] {
        "genre" };

    private static final String[] DISMISSED_RECOMMENDATIONS_PROJECTION = new String[] {
        "package_name" };

    /**
     * Columns read from page_view_data_table. Cell sizes are stored in dp and converted to pixels
     * when read; cells holds the per-page cell count.
     */
    private static final String[] PAGE_VIEW_DATA_PROJECTION = new String[] {
        "page_view",
        "columns",
        "rows",
        "cells",
        "cell_width_port",
        "cell_height_port",
        "cell_width_land",
        "cell_height_land" };

    /**
     * Supplies the database and records whether it was newly created; the database is fetched
     * again for every attempt, so a retry after close gets a fresh connection.
     */
    private final HomeSQLiteOpenHelper mHomeSQLiteOpenHelper;

    /**
     * Turns an Item into ContentValues for writes, and its mSerializers map, keyed by the
     * item_type string, rebuilds Items from cursor rows.
     */
    private final ItemSerializerFactory mItemSerializerFactory;

    /**
     * Converts between UserHandle and the serial number stored in the statistics rows.
     */
    private final UserManager mUserManager;

    /**
     * Used for resources when converting grid sizes and passed to GridSerializer.
     */
    private final Context mContext;

    public HomeDatabaseWrapper(Context context, HomeSQLiteOpenHelper helper,
            ItemSerializerFactory factory) {
        mHomeSQLiteOpenHelper = helper;
        mItemSerializerFactory = factory;
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mContext = context;
    }

    @Override
    public synchronized int updateItem(Item item) {
        // Starts at retry count 0; the result is the number of rows updated, which is 0 when the
        // database is full.
        return updateItem(item, 0);
    }

    /**
     * Updates the application_table row whose _id equals item.mStorageId, using every value the
     * serializer produces. It does not insert, so an item that has no row yet gets a result of 0.
     */
    private int updateItem(Item item, int retryCount) {
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = mItemSerializerFactory.createContentValueFromItem(item);
                // The id is passed as a bound argument instead of being joined into the WHERE
                // text.
                String[] args = new String[] { String.valueOf(item.mStorageId) };
                result = db.update("application_table", values,
                        "_id = ?", args);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            // Runs only when handleFatalDatabaseException did not rethrow, that is while
            // retryCount is below MAX_COUNT_RETRY.
            return updateItem(item, retryCount + 1);
        }
        return result;
    }

    @Override
    public synchronized List<Item> getPageViewItems(String pageView) {
        return getPageViewItems(pageView, 0);
    }

    /**
     * Reads every application_table row for the given page view and turns each into an Item,
     * dropping rows that no serializer can build. Only a cannot-open error is retried here; other
     * SQLite errors reach the caller.
     */
    private List<Item> getPageViewItems(String pageView, int retryCount) {
        List<Item> list = new ArrayList<>();
        SQLiteDatabase db = null;
        String order = null;
        Cursor cursor = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            // A page view not named in the switch keeps a null projection, which makes the query
            // return every column.
            String[] projection = null;
            // pageView must not be null, because a switch on a null String throws a
            // NullPointerException before any query runs.
            switch (pageView) {
                case "desktop":
                case "search_suggestions":
                    projection = DESKTOP_PROJECTION;
                    break;
                case "apptray":
                    projection = APP_TRAY_PROJECTION;
                    break;
                case "stage":
                    projection = STAGE_PROJECTION;
                    break;
            }
            // Only the app tray is sorted, by page and then position within the page; the other
            // page views come back in whatever order SQLite returns.
            if ("apptray".equals(pageView)) {
                order = "page_index,page_position";
            }
            cursor = db.query("application_table", projection, "page_view = ?",
                    new String[] { pageView }, null, null, order);

            // A null cursor is logged and reported as a non-fatal exception, and the method
            // returns the empty list instead of failing.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item item = createItemFromCursor(cursor);
                    if (item != null) {
                        list.add(item);
                    }
                }
            } else {
                String message =
                        "DB query failure. page view name: " + pageView + ", order: " + order;
                Log.e(TAG, message);
                TrackingUtil.trackNonFatalException(Thread.currentThread(),
                        new NullPointerException(message));
            }
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getPageViewItems(pageView, retryCount + 1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> itemList) {
        return insertPageViewItems(pageView, itemList, null, 0);
    }

    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> itemList,
            GridData gridData) {
        // Grid data is turned into page-view data values before the transaction starts, so the
        // same values are reused on each retry.
        ContentValues values = GridSerializer.createContentValues(mContext, pageView, gridData);
        return insertPageViewItems(pageView, itemList, values, 0);
    }

    @Override
    public synchronized long insertPageViewItems(String pageView, List<Item> itemList, int size) {
        // Builds page-view data values from a single size instead of a full GridData.
        ContentValues values = GridSerializer.createContentValues(pageView, size);
        return insertPageViewItems(pageView, itemList, values, 0);
    }

    /**
     * Writes the items and, when values is non-null, the page-view data row in one transaction, so
     * either both are committed or neither is. Returns how many items were updated or inserted;
     * the count is 0 when the database is full.
     */
    private long insertPageViewItems(String pageView, List<Item> itemList, ContentValues values,
            int retryCount) {
        SQLiteDatabase db = null;
        long count = 0;
        // Snapshot taken before any insert assigns new ids to the items.
        long[] storageIds = getStorageIds(itemList);
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Inserts give new items their row ids inside the transaction; those ids are only
                // valid if the transaction commits.
                count = doInsertOrUpdatePageViewItems(db, itemList);
                if (values != null) {
                    updatePageViewData(db, pageView, values);
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            // The failed transaction was rolled back, so ids given to new items point at rows that
            // do not exist. Putting the old ids back makes the retry insert those items again
            // instead of updating missing rows.
            restoreStorageIds(itemList, storageIds);
            handleFatalDatabaseException(db, e, retryCount);
            return insertPageViewItems(pageView, itemList, values, retryCount + 1);
        }
        return count;
    }

    @Override
    public synchronized void syncPageViewItems(String pageView,
            List<Item> itemList, List<Item> itemToDeleteList) {
        syncPageViewItems(pageView, itemList, itemToDeleteList, null, 0);
    }

    @Override
    public synchronized void syncPageViewItems(String pageView,
            List<Item> itemList, List<Item> itemToDeleteList, GridData gridData) {
        ContentValues values = GridSerializer.createContentValues(mContext, pageView, gridData);
        syncPageViewItems(pageView, itemList, itemToDeleteList, values, 0);
    }

    @Override
    public synchronized void syncPageViewItems(String pageView,
            List<Item> itemList, List<Item> itemToDeleteList, int size) {
        ContentValues values = GridSerializer.createContentValues(pageView, size);
        syncPageViewItems(pageView, itemList, itemToDeleteList, values, 0);
    }

    /**
     * Deletes the items to delete, then inserts or updates the remaining items and optionally the
     * page-view data, all in one transaction. Nothing is returned, so a full database is visible
     * only in the log.
     */
    private void syncPageViewItems(String pageView, List<Item> itemList,
            List<Item> itemToDeleteList, ContentValues pageViewData, int retryCount) {
        SQLiteDatabase db = null;
        long[] storageIds = getStorageIds(itemList);
        long[] deleteStorageIds = getStorageIds(itemToDeleteList);
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Items that are not stored have no row to remove and are skipped. An item's id is
                // reset to -1 only when a row was actually deleted.
                for (Item item : itemToDeleteList) {
                    if (item.isStored()) {
                        String[] args = new String[] { String.valueOf(item.mStorageId) };
                        if (db.delete("application_table", "_id = ?", args)
                                > 0) {
                            item.mStorageId = -1;
                        }
                    }
                }
                // Deletes run before the writes, so within this one transaction the delete list is
                // removed before the other items are saved.
                doInsertOrUpdatePageViewItems(db, itemList);
                if (pageViewData != null) {
                    updatePageViewData(db, pageView, pageViewData);
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            restoreStorageIds(itemList, storageIds);
            restoreStorageIds(itemToDeleteList, deleteStorageIds);
            handleFatalDatabaseException(db, e, retryCount);
            // The retry reuses both lists, with the ids they held before the failed attempt put
            // back.
            syncPageViewItems(pageView, itemList, itemToDeleteList, pageViewData, retryCount + 1);
        }
    }

    @Override
    public synchronized long insertStatisticsItem(StatisticsItem item) {
        return insertStatisticsItem(item, 0);
    }

    /**
     * Writes one launch-count row per activity and user. Returns the new row id, or -1 when the
     * insert fails or the database is full.
     */
    private long insertStatisticsItem(StatisticsItem item, int retryCount) {
        SQLiteDatabase db = null;
        long result = -1;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("package_name", item.packageName);
                values.put("name", item.className);
                values.put("user_serial_number",
                        mUserManager.getSerialNumberForUser(item.user));
                values.put("start_count", item.startCount);

                // CONFLICT_REPLACE deletes any row that clashes with a uniqueness constraint and
                // writes this one, so the stored start_count is replaced, not added to.
                result = db.insertWithOnConflict("statistics_table", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (result == -1) {
                    Log.w(TAG, "Inserting of statistics data for " + item.packageName + " failed");
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return insertStatisticsItem(item, retryCount + 1);
        }
        return result;
    }

    @Override
    public synchronized void deleteStatisticsItem(StatisticsItem item) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Matches on package and activity only, so rows for that activity are removed
                    // for every user.
                    String selection = "package_name=? AND name =?";
                    String[] selectionArg = new String[] { item.packageName, item.className };
                    db.delete("statistics_table", selection, selectionArg);

                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized void deleteStatistics(String packageName, UserHandle user) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                // The serial number is looked up before the transaction begins, so an error from
                // UserManager leaves no transaction open.
                long userSerialNumber = mUserManager.getSerialNumberForUser(user);
                db.beginTransaction();
                try {
                    String selection = "package_name=? AND user_serial_number=?";
                    String[] selectionArg = new String[] { packageName,
                            Long.toString(userSerialNumber) };
                    db.delete("statistics_table", selection, selectionArg);

                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized List<StatisticsItem> getApplicationStatistics() {
        return getApplicationStatistics(0);
    }

    /**
     * Reads every statistics row with no ordering. A stored serial of -1 gives a null user, and a
     * serial that UserManager no longer knows also gives the user that getUserForSerialNumber
     * returns for it.
     */
    private List<StatisticsItem> getApplicationStatistics(int retryCount) {
        List<StatisticsItem> result = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            Cursor cursor = db.query("statistics_table", STATISTICS_PROJECTION,
                    null, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String packageName = cursor
                                .getString(cursor
                                        .getColumnIndex("package_name"));
                        String classname = cursor.getString(
                                cursor.getColumnIndex("name"));
                        int startCount = cursor.getInt(cursor
                                .getColumnIndex("start_count"));
                        long serialNumber = cursor
                                .getLong(cursor.getColumnIndex("user_serial_number"));
                        UserHandle user = null;
                        if (serialNumber != -1) {
                            user = mUserManager.getUserForSerialNumber(serialNumber);
                        }
                        result.add(new StatisticsItem(packageName, classname, user, startCount));
                    }
                } finally {
                    // The cursor is closed here whether the loop finishes or throws; the outer
                    // catches then decide whether to retry.
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getApplicationStatistics(retryCount + 1);
        }
        return result;
    }

    @Override
    public synchronized List<Item> getFolderItems(FolderItem item) {
        return getFolderItems(item, 0);
    }

    /**
     * Loads the contents of one folder, found by folder_id matching the folder's own stored id and
     * sorted by page_position. A folder that has never been stored matches no rows, and the list
     * comes back empty.
     */
    private List<Item> getFolderItems(FolderItem item, int retryCount) {
        List<Item> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            cursor = db.query("folders_table",
                    FOLDERS_PROJECTION,
                    "folder_id = ?",
                    new String[] { String.valueOf(item.mStorageId) },
                    null,
                    null,
                    "page_position");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item temp = createItemFromCursor(cursor);
                    if (temp != null) {
                        list.add(temp);
                    }
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getFolderItems(item, retryCount + 1);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public synchronized void insertFolderItems(FolderItem folderItem, List<Item> itemList) {
        int retryCount = 0;
        // Taken once before the loop, so every retry restores the ids as they were before the
        // first attempt.
        long[] storageIds = getStorageIds(itemList);
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (Item item : itemList) {
                        ContentValues values =
                                mItemSerializerFactory.createContentValueFromItem(item);
                        if (values == null) {
                            // This exception is not one of the caught SQLite types; it leaves the
                            // method, and the finally block rolls back the items already written
                            // in this attempt.
                            throw new NullPointerException("ContentValues is null");
                        }
                        // Links the row to the folder; getFolderItems looks rows up by this value.
                        values.put("folder_id", folderItem.mStorageId);
                        if (item.isStored()) {
                            int updateCount =
                                    db.update("folders_table",
                                            values,
                                            "_id = ?",
                                            new String[] { String.valueOf(item.mStorageId) });
                            if (updateCount <= 0) {
                                Log.w(TAG, "Updating item data for " + item.toString() + " failed");
                            }
                        } else {
                            // Unlike page-view items, folder rows are inserted with
                            // CONFLICT_REPLACE, so a clashing row is replaced instead of making
                            // the insert fail.
                            long id =
                                    db.insertWithOnConflict("folders_table",
                                            null,
                                            values,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                            if (id == -1) {
                                Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                            } else {
                                item.mStorageId = id;
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                restoreStorageIds(itemList, storageIds);
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized void deleteFolderItem(Item item) {
        deleteFolderItem(item, 0);
    }

    /**
     * Removes one folder row by id; the item's id becomes -1 only when a row was deleted. The
     * private method is also synchronized, which costs nothing because the public caller already
     * holds the same lock.
     */
    private synchronized void deleteFolderItem(Item item, int retryCount) {
        SQLiteDatabase db = null;

        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                String[] args = new String[] { String.valueOf(item.mStorageId) };
                int result = db.delete("folders_table",
                        "_id = ?", args);
                if (result > 0) {
                    item.mStorageId = -1;
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            deleteFolderItem(item, retryCount + 1);
        }
    }

    @Override
    public synchronized void insertBadge(BadgeData badge) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();

                    values.put("package_name", badge.mPackageName);
                    values.put("name", badge.mActivityName);
                    // The count is stored as text; getBadges parses it back with
                    // BadgeSerializer.getBadgeCount.
                    values.put("badge", String.valueOf(badge.mBadgeCount));
                    values.put("badge_image_resource_name",
                            badge.mBadgeDrawableResName);

                    db.insert("badge_table", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized int deleteBadge(String packageName, String activityName) {
        return deleteBadge(packageName, activityName, 0);
    }

    /**
     * Returns the number of badge rows removed for the activity, or 0 when none matched or the
     * database was full.
     */
    private int deleteBadge(String packageName, String activityName, int retryCount) {
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();

            try {
                String selection = "package_name =? AND name =?";
                String[] selectionArg = new String[] { packageName, activityName };
                result = db.delete("badge_table", selection, selectionArg);
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return deleteBadge(packageName, activityName, retryCount + 1);
        }
        return result;
    }

    @Override
    public synchronized Map<Item, BadgeData> getBadges() {
        return getBadges(0);
    }

    /**
     * Builds one BadgeData for each badge row, keyed by an ActivityItem for its package and
     * activity.
     */
    private Map<Item, BadgeData> getBadges(int retryCount) {
        Map<Item, BadgeData> map = new HashMap<>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            cursor = db.query("badge_table", BADGE_PROJECTION, null, null, null,
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String packageName = cursor
                            .getString(cursor.getColumnIndex("package_name"));
                    String className = cursor
                            .getString(cursor.getColumnIndex("name"));
                    ActivityItem activity =
                            new ActivityItem(packageName, className, Process.myUserHandle());
                    int badgeColumnIndex = cursor.getColumnIndex("badge");
                    int badgeResourceColumnIndex =
                            cursor.getColumnIndex("badge_image_resource_name");
                    String badgeString = cursor.getString(badgeColumnIndex);
                    String badgeResourceName = null;
                    // A null resource column yields a null resource name instead of a string read
                    // from a null value.
                    if (!cursor.isNull(badgeResourceColumnIndex)) {
                        badgeResourceName = cursor.getString(badgeResourceColumnIndex);
                    }
                    map.put(activity, BadgeData.createSonyBadge(
                            BadgeSerializer.getBadgeCount(badgeString),
                            badgeResourceName,
                            activity.mPackageName,
                            activity.mClassName,
                            activity.mUser));
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteCantOpenDatabaseException e) {
            // Unlike the other reads, giving up here is reported but not rethrown
            if (retryCount < MAX_COUNT_RETRY) {
                Log.w(TAG, "database(" + retryCount + "): " + e.getMessage());
                if (db != null) {
                    db.close();
                }
                return getBadges(retryCount + 1);
            }
            // After the last retry the error is reported as non-fatal, and the badges read so far
            // are returned instead of throwing.
            Log.e(TAG, "database operation failed", e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    @Override
    public synchronized int deletePageViewItem(Item item) {
        return deletePageViewItem(item, 0);
    }

    /**
     * Deletes one application_table row by the item's id and returns the number of rows removed;
     * the id becomes -1 only if a row went away.
     */
    private int deletePageViewItem(Item item, int retryCount) {
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                String[] args = new String[] { String.valueOf(item.mStorageId) };
                result = db.delete("application_table",
                        "_id = ?", args);
                if (result > 0) {
                    item.mStorageId = -1;
                }
                db.setTransactionSuccessful();
            } finally {
                endTransactionSafely(db);
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return deletePageViewItem(item, retryCount + 1);
        }
        return result;
    }

    @Override
    public synchronized void clearPageView(String pageView) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    String[] args = new String[] { pageView };
                    db.delete("application_table",
                            "page_view = ?", args);
                    db.delete("folders_table",
                            "page_view = ?", args);
                    db.delete("page_view_data_table",
                            "page_view = ?", args);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    /**
     * Caller must hold an open transaction. Stored items are updated by id and counted only when
     * exactly one row changed. Other items are inserted and take the new row id. For example, with
     * three items where two are stored and one update matches no row, and the third inserts, the
     * count is 2.
     */
    private long doInsertOrUpdatePageViewItems(SQLiteDatabase db, List<Item> itemList) {
        long count = 0;
        for (Item item : itemList) {
            ContentValues values = mItemSerializerFactory.createContentValueFromItem(item);
            if (item.isStored()) {
                int updateCount =
                        db.update("application_table", values,
                                "_id = ?",
                                new String[] { String.valueOf(item.mStorageId) });
                // Zero rows means the stored id no longer exists; that item is logged and not
                // inserted again, so it stays missing.
                if (updateCount == 1) {
                    count++;
                } else {
                    Log.w(TAG, "Updating of item data for " + item.toString() + " failed");
                }
            } else {
                long id = db.insert("application_table", null, values);
                if (id == -1) {
                    Log.w(TAG, "Inserting item data for " + item.toString() + " failed");
                } else {
                    item.mStorageId = id;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Picks the serializer by the row's item_type string. Returns null when none is registered or
     * the serializer cannot build an item; every caller skips null results.
     */
    private Item createItemFromCursor(Cursor cursor) {
        String itemType =
                cursor.getString(cursor.getColumnIndex("item_type"));
        Item item = null;
        ItemSerializerFactory.Serializer serializer =
                mItemSerializerFactory.mSerializers.get(itemType);
        if (serializer != null) {
            item = serializer.createItem(cursor);
        } else {
            Log.w("ItemSerializerFactory", "serializer is null for class name " + itemType);
        }
        // The whole row is dumped to the log and reported as non-fatal, so the broken row can be
        // inspected without crashing the caller.
        if (item == null) {
            String dump = DatabaseUtils.dumpCurrentRowToString(cursor);
            Log.e(TAG, dump);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), new NullPointerException(dump));
        }
        return item;
    }

    @Override
    public boolean isNewDatabase() {
        return mHomeSQLiteOpenHelper.mNewDatabase;
    }

    @Override
    public synchronized void updateGenre(String genre) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Update clicks if genre already found in genres list
                    db.execSQL("UPDATE OR IGNORE popular_genres_table SET clicks = clicks + 1 WHERE genre=?",
                            new String[]{ genre });

                    // Insert genre with clicks=1 if it doesn't exist
                    ContentValues values = new ContentValues();
                    values.put("genre", genre);
                    values.put("clicks", 1);
                    db.insertWithOnConflict("popular_genres_table", null, values,
                            SQLiteDatabase.CONFLICT_IGNORE);

                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized GridData getGridData(String pageView) {
        return getGridData(pageView, 0);
    }

    /**
     * Reads the grid for a page view and converts its stored dp sizes to pixels for the current
     * resources. Returns null when the page view has no row or the database is full.
     */
    private GridData getGridData(String pageView, int retryCount) {
        GridData gridData = null;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            Cursor cursor =
                    db.query("page_view_data_table", PAGE_VIEW_DATA_PROJECTION,
                            "page_view = ?",
                            new String[]{ pageView }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        Resources res = mContext.getResources();
                        int rows = cursor.getInt(
                                cursor.getColumnIndexOrThrow("rows"));
                        int cols = cursor.getInt(
                                cursor.getColumnIndexOrThrow("columns"));
                        int cellWidthP = cursor.getInt(
                                cursor.getColumnIndexOrThrow("cell_width_port"));
                        int cellHeightP = cursor.getInt(
                                cursor.getColumnIndexOrThrow("cell_height_port"));
                        int cellWidthL = cursor.getInt(
                                cursor.getColumnIndexOrThrow("cell_width_land"));
                        int cellHeightL = cursor.getInt(
                                cursor.getColumnIndexOrThrow("cell_height_land"));
                        // GridData takes columns before rows, the reverse of the order they are
                        // read in above.
                        gridData = new GridData(cols, rows,
                                LayoutUtils.dpToPx(res, cellWidthP), LayoutUtils.dpToPx(res, cellHeightP),
                                LayoutUtils.dpToPx(res, cellWidthL), LayoutUtils.dpToPx(res, cellHeightL));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getGridData(pageView, retryCount + 1);
        }
        return gridData;
    }

    @Override
    public synchronized int getNumberOfCellsOnPage(String pageView) {
        return getNumberOfCellsOnPage(pageView, 0);
    }

    /**
     * Returns the stored cell count for the page view, or 0 when there is no row or the database
     * is full.
     */
    private int getNumberOfCellsOnPage(String pageView, int retryCount) {
        int numberOfCells = 0;
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            Cursor cursor =
                    db.query("page_view_data_table", PAGE_VIEW_DATA_PROJECTION,
                            "page_view = ?",
                            new String[]{ pageView }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        numberOfCells = cursor.getInt(
                                cursor.getColumnIndexOrThrow("cells"));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLiteFullException e) {
            Log.e(TAG, "Database full: " + e.getMessage());
        } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getNumberOfCellsOnPage(pageView, retryCount + 1);
        }
        return numberOfCells;
    }

    /**
     * Caller must hold an open transaction. When the update changes exactly one row nothing more
     * happens; any other count, such as 0 for a page view with no row yet, leads to an insert of
     * the same values.
     */
    private static void updatePageViewData(SQLiteDatabase db, String pageView, ContentValues values) {
        if (db.update("page_view_data_table",
                values, "page_view = ?", new String[]{ pageView }) != 1) {
            long id = db.insert("page_view_data_table", null, values);
            if (id == -1) {
                Log.w(TAG, "Insertion of value failed: " + values);
            }
        }
    }

    @Override
    public synchronized void insertDismissedRecommendation(String packageName) {
        int retryCount = 0;
        while (true) {
            SQLiteDatabase db = null;
            try {
                db = mHomeSQLiteOpenHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("package_name", packageName);
                    db.insertWithOnConflict("dismissed_recommendations_table", null,
                            values, SQLiteDatabase.CONFLICT_IGNORE);
                    db.setTransactionSuccessful();
                } finally {
                    endTransactionSafely(db);
                }
                return;
            } catch (SQLiteFullException e) {
                Log.e(TAG, "Database full: " + e.getMessage());
                return;
            } catch (SQLiteReadOnlyDatabaseException | SQLiteCantOpenDatabaseException e) {
                handleFatalDatabaseException(db, e, retryCount);
                retryCount++;
            }
        }
    }

    @Override
    public synchronized List<String> getDismissedRecommendations() {
        return getDismissedRecommendations(0);
    }

    /**
     * Returns every dismissed package name in table order. Only a cannot-open error is retried; a
     * full database or other SQLite error reaches the caller.
     */
    private List<String> getDismissedRecommendations(int retryCount) {
        SQLiteDatabase db = null;
        try {
            db = mHomeSQLiteOpenHelper.getWritableDatabase();
            List<String> dismissedRecommendations = new ArrayList<>();
            // try-with-resources closes the cursor even when reading a row throws.
            try (Cursor cursor = db.query("dismissed_recommendations_table",
                    DISMISSED_RECOMMENDATIONS_PROJECTION, null, null, null, null, null, null)) {
                int columnIndex = cursor.getColumnIndex("package_name");
                while (cursor.moveToNext()) {
                    dismissedRecommendations.add(cursor.getString(columnIndex));
                }
            }
            return dismissedRecommendations;
        } catch (SQLiteCantOpenDatabaseException e) {
            handleFatalDatabaseException(db, e, retryCount);
            return getDismissedRecommendations(retryCount + 1);
        }
    }

    /**
     * Ends the transaction, which commits only if setTransactionSuccessful ran and otherwise rolls
     * back. Any SQLiteException here is logged, reported and answered by closing the database; it
     * is not rethrown, so an error at this step never reaches the retry handlers in the callers.
     */
    private static void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not end transaction, closing database. ", e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            try {
                db.close();
            } catch (SQLiteException sqlException) {
                Log.w(TAG, "Could not close database. ", sqlException);
            }
        }
    }

    // Copies the storage ids so they can be put back after a rolled-back attempt
    private static long[] getStorageIds(List<Item> itemList) {
        // One slot per item, in list order, so restoreStorageIds can pair each id with its item by
        // index.
        long[] ids = new long[itemList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = itemList.get(i).mStorageId;
        }
        return ids;
    }

    /**
     * Writes the snapshot back by index; the list must have the same order and length as when
     * getStorageIds was called.
     */
    private static void restoreStorageIds(List<Item> itemList, long[] ids) {
        for (int i = 0; i < ids.length; i++) {
            itemList.get(i).mStorageId = ids[i];
        }
    }

    // Closes the database so the next attempt reopens it; rethrows once the retries are used up
    private static void handleFatalDatabaseException(SQLiteDatabase db, SQLiteException e, int retryCount) {
        // For example, with retryCount 0 or 1 the database is closed and the caller retries with
        // the count plus one; at 2 the same exception is rethrown to the caller of the public
        // method.
        if (retryCount < MAX_COUNT_RETRY) {
            Log.w(TAG, "database(" + retryCount + "): " + e.getMessage());
            if (db != null) {
                db.close();
            }
        } else {
            throw e;
        }
    }
}
