package com.sonyericsson.util;

import com.sonyericsson.home.data.Info;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Class for a list divided into pages of a certain limited size.
 * Does not support adding new pages anywhere but at the end.
 *
 * @param <V> The type of the values in the list.
 */
public class PagedList<V> implements Iterable<V> {
    // Paged Array Object
    private final ArrayList<ArrayList<V>> mPages;
    // Maximum page size
    private int mMaxPageSize;
    // Page index found by the last call to mapLocation(int)
    private int mMappedPageIndex;
    // Location on the page found by the last call to mapLocation(int)
    // Value of 0 denotes first page location
    private int mMappedPageLocation;

    /**
     * Initiates a list of pages with a maximum size.
     * @param maxPageSize The maximum size of pages in the list.
     */
    public PagedList(int maxPageSize) {
        // Create arrayList object for inserting arrayList objects.
        mPages = new ArrayList<ArrayList<V>>();
        // This is not validated. With 0, every page counts as full, so addLast throws
        // IllegalStateException. A negative value never equals a size, so pages are never full.
        mMaxPageSize = maxPageSize;
    }

    /**
     * Shallow copy clone of another PagedList.
     * @param model The original model to make a shallow copy of.
     */
    @SuppressWarnings("unchecked")
    public PagedList(PagedList<Info> model) {
        mPages = new ArrayList<ArrayList<V>>();
        mMaxPageSize = model.mMaxPageSize;
        for (ArrayList<Info> page : model.mPages) {
            // Page lists are copied but elements are shared. The unchecked cast means the copy
            // holds Info values whatever V is.
            mPages.add((ArrayList<V>) (page.clone()));
        }
    }

    /**
     * Initiates a list of pages with unlimited max size.
     */
    public PagedList() {
        // A page never reaches this size, so pages never fill.
        this(Integer.MAX_VALUE);
    }

    /**
     * @return The maxium size of a page in this PagedList
     */
    public int getMaxPageSize() {
        return mMaxPageSize;
    }

    /**
     * @return The number of pages.
     */
    public int getNumberOfPages() {
        return mPages.size();
    }

