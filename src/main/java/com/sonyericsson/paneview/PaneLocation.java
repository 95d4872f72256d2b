package com.sonyericsson.paneview;

import android.graphics.Rect;

import com.sonyericsson.util.Recyclable;

import java.util.ArrayList;

/**
 * Contains the location of an item inside a pane in a {@link PaneView}. Also
 * stores which pane the item is. The location is defined by a rectangle.
 */
public class PaneLocation implements Recyclable {

    /** Which pane the item belongs to. */
    public int pane;

    /**
     * How deep in the z-order the item should be. An item with higher zOrder
     * should be drawn on top of items with a lower value.
     */
    public int zOrder;

    /** The location of the item in the pane */
    public Rect drawRect = new Rect();

    /**
     * A shared, unbounded, unsynchronized pool. Instances must be obtained and recycled on one
     * thread.
     */
    private static ArrayList<PaneLocation> sRecycledLocations = new ArrayList<PaneLocation>();

    /**
     * Obtains a PaneLocation object from the recycler (if possible)
     * @return A PaneLocation object
     */
    public static PaneLocation obtain() {
        if (sRecycledLocations.isEmpty()) {
            return new PaneLocation();
        } else {
            // Taking from the end avoids shifting the list.
            return sRecycledLocations.remove(sRecycledLocations.size() - 1);
        }
    }

    /**
     * Constructor.
     */
    private PaneLocation() {
    }

    /**
     * Sets the locations position and size.
     * @param loc The location used to set the values from.
     */
    public void set(PaneLocation loc) {
        pane = loc.pane;
        zOrder = loc.zOrder;
        drawRect.set(loc.drawRect);
    }

    /**
     * Compares the size with another PaneLocation.
     * @param loc PaneLocation to compare to.
     * @return true if the size is the same as that of the other PaneLocation.
     */
    public boolean sizeEquals(PaneLocation loc) {
        // Only width and height are compared. Position, pane and zOrder are ignored.
        if (this == loc) {
            return true;
        }

        if (loc == null) {
            return false;
        }

        if (drawRect == null) {
            if (loc.drawRect != null) {
                return false;
            }
        } else if (loc.drawRect == null) {
            return false;
        } else if (drawRect.width() != loc.drawRect.width()
                || drawRect.height() != loc.drawRect.height()) {
            return false;
        }

        return true;
    }

    /**
     * zOrder is not reset, so callers must set it after obtain. Recycle an instance only once and
     * stop using it afterwards, because the pool hands it out again.
     */
    @Override
    public void recycle() {
        drawRect.setEmpty();
        pane = 0;
        sRecycledLocations.add(this);
    }

    /**
     * Throws, so a PaneLocation must not be used as a key in a hash-based map or set.
     */
    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    /**
     * Equality uses pane and drawRect only. zOrder is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PaneLocation other = (PaneLocation)obj;
        if (drawRect == null) {
            if (other.drawRect != null) {
                return false;
            }
        } else if (!drawRect.equals(other.drawRect)) {
            return false;
        }
        if (pane != other.pane) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Pane " + pane + " - " + drawRect;
    }
}
