package com.velnenor.home.desktop.search;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Class containing utility methods and values related to the different search classes.
 */
public final class SearchUtil {

    /**
     * The PageIterator type which is wanted.
     */
    public static final class PageIteratorType {
        /**
         * Any other value is treated as LINEAR by getFirstVacantLocation.
         */
        public static final int DISTANCE = 1;
        public static final int LINEAR = 2;

        private PageIteratorType() {
        }
    }

    /**
     * Get the index of the passed page position.
     * @param page The page position to get the index of.
     * @param pagePositions All the desktop pages.
     * @return The index of the passed page position.
     */
    public static int getPageStartIndex(int page, int[] pagePositions) {
        // A page that is not in the array falls back to index 0, so the search then starts from
        // the first position.
        int startIndex = 0;
        for (int index = 0; index < pagePositions.length; index++) {
            if (pagePositions[index] == page) {
                startIndex = index;
                break;
            }
        }
        return startIndex;
    }

    /**
     * Get the first vacant available location, starting from the passed in page.
     * @param spanX How many columns wide the item we want to find a vacant location for is.
     * @param spanY How many rows high the item we want to find a vacant location for is.
     * @param items The items available in the desktop.
     * @param page The page to start searching from.
     * @param pagePositions All the pages on the desktop.
     * @param gridSpanX How many columns wide the grid is, which we search in.
     * @param gridSpanY How many rows high the grid is, which we search in.
     * @param pageIteratorType The type of page iterator to use, see {@link PageIteratorType}.
     * @return The first vacant location available from the starting page.
     */
    public static ItemLocation getFirstVacantLocation(int spanX, int spanY, List<Item> items,
            int page, int[] pagePositions, int gridSpanX, int gridSpanY, int pageIteratorType) {

        // Returns early because a start index of 0 would otherwise be read from an empty array.
        if (pagePositions.length == 0) {
            return null;
        }

        int startIndex = getPageStartIndex(page, pagePositions);

        PageIterator pageIterator;
        switch (pageIteratorType) {
            case PageIteratorType.DISTANCE:
                pageIterator = new DistanceBasedPageIterator(startIndex, pagePositions);
                break;
            case PageIteratorType.LINEAR:
            // Unknown iterator types fall through to the linear iterator.
            default:
                pageIterator = new LinearPageIterator(startIndex, pagePositions);
                break;
        }

        // Built fresh on every call, so the search always begins at the requested page.
        LinearVacantLocationSearcher locationSearcher =
                new LinearVacantLocationSearcher(gridSpanX, gridSpanY, items, spanX, spanY,
                pageIterator);

        return locationSearcher.getVacantLocation();
    }
}