    /**
     * @return the total number number of elements in the PagedList
     */
    public int size() {
        int size = 0;
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            size += mPages.get(i).size();
        }
        return size;
    }

    /**
     * Adds a new empty page last.
     */
    public void addPageLast() {
        mPages.add(new ArrayList<V>());
    }

    /**
     * @param pageIndex .. an index to a page in list
     * @return the number of elements stored in the page with given index, 0 or above
     */
    public int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    /**
     * @param pageIndex .. an index to a page in list
     * @return true if number of elements are equal to max size of page else false
     */
    public boolean isPageFull(int pageIndex) {
        // Full means exactly the maximum. getPage returns the live list, so a page grown past the
        // maximum through it never counts as full again.
        return mPages.get(pageIndex).size() == mMaxPageSize;
    }

    /**
     * Returns the page at the given index.
     * @param pageIndex The page index (0-based).
     * @return The page at the index.
     */
    public List<V> getPage(int pageIndex) {
        // This is the stored list itself. Changes through it bypass the full-page checks.
        return mPages.get(pageIndex);
    }

    /**
     * Removes the page at the given index.
     * @param pageIndex The page index (0-based).
     * @return The removed page.
     */
    public List<V> removePage(int pageIndex) {
        // Later pages shift down one index.
        return mPages.remove(pageIndex);
    }

    /**
     * Adds a value at a location on a page.
     * @throws IllegalStateException if the page is full
     * @param pageIndex The page index (0-based).
     * @param pageLocation The location on the page.
     * @param value The value to add.
     */
    public void add(int pageIndex, int pageLocation, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        // pageLocation must lie in 0..size of the page, or ArrayList throws
        // IndexOutOfBoundsException.
        mPages.get(pageIndex).add(pageLocation, value);
    }

    /**
     * Adds a value to the end of a page.
     * @throws IllegalStateException if the page is full
     * @param pageIndex The page index (0-based).
     * @param value The value to add.
     */
    public void addToPage(int pageIndex, V value) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(value);
    }

    /**
     * Adds a value to the first location that has a null value or doesn't exist.
     * @param value Value to locate.
     */
    public void addInFirstAvailableLocation(V value) {
        boolean done = false; // Boolean to control if loops should be terminated.

        // Iterate through pages.
        int nPages = mPages.size();
        for (int i = 0; i < nPages && !done; i++) {
            ArrayList<V> page = mPages.get(i);

            // Pages are scanned in order, and each page is checked for a null gap first, then for
            // room at its end. Room on an earlier page wins over a gap on a later one.
            int firstNullLocation = page.indexOf(null);
            if (firstNullLocation != -1) {
                page.set(firstNullLocation, value);
                done = true;
            }

            if (!done && page.size() < getMaxPageSize()) {
                page.add(value);
                done = true;
            }
        }

        if (!done) {
            // Reached only when every page is full with no gaps, so addLast appends a new page.
            addLast(value);
        }
    }

    /**
     * Returns the cell value for a page index and location.
     *
     * @param pageIndex The page index (0-based).
     * @param pageLocation The location on the page.
     * @return cell value for indexes
     */
    public V get(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).get(pageLocation);
    }

    /**
     * Replaces the value in a page cell with a new one.
     * @param pageIndex The page index (0-based).
     * @param pageLocation The location on the page.
     * @param value The value to set.
     */
    public void set(int pageIndex, int pageLocation, V value) {
        mPages.get(pageIndex).set(pageLocation, value);
    }

    /**
     * Locates a page and a location for a value. The returned location is counted from
     * the start of the first page.
     * @param value Value to locate.
     * @return Location which points to page and location.
     */
    public Location locate(V value) {
        Location Location = null;
        // Null is never located, even when gaps exist.
        if (value != null) {
            int absoluteLocation = 0; // Current location relative to first page
            int pageSize = mPages.size();
            // Iterate through pages.
            for (int i = 0; i < pageSize; i++) {
                ArrayList<V> page = mPages.get(i);
                int size = page.size();
                for (int j = 0; j < size; j++) {
                    if (value.equals(page.get(j))) {
                        // pageLocation here is absolute, not on-page. Example: with pages of sizes
                        // 3 and 2, the second item of page 1 gives Location(1, 4). getLocation
                        // returns the on-page position instead.
                        Location = new Location(i, absoluteLocation + j);
                        break; // Break second for loop
                    }
                }
                // If a value was located, stop looking.
                if (Location != null) {
                    break; // Break first for loop
                }
                // Increment location
                absoluteLocation = absoluteLocation + size;
            }
        }
        return Location;
    }

    /**
     * Removes and returns a value by it's location.
     * @param pageIndex The page index (0-based).
     * @param pageLocation The location on the page.
     * @return The removed value.
     */
    public V remove(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).remove(pageLocation);
    }

    /**
     * Removes an value from this PagedList object. If the object existed in this PagedList object
     * it will be removed and the method will
     * return true, otherwise it will simply return false.
     * @param value The object to be removed.
     * @return True if this PagedList contained the specified element, otherwise false.
     */
    public boolean remove(V value) {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            // Only the first occurrence in page order is removed. Later items on that page shift
            // left, and pages are not rebalanced.
            if (mPages.get(i).remove(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes null values from pages.
     */
    public void removeGaps() {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            ArrayList<V> page = mPages.get(i);
            // remove(Object) drops one null per call. Items after a gap shift left, so pages can
            // end up shorter than the maximum.
            while (page.remove(null)) {
                // loop to remove all at once
            }
        }
    }

    /**
     * Checks if this PagedList is containing the specified value.
     *
     * @param value The value to look for.
     * @return True if the value is found in this PagedList, otherwise false.
     */
    public boolean contains(V value) {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            if (mPages.get(i).contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an absolute location to a page index and a location on that page by walking
     * through the pages. The result is read with {@link #getMappedPageIndex()} and
     * {@link #getMappedPageLocation()}.
     *
     * @param absolutePageLocation Absolute pageLocation to find corresponding page and page pageLocation for.
     */
    public void mapLocation(int absolutePageLocation) {
        // Empty pages are skipped. Example: with page sizes 3, 2 and 4, location 4 maps to page 1,
        // location 1. A location at or past the total size maps to pageIndex equal to the number
        // of pages, with the leftover as location.
        int remainingItems = absolutePageLocation;
        int pageIndex = 0;

        // iterate through the pages
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            int pageSize = mPages.get(i).size();
            if (remainingItems < pageSize) {
                break;
            }
            remainingItems -= pageSize;
            pageIndex++;
        }

        // The result is kept in fields, so the next call overwrites it.
        mMappedPageIndex = pageIndex;
        mMappedPageLocation = remainingItems;
    }

    /**
     * Maps an absolute location to a page index and a location on that page by walking
     * through the pages.
     *
     * @param absolutePageLocation Absolute pageLocation to find corresponding page and page pageLocation for.
     * @param outLocation an instance of Location in which page/location will be saved
     */
    public void mapLocation(int absolutePageLocation, Location outLocation) {
        int remainingItems = absolutePageLocation;
        int pageIndex = 0;

        // iterate through the pages
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            int pageSize = mPages.get(i).size();
            if (remainingItems < pageSize) {
                break;
            }
            remainingItems -= pageSize;
            pageIndex++;
        }

        // This does the same walk but writes into the caller's object and leaves the mapped fields
        // untouched.
        outLocation.pageIndex = pageIndex;
        outLocation.pageLocation = remainingItems;
    }

    /**
     * @return The page index from the last call to {@link #mapLocation(int)}.
     */
    public int getMappedPageIndex() {
        return mMappedPageIndex;
    }

    /**
     * @return The location on the page from the last call to {@link #mapLocation(int)}.
     */
    public int getMappedPageLocation() {
        return mMappedPageLocation;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            Iterator<ArrayList<V>> pageIterator;
            Iterator<V> elementIterator;
            {
                pageIterator = mPages.iterator();
            }

            @Override
            public boolean hasNext() {
                // This loops past empty pages, so hasNext is false only when every remaining page
                // is empty.
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (pageIterator.hasNext()) {
                        elementIterator = pageIterator.next().iterator();
                    } else {
                        return false;
                    }
                }
                return elementIterator.hasNext();
            }

            @Override
            public V next() {
                while (elementIterator == null || !elementIterator.hasNext()) {
                    if (pageIterator.hasNext()) {
                        elementIterator = pageIterator.next().iterator();
                    } else {
                        throw new NoSuchElementException();
                    }
                }
                return elementIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * Removes all the items in the lists and clears the pages.
     */
    public void clear() {
        int nPages = mPages.size();
        for (int i = 0; i < nPages; i++) {
            // Each page is cleared too, so lists earlier returned by getPage become empty, not
            // just detached.
            mPages.get(i).clear();
        }
        mPages.clear();
    }

    /**
     * Adds an item to the last page that is not full, if the last page is full or there are no pages,
     * a new last page is created.
     *
     * @param item the item to be added
     */
    public void addLast(V item) {
        // -1 when there are no pages.
        int pageIndex = getNumberOfPages() - 1;
        if (pageIndex == -1 || isPageFull(pageIndex)) {
            addPageLast();
            pageIndex++;
        }
        addToPage(pageIndex, item);
    }

    /**
     * Insets an item to a certain place in the list. If the target page is full, the last item
     * will be moved to the next page.
     *
     * @param targetPageIndex the index of an existing page
     * @param targetLocation the location on the page, will push items to the right if page is filled
     * @param item the item that will be added
     */
    public void insert(int targetPageIndex, int targetLocation, V item) {
        // Only existing pages are valid targets; a new page is created only to take overflow.
        if (targetPageIndex >= getNumberOfPages() || targetPageIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (isPageFull(targetPageIndex)) {
            // A full page has exactly max items, so this takes its last item. The item moves to
            // the front of the next page and may push that page's last item on in turn. Example:
            // with max 3, inserting x at 0,1 into [a,b,c],[d,e,f] gives [a,x,b],[c,d,e],[f].
            V itemAtLast = remove(targetPageIndex, getMaxPageSize() - 1);
            if (targetPageIndex + 1 >= getNumberOfPages()) {
                addPageLast();
            }
            // Recursion depth grows with the number of full pages that follow.
            insert(targetPageIndex + 1, 0, itemAtLast);
        }
        add(targetPageIndex, targetLocation, item);
    }

    /**
     * Returns the Location of an element in the PagedList. If the element does not appear in the
     * List, a null value will be returned.
     * @param element the element to find
     * @return an instance of Location pointing to the element
     */
    public Location getLocation(V element) {
        // Unlike locate, this returns the position on the page.
        Location location = null;
        if (element != null) {
            int numberOfPages = mPages.size();
            for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                ArrayList<V> page = mPages.get(pageIndex);
                int numberOfItems = page.size();
                for (int pageLocation = 0; pageLocation < numberOfItems; pageLocation++) {
                    if (element.equals(page.get(pageLocation))) {
                        location = new Location(pageIndex, pageLocation);
                        break;
                    }
                }
                if (location != null) {
                    break;
                }
            }
        }
        return location;
    }

    /**
     * Class that points to a page and a position relative to the pages in a PagedList object.
     */
    public static final class Location {
        /**
         * The index of the page where the location points to
         */
        public int pageIndex;

        /**
         * The location of the position on the page.
         */
        public int pageLocation;

        /**
         * Creates a new instance with location to the position.
         * @param pageIndex the index of the page
         * @param pageLocation the location on the page
         */
        Location(int pageIndex, int pageLocation) {
            this.pageIndex = pageIndex;
            this.pageLocation = pageLocation;
        }

        /**
         * Used as the out parameter of mapLocation.
         */
        public Location() {
        }

        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }
    }
}
