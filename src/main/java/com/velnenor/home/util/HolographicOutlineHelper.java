/*
 * Holds the paints and density-scaled blur filters for drawing a dragged item's glowing outline.
 * The constructor sizes the filters to the screen density and gives the erase paint its transfer
 * mode.
 */
package com.velnenor.home.util;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Paints and blur filters for drawing the glowing outline of a dragged item. One instance is
 * shared through INSTANCE.
 */
public final class HolographicOutlineHelper {

    /** The shared instance, created by its first user. */
    public static HolographicOutlineHelper INSTANCE;

    public final Paint mBlurPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint mErasePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint mHolographicPaint =
            new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public final BlurMaskFilter mMediumOuterBlurMaskFilter;
    public final BlurMaskFilter mThinOuterBlurMaskFilter;
    public final BlurMaskFilter mMediumInnerBlurMaskFilter;

    public HolographicOutlineHelper(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        // The radii are in pixels. At density 2.0 the medium filters blur 4 px and the thin one
        // blurs 2 px. OUTER keeps only the halo outside the shape, while NORMAL blurs both inside
        // and out.
        mMediumOuterBlurMaskFilter = new BlurMaskFilter(2.0f * density, BlurMaskFilter.Blur.OUTER);
        mThinOuterBlurMaskFilter = new BlurMaskFilter(1.0f * density, BlurMaskFilter.Blur.OUTER);
        mMediumInnerBlurMaskFilter = new BlurMaskFilter(2.0f * density, BlurMaskFilter.Blur.NORMAL);
        // With DST_OUT, what this paint draws clears the destination by its own alpha.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }
}
