package com.velnenor.home.desktop.search;

/**
 * PageIterator for scrolling through pages sequentially.
 */
public final class LinearPageIterator extends PageIterator {

    /**
     * Default constructor.
     *
     * @param startIndex The index of the initial page position in {@link #mPagePositions}, where to
     *                   start the iteration.
     * @param pagePositions The page positions available.
     */
    public LinearPageIterator(int startIndex, int[] pagePositions) {
        super(startIndex, pagePositions);
    }

    /**
     * Get the next page to be iterated over.
     * @return The current page.
     */
    @Override
    public int next() {
        mNumberOfPagesIterated++;
        // Visits only the start index through the last one; positions before the start are never
        // returned.
        mCurrentIndex++;

        return mPagePositions[mCurrentIndex - 1];
    }

    /**
     * Check if there is another page to iterate on.
     * @return True if there is another page.
     */
    @Override
    public boolean hasNext() {
        // Bounded by the index rather than the page count, because the walk stops at the array
        // end.
        return (mCurrentIndex < mPagePositions.length);
    }
}
