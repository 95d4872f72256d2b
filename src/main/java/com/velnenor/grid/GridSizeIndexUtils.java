package com.velnenor.grid;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.home.settings.GridSizeSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Static utility methods related to grid size resource ids.
 */
public final class GridSizeIndexUtils {

    /**
     * Clamps the parameter index into a valid index within the acceptable interval according to
     * "possible_sorted_grid_sizes" within bounds. If index is inside bounds, but not matching any
     * valid size, the next larger valid one is returned, else the next smaller valid one, or if
     * neither is available, the largest valid.
     *
     * @param index
     *            The grid size resource id to limit into interval.
     * @param res
     *            Resources object
     * @return A valid grid size resource id if possible, or largest one if not.
     */
    public static int clampIndex(int index, Resources res) {
        // The list is rebuilt from resources on every call. It throws IllegalStateException if the
        // array is empty.
        List<Integer> sortedIndexList = getSortedIndexList(res);

        // Check if index already valid
        for (int sortedIndex : sortedIndexList) {
            if (sortedIndex == index) {
                return index;
            }
        }

        // Check interval bounds.
        int firstInterval = sortedIndexList.get(0);
        int lastInterval = sortedIndexList.get(sortedIndexList.size() - 1);
        // The first and last entries are used as the minimum and maximum index, so the resource
        // array must be in ascending index order.
        if (index < firstInterval) {
            return firstInterval;
        } else if (index > lastInterval) {
            return lastInterval;
        }

        // index inside bounds. Try to find nearest valid one

        int largerIndex = getNextLargerIndex(index, res);
        if (largerIndex != -1) {
            return largerIndex;
        }

        int smallerIndex = getNextSmallerIndex(index, res);
        if (smallerIndex != -1) {
            return smallerIndex;
        }

        return lastInterval;
    }

    public static int getNextLargerIndex(int index, Resources res) {
        final int size = GridSizeSetting.fromIndex(index).getNumberOfCells();
        final List<Integer> sortedList = getSortedIndexList(res);
        for (int i = 0; i < sortedList.size(); ++i) {
            int newIndex = sortedList.get(i);
            int newSize = GridSizeSetting.fromIndex(newIndex).getNumberOfCells();
            // Larger means at least two more cells: with 20 cells, 21 does not qualify but 22
            // does. The first match in list order is returned.
            if (newSize > size + 1) {
                return newIndex;
            }
        }
        return -1;
    }

    public static int getNextSmallerIndex(int index, Resources res) {
        final int size = GridSizeSetting.fromIndex(index).getNumberOfCells();
        final List<Integer> sortedList = getSortedIndexList(res);
        for (int i = sortedList.size() - 1; i >= 0; --i) {
            int newIndex = sortedList.get(i);
            int newSize = GridSizeSetting.fromIndex(newIndex).getNumberOfCells();
            // Mirrors getNextLargerIndex, scanning from the end: with 20 cells, 19 does not
            // qualify but 18 does.
            if (newSize + 1 < size) {
                return newIndex;
            }
        }
        return -1;
    }

    public static int getLargestIndex(Resources res) {
        List<Integer> indexList = getSortedIndexList(res);
        // Relies on the list being sorted, so the last entry is the largest.
        return indexList.get(indexList.size() - 1);
    }

    public static int getSmallestIndex(Resources res) {
        List<Integer> indexList = getSortedIndexList(res);
        return indexList.get(0);
    }

    private static List<Integer> getSortedIndexList(Resources res) {
        String[] idStrings = res.getStringArray(R.array.possible_sorted_grid_sizes);
        ArrayList<Integer> indexes = new ArrayList<Integer>(idStrings.length);
        for (int i = 0; i < idStrings.length; i++) {
            GridSizeSetting gridSize = GridSizeSetting.fromString(idStrings[i], res);
            indexes.add(gridSize.mIndex);
        }

        if (indexes.isEmpty()) {
            throw new IllegalStateException("Possible grid size list empty");
        }
        return indexes;
    }
}
