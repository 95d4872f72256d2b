/*
 * Shows a RadioButton's look inside an ImageView. A private RadioButton, never added to the view
 * tree, is measured with this view's specs, laid out to this view's size and drawn onto this
 * view's canvas, so the ImageView's own image is not drawn. setChecked changes that RadioButton
 * and invalidates so the new state is redrawn.
 */
package com.sonyericsson.home;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RadioButton;

public class FakeRadioButton extends ImageView {

    private RadioButton radioButton;

    public FakeRadioButton(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        radioButton = new RadioButton(context);
    }

    public void setChecked(boolean flag) {
        radioButton.setChecked(flag);
        invalidate();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        radioButton.measure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the ImageView's measured size with the RadioButton's.
        setMeasuredDimension(radioButton.getMeasuredWidth(), radioButton.getMeasuredHeight());
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        radioButton.layout(0, 0, getWidth(), getHeight());
    }

    public void draw(Canvas canvas) {
        radioButton.draw(canvas);
    }
}
