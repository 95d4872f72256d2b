package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * A {@link HighlightGridItemView} implementation for use when displaying
 * transition items.
 * This class will display an image and a label below the image.
 */
public final class TransitionGridItemView extends HighlightGridItemView {

    private final float mLabelOffset;
    private final float mIconOffset;

    /**
     * Constructs a new {@link TransitionGridItemView}.
     *
     * @param scene the scene
     * @param listener the event listener
     * @param config the item config
     * @param iconDrawable the icon drawable
     * @param labelText the label text
     * @param highlightDrawable the background drawable
     */
    public TransitionGridItemView(Scene scene, CuiGridItemEventListener listener,
                                  CuiGridItem config,
                                  Bitmap iconDrawable, String labelText,
                                  Bitmap highlightDrawable) {
        super(scene, listener, config, iconDrawable, labelText, highlightDrawable);

        Resources res = scene.getContext().getResources();

        TypedValue value = new TypedValue();
        res.getValue(R.dimen.cui_transition_icon_text_offset, value, true);
        mLabelOffset = value.getFloat();

        TypedValue value2 = new TypedValue();
        res.getValue(R.dimen.cui_transition_icon_offset, value2, true);
        mIconOffset = value2.getFloat();

        // Set after super so that touches on the highlight stay enabled for transition items.
        mDisableTouchOnHighlight = false;
        setId(R.id.cui_transition_item);
    }

    @Override
    protected final void onLayout(int width, int height) {
        float h = mIconView.getHeight() + mLabelView.getHeight();

        // Layout is skipped while icon and label have no combined height; the views then keep
        // their previous positions.
        if (h > 0) {
            // Derived vertical anchor, e.g. icon 100, label 20, mIconOffset 2 gives 120 / 200 =
            // 0.6.
            float top = h / (mIconOffset * mIconView.getHeight());
            Layouter.place(mIconView, 0.5f, top, this, 0.5f, 0.5f);
            // The label hangs from the icon's bottom edge plus mLabelOffset, so the icon must be
            // placed first.
            Layouter.place(mLabelView, 0.5f, 0, mIconView, 0.5f, 1 + mLabelOffset);
        }
    }
}
