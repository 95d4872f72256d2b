package com.sonyericsson.grid;

/**
 * Simple class that represents the location of a cell on a grid.
 */
public class GridLocation {
    /**
     * Zero-based cell indices, as filled in from pixel positions by Grid.calculateGridLocation.
     */
    public int col;

    public int row;
}
