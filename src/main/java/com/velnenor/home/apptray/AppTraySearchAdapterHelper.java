/*
 * Keeps a static snapshot of the app tray's searchable entries and serves search results from it
 * as cursors of suggestion ids. storeModelInOwnOrder flattens the model's top-level activities and
 * folders, plus the activities inside each folder, into entries numbered in that order. It keeps
 * only the entries whose resource gives both a label and an icon. getCursor matches a normalized
 * query against those labels and returns the matching ids sorted, while getItem and the cursor
 * accessors resolve an id or row back to its entry. All methods share the one static map, so
 * results reflect the last store or clear call.
 */
package com.velnenor.home.apptray;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.resource.ActivityResource;
import com.velnenor.home.presenter.resource.FolderResource;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A helper class to provide data in the AppTray search drawer.
 */
public final class AppTraySearchAdapterHelper {

    /**
     * The cursor holds a single _id column, the column name Android cursor adapters require. Each
     * row carries only a search suggestion id, and everything else is looked up in sModelMap.
     */
    private static final String[] PROJECTION = new String[] {
            "_id"
    };

    /**
     * Maps search suggestion id to entry. Ids come from the flattening order, so the keys can have
     * gaps where an entry had no usable label or icon.
     */
    private static final SparseArray<ModelEntry> sModelMap = new SparseArray<ModelEntry>();
    /**
     * Placeholder returned for the no-match row whose id is Integer.MIN_VALUE. Its label and icon
     * are null, and since stored ids start at zero it cannot clash with a stored entry.
     */
    private static final ModelEntry sNoSearchSuggestionModelEntry = new ModelEntry(
            Integer.MIN_VALUE, null, null, null, null);

    /** To get rid of the diacritics in the search string */
    private static final Pattern REMOVE_DIACRITICALS_PATTERN =
            Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

    /**
     * Gets the items that will display in the search suggestions drawer,
     * and stores them for later use.
     * Certain items that are not displayed seperately in the search suggestion drawer
     * will also be stored.
     * @param model The AppTrayModel to ask for items.
     * @param folderManager Used to get the items in a folder.
     */
    public static void storeModelInOwnOrder(AppTrayModel model, FolderManager folderManager) {
        // The previous snapshot is dropped first so that ids from an earlier model cannot resolve
        // to stale entries.
        sModelMap.clear();
        List<ModelEntry> entryList = new ArrayList<ModelEntry>();

        List<Item> items = model.getItems();
        for (Item item : items) {
            if (item instanceof ActivityItem) {
                // The id is the entry's position in the flattened list, counted before any
                // filtering. For items [A, folder F holding B and C, D] the ids are A=0, F=1, B=2,
                // C=3 and D=4.
                entryList.add(new ModelEntry(entryList.size(), item, null));
                continue;
            }

            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                entryList.add(new ModelEntry(entryList.size(), folderItem, null));

                // Only activities inside a folder are added, each recording its folder so a caller
                // can locate it. Other item types inside a folder are skipped, and a null list
                // adds nothing.
                List<Item> folderItems = folderManager.getFolderItems(folderItem);
                if (folderItems != null) {
                    for (Item folderSubItem : folderItems) {
                        if (folderSubItem instanceof ActivityItem) {
                            entryList.add(new ModelEntry(entryList.size(), folderSubItem,
                                    folderItem));
                        }
                    }
                }
            }
        }

