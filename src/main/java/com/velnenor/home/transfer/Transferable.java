package com.velnenor.home.transfer;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;

/**
 * Describes an object that can be transferred between holders. Used by the
 * transfer system.
 */
public interface Transferable {

    /**
     * @return The bitmap to show when transferring
     */
    public Bitmap getBitmap();

    /**
     * @return The component to show when transferring.
     */
    public Component getComponent();

    /**
     * @return The image for the component shown when transferring.
     */
    public Image getImage();

    /**
     * @return The scaling value for the image when presenting the component
     * in the holder.
     */
    public float getImageScaling();

    /**
     * @return The z position of the component in the world.
     */
    public float getWorldZ();

    /**
     * @return The column span for the item.
     */
    public int getColSpan();

    /**
     * @return The row span for the item.
     */
    public int getRowSpan();

    /**
     * @return The item being transferred.
     */
    public Item getItem();

    /**
     * @return True if the bitmap only contains the icon of the component,
     * for example when only the icon is used even if the component
     * contains both icon and label.
     */
    public boolean bitmapContainsIconOnly();

    /**
     * @return True if the drop hint bitmap has padding where there should
     * be no effects, for example shadows
     */
    public boolean bitmapHasPadding();

    /**
     * Set the bitmap to use as drop hint by the destination when hovering
     * over a hinting drop target.
     *
     * @param dropHintBitmap The bitmap to temporarily store
     */
    public void setDropHintBitmap(Bitmap dropHintBitmap);

    /**
     * @return The bitmap temporarily stored in this transferable, or null if
     * not set.
     */
    public Bitmap getDropHintBitmap();

    /**
     * Called if item being dragged is cancellable by user, i.e. when dropped
     * outside any regular drop target the item will be returned to where it
     * came from.
     */
    public void setIsCancellable();

    /**
     * @return True if item is cancellable by user, i.e. when dropped
     * outside any regular drop target the item will be returned to where it
     * came from.
     */
    public boolean isCancellable();

    /**
     * @return True if this transferable supports hinting for destinations,
     * if false a drop hint bitmap will not be used towards destinations
     */
    public boolean supportsHinting();
}
