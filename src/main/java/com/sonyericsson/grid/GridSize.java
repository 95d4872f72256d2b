package com.sonyericsson.grid;

/**
 * A simple class that represents the size of a grid. This is used to pass
 * arguments with the correct names to a constructor.
 */
public class GridSize {
    /**
     * Grid size in cells. Grid reads these fields live on every call.
     */
    public int rows;

    public int cols;
}
