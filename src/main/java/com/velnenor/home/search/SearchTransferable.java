/*
 * Holds a search result that is being dragged, with its item, icon bitmap, view component and
 * image scaling fixed when it is built. The only value that changes later is the drop hint bitmap.
 * The overrides report a fixed 1x1 span, an icon-only bitmap without padding, a world Z of 0, and
 * that the item can always be cancelled and supports hinting.
 */
package com.velnenor.home.search;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;
import com.velnenor.home.transfer.Transferable;

/**
 * A {@link Transferable} for searching.
 */
public final class SearchTransferable implements Transferable {
    private final Item mItem;
    private final float mImageScaling;
    private final Bitmap mBitmap;
    private final Component mComponent;
    /**
     * The only non-final field; it stays null until setDropHintBitmap is called.
     */
    private Bitmap mDropHintBitmap;

    /**
     * Creates a SearchTransferable.
     *
     * @param item The item which this transferable represents.
     * @param bitmap The bitmap.
     * @param component The component of the view.
     * @param imageScaling The image scaling.
     */
    public SearchTransferable(Item item, Bitmap bitmap, Component component, float imageScaling) {
        mItem = item;
        mBitmap = bitmap;
        mComponent = component;
        mImageScaling = imageScaling;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        return true;
    }

    @Override
    public boolean bitmapHasPadding() {
        return false;
    }

    @Override
    public int getColSpan() {
        return 1;
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    /**
     * Always returns null, so the icon is available only through getBitmap.
     */
    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public int getRowSpan() {
        return 1;
    }

    @Override
    public float getWorldZ() {
        return 0;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Nothing is stored here, because isCancellable always returns true.
     */
    @Override
    public void setIsCancellable() {
        // No-op.
    }

    @Override
    public boolean supportsHinting() {
        return true;
    }

    @Override
    public float getImageScaling() {
        return mImageScaling;
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }
}
