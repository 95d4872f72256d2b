/*
 * Owns the "home_database.db" file at schema version 11. The framework calls onCreate for a new
 * file, onUpgrade for an older stored version and onDowngrade for a newer one. Both creating and
 * wiping end in setUpAll, which builds the seven current tables and a trigger that removes
 * folders_table rows when their application_table row is deleted. onUpgrade moves the stored
 * version forward one step at a time, and any SQLiteException along the way falls back to clear,
 * which drops the known tables and triggers and rebuilds an empty schema.
 */
package com.velnenor.home.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

public final class HomeSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * The unwrapped context is kept for the UserManager lookup in the version 3 upgrade step.
     */
    private final Context mContext;

    /**
     * Set only in onCreate and never reset here. It is volatile so a value written while opening
     * is visible to other threads.
     */
    volatile boolean mNewDatabase;

    public HomeSQLiteOpenHelper(Context context) {
        this("home_database.db", context);
    }

    /**
     * The version passed here decides which hook runs: a stored version below 11 leads to
     * onUpgrade, and one above 11 leads to onDowngrade.
     */
    private HomeSQLiteOpenHelper(String name, Context context) {
        // Wrap the context so the database is opened without locale support.
        super(new NoLocaleSqliteContext(context), name, null, 11);
        mContext = context;
    }

    /**
     * Called when the database is created for the first time. Marks the database as new
     * and sets up all tables.
     *
     * @param db The database being created
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        mNewDatabase = true;
        setUpAll(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("HomeSQLiteOpenHelper", "Database upgrade from " + oldVersion + " to " + newVersion);

        // Upgrade uses fall-through to push incrementally
        try {
            // A local copy is incremented after each step so the following if blocks run in
            // sequence. For example, oldVersion 6 runs the steps for 6, 7, 8, 9 and 10: it creates
            // popular_genres_table, dismissed_recommendations_table and page_view_data_table, adds
            // cells, and then adds badge_image_resource_name.
            int version = oldVersion;
            // Version 1 data is not migrated; all tables are dropped and recreated empty.
            if (version == 1) {
                clear(db);
                version++;
            } else if (version == 2) {
                // moving shortcuts to the new application_table and removing foreign keys
                db.execSQL("ALTER TABLE application_table ADD COLUMN image BLOB");
                db.execSQL("ALTER TABLE application_table ADD COLUMN package_resource_name TEXT");
                db.execSQL("ALTER TABLE application_table ADD COLUMN icon_resource_name TEXT");

                // Copies each shortcut's bitmap into the matching ShortcutItem row, where item_id
                // equals shortcut_table._id. The EXISTS guard limits the update to rows that have
                // a match; for other rows the subquery would yield NULL.
                db.execSQL("UPDATE application_table SET image = (SELECT shortcut_table.bitmap_blob FROM shortcut_table"
                        + " WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id"
                        + " AND application_table.item_type='ShortcutItem')");

                db.execSQL("UPDATE application_table SET package_resource_name = (SELECT shortcut_table.package_resource_name FROM shortcut_table"
                        + " WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id"
                        + " AND application_table.item_type='ShortcutItem');");

                db.execSQL("UPDATE application_table SET icon_resource_name = (SELECT shortcut_table.icon_resource_name FROM shortcut_table"
                        + " WHERE application_table.item_id=shortcut_table._id AND application_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE application_table.item_id=shortcut_table._id"
                        + " AND application_table.item_type='ShortcutItem');");

                // Once the data sits in the row itself, the item_id link to shortcut_table is
                // reset to -1, the column default, because that table is dropped below.
                db.execSQL("UPDATE application_table SET item_id = -1 WHERE application_table.item_type='ShortcutItem';");

                db.execSQL("ALTER TABLE folders_table ADD COLUMN image BLOB;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN package_resource_name TEXT;");
                db.execSQL("ALTER TABLE folders_table ADD COLUMN icon_resource_name TEXT;");

                // The same three-column copy is repeated for shortcuts stored inside folders.
                db.execSQL("UPDATE folders_table SET image = (SELECT shortcut_table.bitmap_blob FROM shortcut_table"
                        + " WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id"
                        + " AND folders_table.item_type='ShortcutItem');");

                db.execSQL("UPDATE folders_table SET package_resource_name = (SELECT shortcut_table.package_resource_name FROM shortcut_table"
                        + " WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id"
                        + " AND folders_table.item_type='ShortcutItem');");

                db.execSQL("UPDATE folders_table SET icon_resource_name = (SELECT shortcut_table.icon_resource_name FROM shortcut_table"
                        + " WHERE folders_table.item_id=shortcut_table._id AND folders_table.item_type='ShortcutItem')"
                        + " WHERE EXISTS (SELECT 1 FROM shortcut_table WHERE folders_table.item_id=shortcut_table._id"
                        + " AND folders_table.item_type='ShortcutItem');");

                db.execSQL("UPDATE folders_table SET item_id = -1 WHERE folders_table.item_type='ShortcutItem';");

                // With the data copied, the shortcut triggers and shortcut_table are removed.
                // clear still drops them by name for databases that never reached this step.
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_folder_item_trigger");
                db.execSQL("DROP TRIGGER IF EXISTS remove_shortcut_in_application_item_trigger");
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");
                version++;
            }
            if (version == 3) {
                // Every existing row is assigned to the user running this process, whose serial
                // number comes from UserManager, because rows written before this step had no user
                // column.
                UserHandle mainUser = Process.myUserHandle();
                UserManager manager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
                long userSerialNumber = manager.getSerialNumberForUser(mainUser);

                // DEFAULT -1 covers rows inserted later without a user; the UPDATE then overwrites
                // every current row with the real serial.
                db.execSQL("ALTER TABLE application_table ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE application_table SET user_serial_number = " + userSerialNumber + ";");

                db.execSQL("ALTER TABLE folders_table ADD COLUMN user_serial_number INTEGER DEFAULT -1;");
                db.execSQL("UPDATE folders_table SET user_serial_number = " + userSerialNumber + ";");

                // statistics_table is rebuilt rather than altered because SQLite's ALTER TABLE ADD
                // COLUMN cannot add the new UNIQUE (name, package_name, user_serial_number)
                // constraint. The rows are copied, given the serial, and the new table then takes
                // the old name.
                db.execSQL("CREATE TABLE new_statistics_table (_id INTEGER PRIMARY KEY UNIQUE, name TEXT, " +
                        "package_name TEXT, user_serial_number INTEGER DEFAULT -1, start_count INTEGER, " +
                        "UNIQUE (name, package_name, user_serial_number) ON CONFLICT REPLACE);");
                db.execSQL("INSERT INTO new_statistics_table (_id, name, package_name, start_count) SELECT " +
                        "_id, name, package_name, start_count FROM statistics_table");
                db.execSQL("UPDATE new_statistics_table SET user_serial_number = " + userSerialNumber + ";");
                db.execSQL("DROP TABLE statistics_table");
                db.execSQL("ALTER TABLE new_statistics_table RENAME TO statistics_table");
                version++;
            }
            if (version == 4) {
                // no-op
                version++;
            }
            if (version == 5) {
                // Existing badge rows are discarded. The recreated table's UNIQUE (name,
                // package_name) ON CONFLICT REPLACE makes a later insert for the same pair
                // overwrite its row. With no IF EXISTS, a missing badge_table throws and ends in
                // the wipe below.
                db.execSQL("DROP TABLE badge_table");
                db.execSQL("CREATE TABLE badge_table (_id INTEGER PRIMARY KEY UNIQUE, name TEXT, " +
                        "package_name TEXT, badge TEXT, UNIQUE (name, package_name) ON CONFLICT REPLACE);");
                version++;
            }
            if (version == 6) {
                // Steps 6 to 8 create tables that setUpAll also creates, so upgraded and freshly
                // created schemas end up alike.
                db.execSQL("CREATE TABLE popular_genres_table (_id INTEGER PRIMARY KEY, genre TEXT NOT NULL UNIQUE, clicks INTEGER DEFAULT 0)");
                version++;
            }
            if (version == 7) {
                db.execSQL("CREATE TABLE dismissed_recommendations_table (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL UNIQUE)");
                version++;
            }
            if (version == 8) {
                db.execSQL("CREATE TABLE page_view_data_table (_id INTEGER PRIMARY KEY, page_view TEXT NOT NULL UNIQUE, columns INTEGER, "
                        + "rows INTEGER, cell_width_port INTEGER, cell_height_port INTEGER, cell_width_land INTEGER, cell_height_land INTEGER);");
                version++;
            }
            if (version == 9) {
                // The new column defaults to 0, and the explicit UPDATE also sets 0 on every
                // existing row.
                db.execSQL("ALTER TABLE page_view_data_table ADD COLUMN cells INTEGER DEFAULT 0;");
                db.execSQL("UPDATE page_view_data_table SET cells = 0;");
                version++;
            }
            // This is the last step, so version is not incremented. It brings badge_table in line
            // with the columns setUpAll creates.
            if (version == 10) {
                db.execSQL("ALTER TABLE badge_table ADD COLUMN badge_image_resource_name TEXT;");
            }
        } catch (SQLiteException ex) {
            // Any failure abandons the remaining steps and wipes the database, leaving an empty
            // schema built by setUpAll instead of a half-migrated one.
            Log.e("HomeSQLiteOpenHelper", "onUpgrade: SQLiteException, upgrading db. " + ex);

            // Try to wipe it
            try {
                clear(db);
            } catch (SQLiteException ex2) {
                // If even the wipe fails, the error is only logged, and no exception leaves
                // onUpgrade.
                Log.e("HomeSQLiteOpenHelper", "onUpgrade: SQLiteException, failed to create db. ", ex2);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("HomeSQLiteOpenHelper", "Database downgrade from: " + oldVersion + " to " + newVersion + ". Wiping database.");
        // There is no downgrade path; the newer schema and its data are discarded and rebuilt
        // empty.
        clear(db);
    }

    private static void clear(SQLiteDatabase db) {
        // Triggers are dropped first, then every table name listed, including shortcut_table and
        // settings_table, which setUpAll does not create. IF EXISTS lets this run whatever the
        // database currently holds.
        db.execSQL("DROP TRIGGER IF EXISTS delete_id_folder_trigger");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_folder_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS  remove_shortcut_in_application_item_trigger ");
        db.execSQL("DROP TRIGGER IF EXISTS item_removed_trigger");

        db.execSQL("DROP TABLE IF EXISTS application_table");
        db.execSQL("DROP TABLE IF EXISTS folders_table");
        db.execSQL("DROP TABLE IF EXISTS statistics_table");
        db.execSQL("DROP TABLE IF EXISTS badge_table");
        db.execSQL("DROP TABLE IF EXISTS shortcut_table");
        db.execSQL("DROP TABLE IF EXISTS settings_table");
        db.execSQL("DROP TABLE IF EXISTS popular_genres_table");
        db.execSQL("DROP TABLE IF EXISTS dismissed_recommendations_table");
        db.execSQL("DROP TABLE IF EXISTS page_view_data_table");

        setUpAll(db);
    }

    private static void setUpAll(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values from being reused after deletes, which matters because
        // folders_table rows refer to them through folder_id and the trigger below.
        db.execSQL("CREATE TABLE application_table" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " page_index INTEGER," +
                " page_position INTEGER," +
                " name TEXT," +
                " package_name TEXT," +
                " intent TEXT," +
                " page_view TEXT," +
                " cellx INTEGER," +
                " celly INTEGER," +
                " spanx INTEGER," +
                " spany INTEGER," +
                " item_type TEXT," +
                " item_id TEXT DEFAULT -1," +
                " arbitrary_data TEXT DEFAULT NULL," +
                " image BLOB DEFAULT NULL," +
                " package_resource_name TEXT DEFAULT NULL," +
                " icon_resource_name TEXT DEFAULT NULL," +
                " user_serial_number INTEGER);");

        // Each row names its containing application_table row through folder_id.
        // user_serial_number defaults to -1, the same "no user" value the serializers use.
        db.execSQL("CREATE TABLE folders_table" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " folder_id INTEGER," +
                " page_index INTEGER," +
                " page_position INTEGER," +
                " name TEXT," +
                " package_name TEXT," +
                " intent TEXT," +
                " page_view TEXT," +
                " cellx INTEGER," +
                " celly INTEGER," +
                " spanx INTEGER," +
                " spany INTEGER," +
                " item_type TEXT," +
                " item_id TEXT DEFAULT -1," +
                " image BLOB DEFAULT NULL," +
                " package_resource_name TEXT DEFAULT NULL," +
                " icon_resource_name TEXT DEFAULT NULL," +
                " user_serial_number INTEGER DEFAULT -1);");

        // ON CONFLICT REPLACE makes an insert for an existing name, package and user combination
        // overwrite that row, so each combination keeps a single start_count row.
        db.execSQL("CREATE TABLE statistics_table" +
                " (_id INTEGER PRIMARY KEY UNIQUE," +
                " name TEXT," +
                " package_name TEXT," +
                " user_serial_number INTEGER DEFAULT -1," +
                " start_count INTEGER," +
                " UNIQUE (name, package_name, user_serial_number) ON CONFLICT REPLACE);");

        db.execSQL("CREATE TABLE badge_table" +
                " (_id INTEGER PRIMARY KEY UNIQUE," +
                " name TEXT," +
                " package_name TEXT," +
                " badge TEXT," +
                " badge_image_resource_name TEXT," +
                " UNIQUE (name, package_name) ON CONFLICT REPLACE);");

        db.execSQL("CREATE TABLE popular_genres_table" +
                " (_id INTEGER PRIMARY KEY, genre TEXT NOT NULL UNIQUE, clicks INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE dismissed_recommendations_table" +
                " (_id INTEGER PRIMARY KEY, package_name TEXT NOT NULL UNIQUE)");

        // page_view is UNIQUE, so there is one grid row per page view name, matching the key that
        // GridSerializer writes.
        db.execSQL("CREATE TABLE page_view_data_table" +
                " (_id INTEGER PRIMARY KEY, page_view TEXT NOT NULL UNIQUE, columns INTEGER," +
                " rows INTEGER, cell_width_port INTEGER, cell_height_port INTEGER," +
                " cell_width_land INTEGER, cell_height_land INTEGER, cells INTEGER DEFAULT 0);");

        // Runs after each application_table delete and removes the folders_table rows whose
        // folder_id equals the deleted _id. For example, deleting application row 7 also deletes
        // every folder row with folder_id 7.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS delete_id_folder_trigger" +
                " AFTER DELETE ON application_table" +
                " BEGIN" +
                " DELETE FROM folders_table" +
                " WHERE folder_id = old._id;" +
                " END;");
    }
}
