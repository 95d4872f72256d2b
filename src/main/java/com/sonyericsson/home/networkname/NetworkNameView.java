package com.sonyericsson.home.networkname;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sonyericsson.home.R;
import com.sonyericsson.home.bidi.Utils;

/**
 * A custom view for displaying NetworkNames.
 */
public class NetworkNameView extends View {

    private final boolean mOrientationVertical;
    private final TextPaint mTextPaint;
    private String mText;

    /**
     * Constructor.
     * @param context the context to get the resources from.
     * @param attrs the xml attributes.
     */
    public NetworkNameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = context.getResources();

        // We cant get theses easily from attrs so use a LinearLayout instead.
        LinearLayout linearLayout = new LinearLayout(context, attrs);
        // LinearLayout defaults to horizontal when the attribute is absent.
        mOrientationVertical = (linearLayout.getOrientation() == LinearLayout.VERTICAL);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(res
                .getDimensionPixelSize(R.dimen.network_name_text_size));
        mTextPaint.setColor(Color.WHITE);
        // Set a shadow to make text more visible.
        int shadowRadius = res.getColor(R.integer.text_shadow_radius);
        int shadowDx = res.getColor(R.integer.text_shadow_dx);
        int shadowDy = res.getColor(R.integer.text_shadow_dy);
        int shadowColor = res.getColor(R.color.text_shadow_color);
        mTextPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
    }

    /**
     * Set the text to display
     * @param text the string to use
     */
    public void setText(final String text) {
        mText = text;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != mText) {
            if (mOrientationVertical) {
                mTextPaint.setTextAlign(Align.CENTER);

                //setup so we can just use 0,0 when drawing
                final float startY = getPaddingLeft() - mTextPaint.ascent();
                final float startX = getPaddingTop() + getHeight() / 2;
                canvas.translate(startY, startX);
                canvas.rotate(-90.0f);
                canvas.drawText(mText, 0, 0, mTextPaint);
            } else if (Utils.isRtlAlphabet(getContext())) {
                // Right-to-left alphabets start at the left padding. Other text is right-aligned
                // against the right padding. Subtracting the ascent puts glyph tops at the top
                // padding.
                mTextPaint.setTextAlign(Align.LEFT);
                final float startY = getPaddingLeft();
                final float startX = getPaddingTop() - mTextPaint.ascent();
                canvas.drawText(mText, startY, startX, mTextPaint);
            } else {
                mTextPaint.setTextAlign(Align.RIGHT);
                final float startY = getWidth() - getPaddingRight();
                final float startX = getPaddingTop() - mTextPaint.ascent();
                canvas.drawText(mText, startY, startX, mTextPaint);
            }
        }
    }
}
