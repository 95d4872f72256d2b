package com.velnenor.home.search;

import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a container for search entries.
 *
 * It is intended to be used as any other container.
 */
public final class SearchEntryContainer {

    /**
     * This list is the search entries that are to be published.
     */
    public final ArrayList<SearchEntry> mEntries = new ArrayList<SearchEntry>();

    /**
     * This list holds all the suggestions that is pending removal.
     */
    public final List<SuggestionEntry> mPendingRemovalSuggestions
            = new ArrayList<SuggestionEntry>();

    /**
     * Removes all entries in this container.
     */
    public final void clear() {
        // Both lists are emptied together, so no pending removal outlives the entries it belongs
        // to.
        mEntries.clear();
        mPendingRemovalSuggestions.clear();
    }

    /**
     * Returns the first local search entry in this container or null if none is found.
     *
     * @return The
     * {@link com.velnenor.home.search.entry.LocalAppEntry LocalAppEntry}.
     */
    public final LocalAppEntry getFirstLocalSearchEntry() {
        // This is a linear scan, and it returns the earliest match in list order.
        for (SearchEntry entry : mEntries) {
            if (entry.mType == SearchEntry.Type.LOCAL_APP_SEARCH_RESULT) {
                // The cast relies on every LOCAL_APP_SEARCH_RESULT entry being a LocalAppEntry.
                return (LocalAppEntry) entry;
            }
        }

        return null;
    }

    /**
     * Returns the entry in the specified position.
     *
     * @param position The position of the entry.
     * @return The SearchEntry.
     * @see java.util.ArrayList#get(int)
     */
    public final SearchEntry get(int position) {
        return mEntries.get(position);
    }

    /**
     * Adds all entries in the specified Collection to the end of this list.
     *
     * @param entries A collection containing the entires to add.
     * @param <T> The type of entry that is to be added.
     * @see java.util.ArrayList#addAll(java.util.Collection)
     */
    public final <T extends SearchEntry> void addAll(List<T> entries) {
        // Unlike add, this does not reject null elements.
        mEntries.addAll(entries);
    }

    /**
     * Adds all entries in the specified Collection to the front of this list.
     *
     * @param entries A collection containing the entires to add.
     * @param <T> The type of entry that is to be added.
     * @see java.util.ArrayList#addAll(int, java.util.Collection)
     */
    public final <T extends SearchEntry> void addAllToFront(List<T> entries) {
        // Added entries keep their own order and go before the existing ones. For example, [C]
        // plus [A, B] gives [A, B, C].
        mEntries.addAll(0, entries);
    }

    /**
     * Returns number of entries in this container.
     *
     * @return The entry count.
     */
    public final int getCount() {
        return mEntries.size();
    }

    /**
     * Adds the specified element to the end of this list.
     *
     * @param newEntry The element to be added.
     * @see java.util.ArrayList#add(Object)
     */
    public final void add(SearchEntry newEntry) {
        // Null is refused because callers read mType from every stored entry.
        if (newEntry == null) {
            throw new IllegalArgumentException();
        }

        mEntries.add(newEntry);
    }

    /**
     * Adds the specified element at the specified position in this list.
     *
     * @param position The position at which the specified element is to be added.
     * @param newEntry The element to be added.
     * @see java.util.ArrayList#add(int, Object)
     */
    public final void add(int position, SearchEntry newEntry) {
        if (newEntry == null) {
            throw new IllegalArgumentException();
        }

        // The position must be between 0 and the count, inclusive. Any other position throws
        // IndexOutOfBoundsException.
        mEntries.add(position, newEntry);
    }

    /**
     * Checks if this container contains an element with a specific type.
     *
     * @param type The type of element to search for.
     * @return true if the element is found.
     */
    public final boolean contains(SearchEntry.Type type) {
        for (SearchEntry entry : mEntries) {
            if (type == entry.mType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Remove all entries with any of the types in the provided list from this container.
     *
     * @param types The types of elements to remove.
     * @return true if any item is removed.
     */
    public final boolean removeTypes(SearchEntry.Type... types) {
        // An empty argument removes nothing and returns false.
        List<SearchEntry.Type> typesList = Arrays.asList(types);
        // Removal goes through the iterator so the list can shrink during the scan without a
        // ConcurrentModificationException.
        Iterator<SearchEntry> it = mEntries.iterator();
        boolean result = false;

        while (it.hasNext()) {
            SearchEntry entry = it.next();
            if (typesList.contains(entry.mType)) {
                it.remove();
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the specified element.
     *
     * @param entry The element.
     */
    public final void remove(SearchEntry entry) {
        // Only the first element that is equal to the argument is removed.
        mEntries.remove(entry);
    }

    /**
     * Removes the specified pending removal suggestion.
     *
     * @param entry The suggestion.
     * @see java.util.ArrayList#remove(Object)
     */
    public final void removePendingRemovalSuggestion(SuggestionEntry entry) {
        mPendingRemovalSuggestions.remove(entry);
    }

    /**
     * Gets the last position that the specified type exists.
     *
     * @param type The type to search for.
     * @return The position of the last occurrence of the type, or the entry count if the type
     * is not found.
     * @see java.util.ArrayList#lastIndexOf(Object)
     */
    public final int getLastPositionOfType(SearchEntry.Type type) {
        int size = mEntries.size();

        // If the type is absent, the result is the count rather than -1. For example, 5 entries
        // with no match give 5, which is the position just past the end.
        for (int i = size - 1; i >= 0; i--) {
            if (mEntries.get(i).mType == type) {
                return i;
            }
        }

        return size;
    }

    /**
     * Returns the position of the first entry of the specified type in this list.
     *
     * @param type The type to search for.
     * @return The position, or the entry count if the type is not found.
     * @see java.util.ArrayList#indexOf(Object)
     */
    public final int getFirstPositionOfType(SearchEntry.Type type) {
        // If the type is absent, the result is the count, the same as getLastPositionOfType.
        int size = mEntries.size();

        for (int i = 0; i < size; i++) {
            if (mEntries.get(i).mType == type) {
                return i;
            }
        }

        return size;
    }

    /**
     * Returns the index of the first occurrence of the specified element in this list.
     *
     * @param entry The element to search for.
     * @return The position.
     * @see java.util.ArrayList#indexOf(Object)
     */
    public final int indexOf(SearchEntry entry) {
        // Unlike the type lookups, this returns -1 when the entry is absent.
        return mEntries.indexOf(entry);
    }
}
