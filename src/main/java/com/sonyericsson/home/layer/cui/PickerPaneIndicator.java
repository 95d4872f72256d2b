package com.sonyericsson.home.layer.cui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.sonyericsson.home.layer.PaneIndicator;

/**
 * Subclass of PaneIndicator used within the customization picker. The class displays only the
 * draggable "handle" for picker and uses a fixed size and color for it.
 */
public class PickerPaneIndicator extends PaneIndicator {
    private static final int INDICATOR_PX_HEIGHT = 5;
    private static final int INDICATOR_PX_WIDTH = 100;
    private static final int INDICATOR_COLOR = 0x80808080;

    public PickerPaneIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float indication = mPositionDynamics.getPosition();

        // The bitmap is built on the first draw and reused after that.
        if (mSelectedIndicationBitmap == null) {
            Bitmap bitmap = Bitmap.createBitmap(INDICATOR_PX_WIDTH, INDICATOR_PX_HEIGHT,
                    Bitmap.Config.ARGB_8888);
            (new Canvas(bitmap)).drawColor(INDICATOR_COLOR);
            mSelectedIndicationBitmap = bitmap;
        }

        int width = getWidth();

        // The indicator is spread over the width left beside it. With width 500 and
        // mMaxIndications 5, position 2 gives (500 - 100) * 2 / 4 = 200.
        float selectionPosX = (width - INDICATOR_PX_WIDTH) * indication / (mMaxIndications - 1);

        // If we are in a right-to-left layout, reverse the position of the indicator.
        if (mDoMirror) {
            selectionPosX = width - selectionPosX - INDICATOR_PX_WIDTH;
        }

        canvas.drawBitmap(mSelectedIndicationBitmap, selectionPosX, getHeight()
                - INDICATOR_PX_HEIGHT, mPaint);
    }

    /**
     * Will produce an indicator that will cover the same area as this position and max will.
     * @param position Position to be shown.
     * @param max Maximum amount possible to show.
     */
    public void setPosition(float position, float max) {
        // This is stored as max + 1, so the divisor mMaxIndications - 1 in onDraw equals max.
        mMaxIndications = max + 1;
        setPosition(position, max, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The stored position and max are applied again with the new size.
        setPosition(mPosition, mMax, true);
    }
}
