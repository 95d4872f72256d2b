/*
 * Adapts a PageItemView to the Transferable contract so the transfer system can move its item
 * between holders. The item, component, spans and world z are read live from the wrapped view. The
 * drop hint bitmap and the cancellable flag are the only state kept here. When the view is an
 * IconLabelView that allows its icon as transfer image, the bitmap, image and scaling come from
 * that icon; otherwise bitmap and image are null and scaling is 1.
 */
package com.velnenor.home.ui.pageview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;

/**
 * Implementation of the Transferable interface for use with items displayed through a
 * <code>PageItemView</code>.
 */
@SuppressWarnings("unused")
public class PageItemViewTransferable implements Transferable {

    /**
     * Starts false and is only ever set to true, by setIsCancellable.
     */
    protected boolean mCancellable = false;

    /**
     * Null until setDropHintBitmap is called; this class only stores and returns it.
     */
    protected Bitmap mDropHintBitmap;

    /**
     * Contains a <code>PageItemView</code> that this transferable represents.
     */
    protected final PageItemView mPageItemView;

    /**
     * PageItemViewTransferable constructor.
     *
     * @param pageItemView The <code>PageItemView</code> it contains.
     */
    public PageItemViewTransferable(PageItemView pageItemView) {
        mPageItemView = pageItemView;
    }

    @Override
    public final Item getItem() {
        return mPageItemView.mItem;
    }

    @Override
    public final Component getComponent() {
        return mPageItemView;
    }

    @Override
    public int getRowSpan() {
        // The span is read from the item's current grid location on each call rather than captured
        // at construction.
        return mPageItemView.mItem.mLocation.grid.rowSpan;
    }

    @Override
    public int getColSpan() {
        return mPageItemView.mItem.mLocation.grid.colSpan;
    }

    @Override
    public final Bitmap getBitmap() {
        // The helper has already checked instanceof, so this cast cannot fail.
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getImage().getBitmap();
        } else {
            return null;
        }
    }

    /**
     * getBitmap, getImage, getImageScaling and bitmapContainsIconOnly all branch on this same
     * check, so they always agree on whether the icon is used.
     */
    private boolean viewShouldUseAppIconAsTranferImage() {
        return mPageItemView instanceof IconLabelView
                && ((IconLabelView) mPageItemView).isAllowedToUseIconAsTransferImage();
    }

    @Override
    public final Image getImage() {
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getImage();
        } else {
            return null;
        }
    }

    @Override
    public final float getImageScaling() {
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getIconScaling();
        } else {
            return 1f;
        }
    }

    @Override
    public final float getWorldZ() {
        return mPageItemView.getWorldZ();
    }

    @Override
    public final void setDropHintBitmap(Bitmap dropHintBitmap) {
        mDropHintBitmap = dropHintBitmap;
    }

    @Override
    public final Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public final boolean bitmapContainsIconOnly() {
        // This is true exactly when getBitmap returns the icon bitmap rather than null.
        return viewShouldUseAppIconAsTranferImage();
    }

    @Override
    public final boolean bitmapHasPadding() {
        // This depends only on the view type, so an IconLabelView that disallows its icon still
        // reports no padding.
        return !(mPageItemView instanceof IconLabelView);
    }

    @Override
    public final boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public final void setIsCancellable() {
        mCancellable = true;
    }

    @Override
    public final boolean supportsHinting() {
        return true;
    }

}