        for (ModelEntry modelEntry : entryList) {
            // Entries without a resource are skipped but keep their id, so in the example above a
            // missing resource for C leaves key 3 absent from the map.
            if (model.getResource(modelEntry.mItem) != null) {
                String label = null;
                Bitmap icon = null;

                ResourceItem resource = model.getResource(modelEntry.mItem);
                if (resource instanceof ActivityResource) {
                    ActivityResource activityResource = (ActivityResource) resource;
                    label = activityResource.getLabel();
                    icon = activityResource.getBitmap();
                }

                if (resource instanceof FolderResource) {
                    FolderResource folderResource = (FolderResource) resource;
                    label = folderResource.getLabel();
                    icon = folderResource.getBitmap();
                }

                // Only entries with both a label and an icon are stored, so every label the
                // comparator in getCursor compares is non-null.
                if (label != null && icon != null) {
                    modelEntry.mLabel = label;
                    modelEntry.mIcon = icon;
                    sModelMap.put(modelEntry.mSearchSuggestionId, modelEntry);
                }
            }
        }
    }

    /**
     * Clear the model data.
     */
    public static void clearModel() {
        sModelMap.clear();
    }

    /**
     * @return the Item stored for the given search suggestion id, or null if none.
     */
    public static Item getItem(int searchSuggestionId) {
        ModelEntry modelEntry = sModelMap.get(searchSuggestionId);
        return modelEntry != null ? modelEntry.mItem : null;
    }

    /**
     * Returns the folder holding the entry, or null for a top-level activity or folder and for ids
     * not in the map.
     */
    public static FolderItem getFolderInWhichItemIsLocated(int searchSuggestionId) {
        ModelEntry modelEntry = sModelMap.get(searchSuggestionId);
        return modelEntry != null ? modelEntry.mFolderInWhichItemIsLocated : null;
    }

    /**
     * Makes matching ignore hyphens, accents and case: hyphens are removed, NFD splits accented
     * letters into base letter plus combining mark, the marks are stripped and the result is
     * lowercased, so "Café-Bar" becomes "cafebar". A null input becomes the empty string.
     */
    private static String normalizeString(String str) {
        if (str != null) {
            str = str.replaceAll("-", "");
        } else {
            str = "";
        }
        String normalized = Normalizer.normalize(str, Normalizer.Form.NFD);
        return REMOVE_DIACRITICALS_PATTERN.matcher(normalized).replaceAll("").toLowerCase();
    }

    /**
     * Gets a cursor for the AppTraySearchCursorAdapter.
     *
     * @param searchQuery The query to take into account
     * to get the results for the search suggestions.
     * @return A Matrix Cursor with the id's for the search suggestion items
     * in specific order.
     */
    public static Cursor getCursor(String searchQuery) {
        MatrixCursor cursor = new MatrixCursor(PROJECTION);
        if (searchQuery != null) {
            // Query and labels go through the same normalization, so "cafe" matches "Café". A
            // query that normalizes to empty, such as "-", is a prefix of every label and matches
            // all stored entries with priority 0.
            final String query = normalizeString(searchQuery);

            List<ModelEntry> sortList = new ArrayList<ModelEntry>();
            int numberOfModelEntries = sModelMap.size();
            for (int i = 0; i < numberOfModelEntries; i++) {

                ModelEntry modelEntry = sModelMap.valueAt(i);
                String label = normalizeString(modelEntry.mLabel);
                if (label.startsWith(query)) {
                    // Starting with the same letters sorts first.
                    modelEntry.mSearchPriority = 0;
                    sortList.add(modelEntry);
                } else if (label.contains(query)) {
                    // Containing the same letters sorts later.
                    modelEntry.mSearchPriority = 1;
                    sortList.add(modelEntry);
                }
            }
            // Orders by priority, then by the original label ignoring case. For query "ma", labels
            // Maps, Gmail and Mail sort as Mail and Maps (priority 0, alphabetical), then Gmail
            // (priority 1, substring match).
            Comparator<ModelEntry> c = new Comparator<ModelEntry>() {
                @Override
                public int compare(ModelEntry lhs, ModelEntry rhs) {
                    int lhsPriority = lhs.mSearchPriority;
                    int rhsPriority = rhs.mSearchPriority;
                    return lhsPriority > rhsPriority ? 1 : rhsPriority > lhsPriority ? -1 : lhs.mLabel.compareToIgnoreCase(rhs.mLabel);
                }
            };
            Collections.sort(sortList, c);
            for (ModelEntry modelEntry : sortList) {
                cursor.newRow()
                .add(modelEntry.mSearchSuggestionId);
            }

            // A non-empty query with no match yields one row holding Integer.MIN_VALUE, which the
            // accessors below map to the placeholder entry so the list can show a no-match
            // message. A null query returns an empty cursor.
            if (searchQuery.length() > 0 && cursor.getCount() == 0) {
                cursor.newRow()
                .add(Integer.MIN_VALUE);
            }
        }
        return cursor;
    }

    public static Bitmap getIconFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mIcon : null;
    }

    public static String getLabelFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mLabel : null;
    }

    public static int getSearchSuggestionIdFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mSearchSuggestionId : Integer.MIN_VALUE;
    }

    /**
     * Reads the id from the cursor's current row, so the cursor must already be positioned on a
     * row. Returns the placeholder for the no-match id, and null when the id is no longer in the
     * map, for example after clearModel.
     */
    private static ModelEntry getModelEntryFromCursor(final Cursor cursor) {
        final int idColumn = cursor.getColumnIndex("_id");
        final int searchSuggestionId = cursor.getInt(idColumn);
        return searchSuggestionId == Integer.MIN_VALUE ? sNoSearchSuggestionModelEntry : sModelMap.get(searchSuggestionId);
    }

    /**
     * One searchable entry. Id, item and folder are fixed at creation; label and icon are filled
     * in by storeModelInOwnOrder, and the priority is overwritten by each getCursor call.
     */
    private static class ModelEntry {
        public final int mSearchSuggestionId;
        public final Item mItem;
        public final FolderItem mFolderInWhichItemIsLocated;
        public String mLabel;
        public Bitmap mIcon;
        /**
         * Lower values sort first: 0 for a prefix match, 1 for a substring match.
         */
        private int mSearchPriority = Integer.MAX_VALUE;

        public ModelEntry(int searchSuggestionId, Item item, String label, Bitmap icon,
                FolderItem folderInWhichItemIsLocated) {
            mSearchSuggestionId = searchSuggestionId;
            mItem = item;
            mLabel = label;
            mIcon = icon;
            mFolderInWhichItemIsLocated = folderInWhichItemIsLocated;
        }

        public ModelEntry(int searchSuggestionId, Item item,
                FolderItem folderInWhichItemIsLocated) {
            this(searchSuggestionId, item, null, null, folderInWhichItemIsLocated);
        }
    }

}
