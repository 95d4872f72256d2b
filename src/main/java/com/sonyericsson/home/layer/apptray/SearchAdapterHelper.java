package com.sonyericsson.home.layer.apptray;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.sonyericsson.drawable.FastBitmapDrawable;
import com.sonyericsson.home.data.ActivityInfo;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.InfoGroup;
import com.sonyericsson.home.layer.InfoGroupManager;
import com.sonyericsson.home.resourceload.ResourceLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helper class for searching the apptray model.
 */
public final class SearchAdapterHelper {
    private static final String COLUMN_INFO_UNIQUE_ID = "column_info_unique_id";
    private static final String[] PROJECTION = new String[] {
            "_id",
            COLUMN_INFO_UNIQUE_ID,
    };
    /**
     * Static state shared by all callers and keyed by Info unique id. An entry with a repeated id
     * replaces the earlier one.
     */
    private static final Map<Long, ModelEntry> sModelMap = new HashMap<Long, ModelEntry>();

    /**
     * Private constructor.
     */
    private SearchAdapterHelper() {
        // Do nothing.
    }

    /**
     * Stores the model.
     * @param appTrayModelManager The model manager.
     * @param resourceLoader The resource loader.
     * @param infoGroupManager The infoGroupManager.
     */
    public static void storeModel(
            AppTrayModelManager appTrayModelManager,
            ResourceLoader resourceLoader,
            InfoGroupManager infoGroupManager) {
        Collection<Info> infos = appTrayModelManager.getAllInfos();
        // Rebuilt from scratch. Top-level items and folder contents are both stored, and folder
        // contents are tagged with their folder.
        sModelMap.clear();
        for (Info info : infos) {
            addModelEntry(info, null, resourceLoader);
            if (info instanceof InfoGroup) {
                InfoGroup folder = (InfoGroup)info;
                List<Info> infosInFolder = infoGroupManager.getInfos(folder);
                if (infosInFolder != null) {
                    for (Info infoInFolder : infosInFolder) {
                        addModelEntry(infoInFolder, folder, resourceLoader);
                    }
                }
            }
        }
    }

    private static void addModelEntry(Info info, InfoGroup folder, ResourceLoader resourceLoader) {
        // The row id is the map size at insert time. A replaced duplicate leaves the size
        // unchanged, so the next entry gets the same id. For example, three entries with ids 0–2,
        // then a duplicate gets id 3, and the next new entry also gets 3.
        int id = sModelMap.size();
        long uniqueId = info.getUniqueId();
        ResourceLoader.InfoResources resources = resourceLoader.getCacheValue(info);
        String label = null;
        Bitmap icon = null;
        // Only folders and activities get a label; other Info kinds are never stored.
        if (info instanceof InfoGroup) {
            label = ((InfoGroup)info).getLabel();
        } else if (info instanceof ActivityInfo) {
            if (resources != null) {
                label = (String)resources.label;
            }
        }

        if (resources != null) {
            Drawable drawable = resources.icon;
            // Only bitmap-backed drawables yield an icon.
            if (drawable instanceof BitmapDrawable) {
                icon = ((BitmapDrawable)drawable).getBitmap();
            } else if (drawable instanceof FastBitmapDrawable) {
                icon = ((FastBitmapDrawable)drawable).getBitmap();
            }
        }

        // Entries without a label or icon are left out and never show in search.
        if (label != null && icon != null) {
            sModelMap.put(uniqueId, new ModelEntry(id, info, label, icon, folder));
        }
    }

    /**
     * Clears the model.
     */
    public static void clearModel() {
        sModelMap.clear();
    }

    /**
     * @param id The unique id of the info.
     * @return The Info.
     */
    public static Info getInfo(long id) {
        ModelEntry entry = sModelMap.get(id);
        Info info = null;
        if (entry != null) {
            info = entry.mInfo;
        }
        return info;
    }

    /**
     * Returns the folder in which the item is located.
     *
     * @param info The info to look for.
     * @return The folder or null if the info isn't located in a folder.
     */
    public static InfoGroup getFolderInWhichInfoIsLocated(Info info) {
        // A null info throws. Top-level or unknown items return null.
        ModelEntry entry = sModelMap.get(info.getUniqueId());
        InfoGroup folder = null;
        if (entry != null) {
            folder = entry.mFolder;
        }
        return folder;
    }

