package com.velnenor.home.transfer;

/**
 * Simple class to keep the location Information of a dropped item.
 */
public final class DropLocation {
    /**
     * The x-position of the dropped item when it was dropped.
     */
    public final float positionX;
    /**
     * The y-position of the dropped item when it was dropped.
     */
    public final float positionY;
    /**
     * The z-position of the dropped item when it was dropped.
     */
    public final float positionZ;
    /**
     * The scaling of the dropped item when it was dropped.
     */
    public final float scaling;

    /**
     * Standard constructor.
     * @param positionX The x-position of the dropped item.
     * @param positionY The y-position of the dropped item.
     * @param positionZ The z-position of the dropped item.
     * @param scaling The scaling of the dropped item.
     */
    public DropLocation(final float positionX, final float positionY, final float positionZ, final float scaling) {
        // Values are final, so they keep the state at drop time even if the item later moves or
        // scales.
        this.positionX = positionX;
        this.positionY = positionY;
        this.positionZ = positionZ;
        this.scaling = scaling;
    }

    @Override
    public String toString() {
        return "DropLocation [positionX=" + positionX + ", positionY=" + positionY + ", positionZ=" + positionZ + ", scaling=" + scaling + "]";
    }



}
