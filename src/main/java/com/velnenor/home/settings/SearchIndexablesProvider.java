/*
 * Answers settings search with entries for this launcher: getType and query match the URI against
 * three paths under one authority, and only the raw-data path returns rows. Those rows are four
 * fixed entries, one each for the grid size, pane transition, widget and shortcut pickers, each
 * carrying a MAIN intent aimed at a class in this app's package. The XML-resource and
 * non-indexable-key paths return null, unknown paths throw, and insert, delete and update always
 * throw.
 */
package com.velnenor.home.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sonyericsson.home.R;

/**
 * System Indexables Provider class to index some entries in settings for search.
 */
public class SearchIndexablesProvider extends ContentProvider {

    /**
     * Column names for the raw cursor; addRow fills cells by these names.
     */
    private static final String[] INDEXABLES_RAW_COLUMNS = new String[] {
        "rank",
        "title",
        "summaryOn",
        "summaryOff",
        "entries",
        "keywords",
        "screenTitle",
        "className",
        "iconResId",
        "intentAction",
        "intentTargetPackage",
        "intentTargetClass",
        "key",
        "user_id",
        "payload_type",
        "payload"
    };

    /**
     * Codes returned by sMatcher for the three supported paths; getType and query both switch on
     * them.
     */
    private static final int XML_RES = 1;
    private static final int RAW_DATA = 2;
    private static final int NON_INDEXABLE_KEY = 3;

    /**
     * NO_MATCH makes unregistered URIs match to -1, which falls to the default branches and throws
     * IllegalArgumentException.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("com.velnenor.home.settings.searchindexablesprovider", "settings/indexables_xml_res", XML_RES);
        sMatcher.addURI("com.velnenor.home.settings.searchindexablesprovider", "settings/indexables_raw", RAW_DATA);
        sMatcher.addURI("com.velnenor.home.settings.searchindexablesprovider", "settings/non_indexables_key", NON_INDEXABLE_KEY);
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case XML_RES:
                return "vnd.android.cursor.dir/indexables_xml_res";

            case RAW_DATA:
                return "vnd.android.cursor.dir/indexables_raw";

            case NON_INDEXABLE_KEY:
                return "vnd.android.cursor.dir/non_indexables_key";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sMatcher.match(uri)) {
            case XML_RES: {

                return null;
            }

            case RAW_DATA: {
                // The column array is cloned so the cursor gets its own copy of the static names;
                // the capacity of 4 fits the four rows built below.
                final MatrixCursor cursor = new MatrixCursor(INDEXABLES_RAW_COLUMNS.clone(), 4);
                // Titles and summaries are read from the provider's context, so they follow that
                // context's current resources.
                final Resources resources = getContext().getResources();

                // add grid settings entry
                final MatrixCursor.RowBuilder gridRow = cursor.newRow();
                // Ranks run from -100 to -103 in the order the rows are built. The class names are
                // the same strings SystemSettingsRequestedState maps to picker states; for
                // example, GridSizePicker gives 2.
                addRow(gridRow, "com.velnenor.home.GridSizePicker", -100,
                        resources.getString(R.string.settings_grid_size_title),
                        resources.getString(R.string.settings_grid_size_summary),
                        R.drawable.grid_size);

                final MatrixCursor.RowBuilder transitionsRow = cursor.newRow();
                addRow(transitionsRow, "com.velnenor.home.PaneTransitionPicker", -101,
                        resources.getString(R.string.settings_pane_transitions_title),
                        resources.getString(R.string.settings_pane_transitions_summary),
                        R.drawable.transitions);

                final MatrixCursor.RowBuilder widgetRow = cursor.newRow();
                addRow(widgetRow, "com.velnenor.home.WidgetPicker", -102,
                        resources.getString(R.string.settings_widgets_title),
                        resources.getString(R.string.settings_widgets_summary),
                        R.drawable.widgets);

                final MatrixCursor.RowBuilder shortcutRow = cursor.newRow();
                addRow(shortcutRow, "com.velnenor.home.ShortcutPicker", -103,
                        resources.getString(R.string.settings_shortcuts_title),
                        resources.getString(R.string.settings_shortcuts_summary),
                        R.drawable.shortcuts);

                return cursor;
            }

            // Nothing is reported as non-indexable.
            case NON_INDEXABLE_KEY:
                return null;

            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }

    }

    /**
     * Helper method to add a row in the indexables query.
     *
     * @param rowToAdd which row to add
     * @param className which activity to start
     * @param rank weight
     * @param title of entry
     * @param summary of entry
     * @param iconId drawable id for icon of entry
     */
    private void addRow(MatrixCursor.RowBuilder rowToAdd, String className, int rank, String title,
            String summary, int iconId) {
        // Only eight of the sixteen columns are set, and the rest stay null. The title doubles as
        // the keywords, and summaryOn carries the summary while summaryOff is left unset.
        rowToAdd.add("rank", rank)
                .add("title", title)
                .add("summaryOn", summary)
                .add("keywords", title)
                .add("iconResId", iconId )
                .add("intentAction", Intent.ACTION_MAIN)
                .add("intentTargetPackage", getContext()
                        .getPackageName())
                .add("intentTargetClass", className);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: each of the three write methods throws
        // UnsupportedOperationException for any URI.
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Update not supported");
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, so creation always reports success.
        return true;
    }
}
