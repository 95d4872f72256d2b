package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixConfiguration;

/**
 * A {@link CuiGridItemView} implementation for use when displaying widget items.
 * This class will display icons and labels for widget items.
 */
public final class WidgetGridItemView extends CuiGridItemView {

    private final float mLabelOffset;


    /**
     * Constructs a new {@link WidgetGridItemView}.
     *
     * @param scene the scene
     * @param listener the event listener
     * @param config the item config
     * @param iconDrawable the icon drawable
     * @param labelText the label text
     * @param backgroundDrawable the background drawable
     */
    public WidgetGridItemView(
            Scene scene, CuiGridItemEventListener listener,
            CuiGridItem config, Bitmap iconDrawable, String labelText, Bitmap backgroundDrawable) {
        super(scene, listener, config, iconDrawable, labelText, backgroundDrawable);

        // Widget items react to long presses.
        mButton.setLongPressEnabled(true);

        Resources res = scene.getContext().getResources();
        TypedValue value = new TypedValue();
        res.getValue(R.dimen.cui_shortcuts_and_widgets_text_offset, value, true);
        mLabelOffset = value.getFloat();
    }

    @Override
    protected final void onLayout(final int width, final int height) {
        // The label is placed first because the icon position is derived from the label's top. The
        // label's top sits at 1 - mLabelOffset of this view's height.
        Layouter.place(mLabelView, 0.5f, 0, this, 0.5f, 1 - mLabelOffset);

        Image iconView = mIconView;
        Component labelView = mLabelView;
        if (FlixConfiguration.isDebugEnabled()) {
            Layouter.warnPlaceBeforeAddingToParent(iconView);
        }
        // Center the icon at 65% of the distance between the top of this view and the top of the label
        float top = getWorldY() + getPointY(0.0f, 0);
        // The icon centre is placed 65% down from this view's top to the label's top, e.g. top 0
        // and label top 200 put the centre at 130.
        Layouter.placeAt(iconView, Float.MIN_VALUE, 0.5f, Float.MIN_VALUE,
                top + 0.65f * (labelView.getWorldY() + labelView.getPointY(0.0f, 0) - top));

        // If the icon's bottom would pass the label's top, the icon is moved up to touch the
        // label. This overrides the 65% placement.
        if (mIconView.getWorldY() + mIconView.getPointY(1) > mLabelView.getWorldY() + mLabelView
                .getPointY(0)) {
            Layouter.place(mIconView, Float.MIN_VALUE, 1, mLabelView, Float.MIN_VALUE, 0);
        }
    }
}
