package com.velnenor.home.desktop.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.ShortcutGridItemView;
import com.velnenor.home.data.Item;
import com.velnenor.home.transfer.Transferable;

/**
 * Class to contain information necessary for a transferable coming from cui, also called history.
 */
public final class CuiTransferable implements Transferable {
    private final Component mComponent;
    private final Item mItem;
    private final boolean mSupportsHinting;
    private final int mRowSpan;
    private final int mColSpan;
    private final Bitmap mBitmap;
    private final float mZ;
    /**
     * This is not set by the constructor, so it is null until setDropHintBitmap is called.
     */
    private Bitmap mDropHintBitmap;
    final CuiGridItem mGridItem;
    /**
     * This starts true, and setIsCancellable only sets it to true again, so isCancellable
     * always returns true.
     */
    private boolean mCancellable = true;

    /**
     * Constructs a new transferable for the shortcut grid.
     *
     * @param component Component.
     * @param item Item.
     * @param bitmap Bitmap containing the rendered preview.
     * @param supportsHinting If the component supports hinting.
     * @param rowSpan how many rows the item spans
     * @param colSpan how many columns the item spans
     * @param gridItem item that was added to the grid
     * @param z the z position the transferable comes from
     */
    public CuiTransferable(Component component, Item item, Bitmap bitmap, boolean supportsHinting,
            int rowSpan, int colSpan, CuiGridItem gridItem, float z) {
        mComponent = component;
        mItem = item;
        mBitmap = bitmap;
        mSupportsHinting = supportsHinting;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
        mGridItem = gridItem;
        mZ = z;
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public Image getImage() {
        // No Image is supplied. The rendered preview is given through getBitmap instead, unscaled
        // and without padding.
        return null;
    }

    @Override
    public float getImageScaling() {
        return 1;
    }

    @Override
    public boolean supportsHinting() {
        return mSupportsHinting;
    }

    @Override
    public int getRowSpan() {
        return mRowSpan;
    }

    @Override
    public int getColSpan() {
        return mColSpan;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public float getWorldZ() {
        return mZ;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public void setDropHintBitmap(Bitmap bitmap) {
        mDropHintBitmap = bitmap;
    }

    @Override
    public boolean bitmapHasPadding() {
        return false;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        // Only components that are ShortcutGridItemView report an icon-only bitmap.
        return mComponent instanceof ShortcutGridItemView;
    }

    @Override
    public boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public void setIsCancellable() {
        mCancellable = true;
    }
}