    /**
     * Filter and generate Cursor based on input String.
     *
     * @param input The input String.
     * @return The cursor.
     */
    public static Cursor getCursor(String input) {

        MatrixCursor cursor = new MatrixCursor(PROJECTION);

        // Null input gives an empty cursor. An empty string matches every label with at least one
        // word.
        if (input != null) {
            int inputLength = input.length();
            List<ModelEntry> firstTokenMatch = new ArrayList<ModelEntry>();
            List<ModelEntry> secondTokenMatch = new ArrayList<ModelEntry>();
            Collection<ModelEntry> entries = sModelMap.values();
            Collator collatorNonStrict = Collator.getInstance();
            // PRIMARY strength ignores case and accents, so "e" matches "É".
            collatorNonStrict.setStrength(Collator.PRIMARY);
            for (ModelEntry entry : entries) {
                String label = entry.mLabel;
                // Splits on whitespace; only the first two words are tested.
                StringTokenizer tokenizer = new StringTokenizer(label);
                if (tokenizer.hasMoreTokens()) {
                    // See if first token matches
                    String firstToken = tokenizer.nextToken();
                    // Prefix match: input "ca" matches the first word of "Camera".
                    if (firstToken.length() >= inputLength
                            && collatorNonStrict.equals(firstToken.substring(0, inputLength),
                            input)) {
                        firstTokenMatch.add(entry);
                    }
                }
                if (tokenizer.hasMoreTokens()) {
                    // See if second token matches
                    String secondToken = tokenizer.nextToken();
                    if (secondToken.length() >= inputLength
                            && collatorNonStrict.equals(secondToken.substring(0, inputLength),
                            input)) {
                        // Don't add if already added when checking first token
                        if (!firstTokenMatch.contains(entry)) {
                            secondTokenMatch.add(entry);
                        }
                    }
                }
            }
            // Now sort the lists of results alphabetically by label
            collatorNonStrict.setStrength(Collator.IDENTICAL);
            Comparator<ModelEntry> entryComparator = new Comparator<ModelEntry>() {
                @Override
                public int compare(ModelEntry before, ModelEntry after) {
                    return collatorNonStrict.compare(before.mLabel, after.mLabel);
                }
            };
            // Each group is sorted on its own, and first-word matches are listed before
            // second-word matches.
            Collections.sort(firstTokenMatch, entryComparator);
            Collections.sort(secondTokenMatch, entryComparator);

            // Finally insert the results in the cursor
            for (ModelEntry entry : firstTokenMatch) {
                // The unique id is stored as a string; getModelEntryFromCursor parses it back.
                cursor.newRow().add(Integer.valueOf(entry.mId))
                        .add(Long.toString(entry.mInfo.getUniqueId()));
            }
            for (ModelEntry entry : secondTokenMatch) {
                cursor.newRow().add(Integer.valueOf(entry.mId))
                        .add(Long.toString(entry.mInfo.getUniqueId()));
            }
        }
        return cursor;
    }

    /**
     * Get Info from the position of the Cursor.
     *
     * @param cursor The Cursor.
     * @return The Info.
     */
    public static Info getInfoFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mInfo : null;
    }

    /**
     * Get icon of Info from the position of the Cursor.
     *
     * @param cursor The Cursor.
     * @return The icon.
     */
    public static Bitmap getIconFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mIcon : null;

    }

    /**
     * Get the Label of Info from the position of the Cursor.
     *
     * @param cursor The Cursor.
     * @return The label.
     */
    public static String getLabelFromCursor(Cursor cursor) {
        ModelEntry modelEntry = getModelEntryFromCursor(cursor);
        return modelEntry != null ? modelEntry.mLabel : null;
    }

    /**
     * Get the ModelEntry from the position of the Cursor.
     *
     * @param cursor The Cursor.
     * @return The ModelEntry.
     */
    private static ModelEntry getModelEntryFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex(COLUMN_INFO_UNIQUE_ID);
        // The cursor must sit on a row from getCursor. If the model was cleared or rebuilt without
        // that id, null is returned.
        long id = Long.valueOf(cursor.getString(index));
        return sModelMap.get(id);
    }

    /**
     * Model entry.
     */
    private static class ModelEntry {
        private final int mId;
        private final Info mInfo;
        private final Bitmap mIcon;
        private final String mLabel;
        private final InfoGroup mFolder;

        public ModelEntry(int id, Info info, String label, Bitmap icon, InfoGroup folder) {
            mId = id;
            mInfo = info;
            mLabel = label;
            mIcon = icon;
            mFolder = folder;
        }
    }
}
