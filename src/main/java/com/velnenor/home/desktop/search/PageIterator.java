package com.velnenor.home.desktop.search;

/**
 * PageIterator class that has a next() method for determining which page to be iterated next.
 */
public abstract class PageIterator {
    /**
     * mCurrentIndex is moved by subclasses. mNumberOfPagesIterated counts calls to next() and is
     * what the default hasNext() bounds.
     */
    protected final int mStartIndex;
    protected final int[] mPagePositions;
    protected int mCurrentIndex;
    protected int mNumberOfPagesIterated;

    /**
     * Default constructor.
     *
     * @param startIndex The index of the initial page position in {@link #mPagePositions}, where to
     *                   start the iteration.
     * @param pagePositions The page positions available.
     */
    protected PageIterator(int startIndex, int[] pagePositions) {
        mStartIndex = startIndex;
        mPagePositions = pagePositions;
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Get the next page position to be iterated over.
     *
     * @return The current page to iterate on next.
     */
    public abstract int next();

    /**
     * Check if a page exists at the given index.
     *
     * @param currentIndex The index to check if it has value.
     * @return True if there is a page position at the given index in {@link #mPagePositions}.
     */
    protected final boolean isInValidRange(int currentIndex) {
        return  (currentIndex >= 0 && currentIndex < mPagePositions.length);
    }

    /**
     * Reset to the original state.
     */
    public void reset() {
        // Subclasses with their own walking state must extend this to restore it as well.
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Check if there is another page to iterate on.
     *
     * @return True if there is another page.
     */
    public boolean hasNext() {
        // Allows exactly as many next() calls as there are positions. It does not check
        // mCurrentIndex, so next() itself must keep the index inside the array.
        return (mNumberOfPagesIterated < mPagePositions.length);
    }

    /**
     * Searches for the requested page in the page positions.
     *
     * @param page The page to search for.
     *
     * @return whether the specified page exists in the page positions.
     */
    public final boolean searchPage(int page) {
        final int numPagePositions = mPagePositions.length;
        for (int i = 0; i < numPagePositions; i++) {
            if (mPagePositions[i] == page) {
                return true;
            }
        }

        return false;
    }
}
