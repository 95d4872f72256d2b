/*
 * Checks grid distances and span parsing. The distance cases imply cells 100 wide and 120 high.
 * They also imply the result is the squared distance from a point to the centre of the cells a
 * span covers.
 */
package com.velnenor.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // needs no launcher start
public class GridTest {

    @Test
    public void distanceIsMeasuredToTheCentreOfTheSpannedCells() {
        Grid grid = new Grid(4, 5, 100, 120);

        assertEquals(0, grid.calculateDistance(150, 60, 1, 0, 1, 1));
        // A 2 by 2 span from column 1, row 0 covers x 100 to 300 and y 0 to 240. Its centre is
        // 200,120, so the distance is 0.
        assertEquals(0, grid.calculateDistance(200, 120, 1, 0, 2, 2));
        // From 100,0 to the centre of cell 1,0 at 150,60 is 50 across and 60 down. These are
        // squared and summed, with no square root taken.
        assertEquals(50 * 50 + 60 * 60, grid.calculateDistance(100, 0, 1, 0, 1, 1));
        assertTrue(grid.calculateDistance(150, 60, 1, 0, 1, 1)
                < grid.calculateDistance(150, 60, 2, 0, 1, 1));
    }

    @Test
    public void spanIsParsedFromColumnsByRowsOrRejected() {
        assertEquals(new GridSpan(2, 3), GridSpan.parseGridSpan("2x3"));
        assertNull(GridSpan.parseGridSpan("two by three"));
        // A column count too large for an int must give null rather than an exception.
        assertNull(GridSpan.parseGridSpan("99999999999x2"));
    }
}
