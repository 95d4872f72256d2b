package com.velnenor.home.search.entry;

import android.graphics.drawable.Drawable;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.Comparator;

/**
 * Represents results from a local search in one entity.
 */
public class LocalSearchEntry extends SearchEntry {

    public final Item mItem;

    public Drawable mIconDrawable;

    /**
     * PriorityComparator sorts lower values first, so this default puts the entry after any entry
     * given a smaller priority.
     */
    public int mSearchPriority = Integer.MAX_VALUE;

    public int mSuggestionsId = -1;

    /**
     * Weak, so the entry does not keep the model alive; get() returns null once the model is
     * collected.
     */
    public WeakReference<Model> mParentModel;

    private final FolderItem mFolderInWhichItemIsLocated;

    /**
     * Object constructor
     * @param model the model to which the item belongs
     * @param resultItem the item associated with this result.
     * @param folderInWhichItemIsLocated folder in which the item is located, if any.
     */
    public LocalSearchEntry(Model model, Item resultItem, FolderItem folderInWhichItemIsLocated) {
        // The label starts empty, so entries keeping it tie on label in PriorityComparator.
        super(SearchEntry.Type.LOCAL_APP_SEARCH_RESULT, "");
        mFolderInWhichItemIsLocated = folderInWhichItemIsLocated;
        mItem = resultItem;
        mIconDrawable = null;
        mParentModel = new WeakReference<Model>(model);
    }

    /**
     * Comparing based on item.
     * @param o object to compare to.
     * @return true if objects are the same
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equal only when both wrap equal items; with a null mItem the entry equals nothing but
        // itself.
        return o instanceof LocalSearchEntry && mItem != null ? mItem.equals(((LocalSearchEntry) o).mItem) : false;
    }

    /**
     * Hash the unique item.
     * @return hash value of item.
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares only mItem; a null mItem throws
        // NullPointerException here.
        return mItem.hashCode();
    }

    /**
     * Comparator to be used if sorting on priority. LocalSearchEntry with smaller priority
     * will be sorted before all other entries. If same priority, label will be sorted alphabetically
     */
    public static final class PriorityComparator implements Comparator {

        /*
         * Cached collator reducing overhead of calls to Collator below.
         */
        private final Collator mCollator = Collator.getInstance();

        /**
         * Construct PriorityComparator.
         */
        public PriorityComparator() {
            /*
            * Set how thorough comparison we want.
            */
            mCollator.setStrength(Collator.TERTIARY);
        }

        @Override
        public final int compare(Object obj1, Object obj2) {
            // The raw Comparator takes Object, so any other type in the list throws
            // ClassCastException.
            LocalSearchEntry entry1 = (LocalSearchEntry) obj1;
            LocalSearchEntry entry2 = (LocalSearchEntry) obj2;

            // Explicit comparisons instead of subtraction avoid int overflow with MAX_VALUE
            // priorities.
            if (entry1.mSearchPriority > entry2.mSearchPriority) {
                return 1;
            } else if (entry2.mSearchPriority > entry1.mSearchPriority) {
                return -1;
            }

            // TERTIARY strength lets case and accent differences break ties between labels.
            return this.mCollator.compare(entry1.mLabel, entry2.mLabel);
        }
    }
}
