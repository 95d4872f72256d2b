/*
 * Describes a page grid: its column and row counts, plus cell sizes for portrait and for
 * landscape. getCellWidth and getCellHeight pick the pair that matches the context's current
 * orientation. equals and hashCode compare only those six numbers, so two instances with the same
 * geometry count as equal; stageData is left out of equality, hashing and toString.
 */
package com.velnenor.home.storage;

import android.content.Context;

import com.velnenor.home.stage.StageGridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Object for keeping track of the grid cell data.
 */
public final class GridData {

    public final int columns;
    public final int rows;
    public final int cellWidthPort;
    public final int cellHeightPort;
    public final int cellWidthLand;
    public final int cellHeightLand;
    /**
     * Each instance gets its own StageGridData, which plays no part in equality or hashing.
     */
    public final StageGridData stageData = new StageGridData();

    public GridData(int columns, int rows, int cellWidthPort, int cellHeightPort,
                    int cellWidthLand, int cellHeightLand) {
        this.columns = columns;
        this.rows = rows;
        this.cellWidthPort = cellWidthPort;
        this.cellHeightPort = cellHeightPort;
        this.cellWidthLand = cellWidthLand;
        this.cellHeightLand = cellHeightLand;
    }

    public int getCellWidth(Context context) {
        // The orientation is checked on every call, so the result follows a rotation without
        // rebuilding the object.
        return LayoutUtils.isLandscapeOrientation(context) ? cellWidthLand : cellWidthPort;
    }

    public int getCellHeight(Context context) {
        return LayoutUtils.isLandscapeOrientation(context) ? cellHeightLand : cellHeightPort;
    }

    @Override
    public String toString() {
        return "GridData{" +
                "columns=" + columns +
                ", rows=" + rows +
                ", cellWidthPort=" + cellWidthPort +
                ", cellHeightPort=" + cellHeightPort +
                ", cellWidthLand=" + cellWidthLand +
                ", cellHeightLand=" + cellHeightLand +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridData gridData = (GridData) o;

        if (columns != gridData.columns) return false;
        if (rows != gridData.rows) return false;
        if (cellWidthPort != gridData.cellWidthPort) return false;
        if (cellHeightPort != gridData.cellHeightPort) return false;
        if (cellWidthLand != gridData.cellWidthLand) return false;
        if (cellHeightLand != gridData.cellHeightLand) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the six numbers. For example, 4 columns, 3 rows and all
        // sizes 0 give 4, then 127, 3937, 122047, 3783457 and finally 117287167.
        int result = columns;
        result = 31 * result + rows;
        result = 31 * result + cellWidthPort;
        result = 31 * result + cellHeightPort;
        result = 31 * result + cellWidthLand;
        result = 31 * result + cellHeightLand;
        return result;
    }
}
