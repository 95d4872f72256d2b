/*
 * Fills the view with one color that replaces, rather than blends over, the canvas; setting a
 * fully transparent color hides the view instead.
 */
package com.sonyericsson.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundFadeSrcXferView extends View {

    private int mColor;

    public BackgroundFadeSrcXferView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mColor, PorterDuff.Mode.SRC);
    }

    public void setColor(int color) {
        // Alpha 0 leaves mColor unchanged and marks the view GONE; the next color with alpha above
        // 0 makes it visible again.
        if (Color.alpha(color) > 0) {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
            mColor = color;
            invalidate();
        } else {
            setVisibility(View.GONE);
        }
    }
}
