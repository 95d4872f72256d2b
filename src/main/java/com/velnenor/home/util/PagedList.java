package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Representation of a list of objects as a set of pages.
 * <p>
 * The pages have a maximum number of elements.
 */
public final class PagedList<V> implements Iterable<V> {

    /**
     * Location in pages - this is an out parameter to avoid boxing of integers.
     */
    public static final class Location {

        /**
         * Both fields are written by mapLocation, so one instance can be reused across calls.
         */
        public int pageIndex;

        public int pageLocation;

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }

    }

    public final int mMaxPageSize;
    public final ArrayList<ArrayList<V>> mPages;

    /**
     * Constructor.
     * @param maxPageSize the maximum number of elements on a page
     */
    public PagedList(int maxPageSize) {
        // maxPageSize should be at least 1; a page counts as full only when its size equals this
        // value exactly.
        mMaxPageSize = maxPageSize;
        mPages = new ArrayList<ArrayList<V>>();
    }

    /**
     * Constructor. Sets size to no limit (i.e. {@code Integer.MAX_VALUE}).
     */
    public PagedList() {
        // Let's have maxPageSize == Integer.MAX_VALUE represent unlimited
        this(Integer.MAX_VALUE);
    }

    /**
     * Gets the number of elements in the list.
     * @return the number of elements in the list
     */
    public int size() {
        int size = 0;
        for (int i = 0, count = mPages.size(); i < count; i++) {
            size += mPages.get(i).size();
        }
        return size;
    }

    /**
     * Adds last page.
     * @return the index of the added page
     */
    public int addPageLast() {
        int pageIndex = mPages.size();
        mPages.add(new ArrayList<V>());
        return pageIndex;
    }

    /**
     * @param pageIndex the page, >= 0
     * @return the number of elements on the page
     */
    public int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    private boolean isPageFull(int pageIndex) {
        // With the no-argument constructor the limit is Integer.MAX_VALUE, so pages never fill in
        // practice.
        return mPages.get(pageIndex).size() == mMaxPageSize;
    }

    /**
     * Add an element on the specified page.
     * @param pageIndex the page, >= 0
     * @param element the element to append
     */
    public void addToPage(int pageIndex, V element) {
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(element);
    }

    /**
     * Gets element at the specified location.
     * @param pageIndex the page, >= 0
     * @param pageLocation the index on the page, >= 0
     * @return the element at the specified location
     */
    public V get(int pageIndex, int pageLocation) {
        return mPages.get(pageIndex).get(pageLocation);
    }

    /**
     * Replaces the element at the specified location with the specified element.
     * @param pageIndex the page, >= 0
     * @param pageLocation the location on the page, >= 0
     * @param element the element to replace with
     */
    public void set(int pageIndex, int pageLocation, V element) {
        mPages.get(pageIndex).set(pageLocation, element);
    }

    /**
     * Removes a specified element.
     * @param element the element to remove
     * @return <code>true</code> if removed
     */
    public boolean remove(V element) {
        // Removes only the first equal element, searching pages in order. Pages are not rebalanced
        // and may be left short or empty.
        for (int i = 0, count = mPages.size(); i < count; i++) {
            ArrayList<V> page = mPages.get(i);
            if (page.remove(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all {@code null} references from the pages.
     */
    public void removeGaps() {
        // Like remove, this leaves pages short without moving elements between them.
        for (int i = 0, count = mPages.size(); i < count; i++) {
            ArrayList<V> page = mPages.get(i);
            while (page.remove(null)) {
                // Just remove them
            }
        }
    }

    /**
     * Gets the position based on the linear list of all elements on all pages.
     * @param linearPosition the position, >= 0
     * @param location output parameter for resulting pagePosition
     */
    public void mapLocation(int linearPosition, Location location) {
        // Pages are consumed in order. With page sizes [3, 0, 2], position 3 maps to page 2,
        // location 0, skipping the empty page. A position at or past size() yields pageIndex equal
        // to the page count.
        int currentPageIndex = 0;
        for (int i = 0, count = mPages.size(); i < count; i++) {
            int pageSize = mPages.get(i).size();

            if (linearPosition < pageSize) {
                break;
            }
            linearPosition -= pageSize;
            currentPageIndex++;
        }

        location.pageIndex = currentPageIndex;
        location.pageLocation = linearPosition;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {

            private final Iterator<ArrayList<V>> mPageIterator = mPages.iterator();
            private Iterator<V> mLocalIterator;

            @Override
            public boolean hasNext() {
                // Skips empty pages until one has elements or all pages are consumed.
                while (mLocalIterator == null || !mLocalIterator.hasNext()) {
                    if (!mPageIterator.hasNext()) {
                        return false;
                    }
                    mLocalIterator = mPageIterator.next().iterator();
                }
                return mLocalIterator.hasNext();
            }

            @Override
            public V next() {
                while (mLocalIterator == null || !mLocalIterator.hasNext()) {
                    if (!mPageIterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    mLocalIterator = mPageIterator.next().iterator();
                }
                return mLocalIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Appends the specified element to the end of the last page. If the last page is full, we add
     * a new page first.
     * @param element the element to append
     */
    public void addLast(V element) {
        // Only the last page is checked; room on earlier pages is not used.
        int pageIndex = mPages.size() - 1;
        if (pageIndex == -1 || isPageFull(pageIndex)) {
            pageIndex++;
            addPageLast();
        }
        addToPage(pageIndex, element);
    }

    /**
     * Inserts the specified element at the specified location.
     * @param pageIndex the page, >= 0
     * @param pageLocation the index on the page, >= 0
     * @param element the element to insert
     */
    public void insert(int pageIndex, int pageLocation, V element) {

        if (pageIndex >= mPages.size() || pageIndex < 0) {
            throw new IndexOutOfBoundsException();
        }

        // A full page pushes its last element to the front of the next page. This recurses down
        // the pages and adds a page at the end when needed. With max 3, inserting x at (0, 1) into
        // [a, b, c][d, e, f] gives [a, x, b][c, d, e][f].
        if (isPageFull(pageIndex)) {
            V poppedOffItem = mPages.get(pageIndex).remove(mMaxPageSize - 1);

            // Is this the last page? If so we have to add a new page
            if (!(pageIndex + 1 < mPages.size())) {
                addPageLast();
            }
            insert(pageIndex + 1, 0, poppedOffItem);
        }

        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        // After a pop the page holds mMaxPageSize - 1 elements, so on a full page pageLocation may
        // be at most mMaxPageSize - 1.
        mPages.get(pageIndex).add(pageLocation, element);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "PagedList{" +
                "maxPageSize=" + mMaxPageSize +
                ", pages=" + mPages +
                '}';
    }
}
