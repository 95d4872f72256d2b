package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * A grid size component.
 */
public final class GridSizeGridItemView extends HighlightGridItemView {

    private final float mIconTextOffset;

    /**
     * Constructor.
     * @param scene the scene.
     * @param eventListener the event listener.
     * @param item the grid item data.
     * @param icon the icon bitmap.
     * @param label the label text.
     * @param errorIcon the error badge icon.
     */
    public GridSizeGridItemView(final Scene scene,
            final CuiGridItemView.CuiGridItemEventListener eventListener,
            final CuiGridItem item, final Bitmap icon, final String label,
            final Bitmap errorIcon) {
        super(scene, eventListener, item, icon, label, errorIcon);

        Resources res = scene.getContext().getResources();
        TypedValue typedValue = new TypedValue();
        // The dimension is read as a plain float. Below it is used as a fraction of the icon
        // height, not as pixels.
        res.getValue(R.dimen.cui_grid_size_icon_text_offset, typedValue, true);
        mIconTextOffset = typedValue.getFloat();
        setId(R.id.cui_grid_size_item_view);
    }

    /**
     * Called when Flix is performing the layout of this component.
     * Places the icon and the label below it, centered in this component.
     * @param width layout width.
     * @param height layout height.
     */
    @Override
    protected final void onLayout(final int width, final int height) {
        float totalHeight = mIconView.getHeight() + mLabelView.getHeight();
        // Layout is skipped while neither view has a height yet.
        if (totalHeight > 0) {
            // This centres the icon-plus-label stack. Example: icon 60, label 20 gives 80/120 =
            // 0.667, so the icon top sits 40 above centre and the label bottom 40 below.
            float iconViewRelativeOffset = totalHeight / (2f * mIconView.getHeight());
            Layouter.place(mIconView, 0.5f, iconViewRelativeOffset, this, 0.5f, 0.5f);
            Layouter.place(mLabelView, 0.5f, 0f, mIconView, 0.5f, 1f + mIconTextOffset);
        }
    }
}
