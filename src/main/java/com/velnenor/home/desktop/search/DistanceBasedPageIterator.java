package com.velnenor.home.desktop.search;

/**
 * PageIterator for scrolling through the pages by distance from the initial page.
 */
public final class DistanceBasedPageIterator extends PageIterator {

    private final int mInitSign;
    private int mIndexDelta;
    private int mSign;

    /**
     * Default constructor.
     *
     * @param startIndex The index of the initial page position in {@link #mPagePositions}, where to
     *                   start the iteration.
     * @param pagePositions The page positions available.
     */
    public DistanceBasedPageIterator(int startIndex, int[] pagePositions) {
        super(startIndex, pagePositions);

        // Starting with -1 makes the first step go to the lower index.
        mInitSign = -1;
        mSign = mInitSign;
        mIndexDelta = 0;
    }

    /**
     * Get the next page to be iterated over.
     * @return The current page.
     */
    @Override
    public int next() {
        // The first call returns the start page without moving. Later calls alternate sides at
        // growing distance, so start index 2 of 5 gives 2, 1, 3, 0, 4.
        if (mIndexDelta > 0) {
            //calculate next index according to sign and index. Change sign.
            mCurrentIndex += (mSign * mIndexDelta);
            mSign = -mSign;
            // When one side runs out, it steps the same distance past the start on the other side.
            // Start 0 of 3 gives 0, 1, 2.
            if (!isInValidRange(mCurrentIndex)) {
                //recalculate next index as current index is out of range.
                mIndexDelta++;
                mCurrentIndex += (mSign * mIndexDelta);
                //Change sign after recalculation mechanism
                mSign = -mSign;
            }
        }

        mNumberOfPagesIterated++;
        mIndexDelta++;

        return mPagePositions[mCurrentIndex];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        super.reset();

        mSign = mInitSign;
        mIndexDelta = 0;
    }
}
