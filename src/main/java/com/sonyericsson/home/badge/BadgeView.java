package com.sonyericsson.home.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.home.R;

/**
 * View to layout the different badges.<br>
 * It paints itself by using of the following drawables:
 * <ul>
 * <li>{@link R.drawable#home_badge}</li>
 * </ul>
 */
public class BadgeView extends View {

    /**
     * Gradient stops: text is fully opaque up to 90% of the fade span and fully transparent at its
     * end.
     */
    private static final float[] POSITIONS = new float[] {0f, 0.9f, 1.0f};
    private static final int[] COLORS = new int[] {0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF};

    /**
     * Paint for the text.
     */
    private final Paint mPaint = new Paint();

    /**
     * Text Y position when the widget is measured.
     */
    private float mTextY;
    private ColorFilter mColorFilter;

    /**
     * Left padding inside the container.
     */
    private int mPaddingLeft;
    /**
     * Right padding inside the container.
     */
    private int mPaddingRight;
    /**
     * Message text to display.
     */
    private String mText;
    /**
     * Text X position when the widget is measured.
     */
    private float mTextX;
    /**
     * Cached height of the text
     */
    private float mTextHeight;
    /**
     * Background used as a container.
     */
    private static Drawable sBackground;

    /**
     * Constructor used by inflation from XML file.<br>
     * Loads textures and updates the paint.
     *
     * @param context The context.
     * @param attrs The attributes.
     */
    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mPaint.setColor(context.getResources().getColor(R.color.badge_text_color));
        mPaint.setTextSize(context.getResources().getDimension(R.dimen.badge_text_size));

        // The background drawable is shared by all instances. It is loaded once, from the first
        // context that creates a view.
        if (sBackground == null) {
            sBackground = context.getResources().getDrawable(R.drawable.home_badge);
        }
        // Cache padding, will never change.
        Rect padding = new Rect();
        sBackground.getPadding(padding);
        mPaddingLeft = padding.left;
        mPaddingRight = padding.right;
        // Ascent is negative, so this is descent minus the ascent's magnitude. With ascent -20 and
        // descent 5 it is -15.
        mTextHeight = mPaint.getFontMetrics().ascent + mPaint.getFontMetrics().descent;
    }

    /**
     * Set the text to display.
     *
     * @param text The text to display.
     */
    public void setText(String text) {
        mText = text;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Never smaller than min width
        int minWidth = sBackground.getMinimumWidth();

        // Measure text width
        float textWidth = mPaint.measureText(mText);
        int width = (int) (mPaddingLeft + textWidth + mPaddingRight);
        int sizeSpec = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // EXACTLY takes the given size. AT_MOST caps the text width. UNSPECIFIED keeps the text
        // width. The minimum width below overrides all three.
        if (mode == MeasureSpec.EXACTLY || (mode == MeasureSpec.AT_MOST && width > sizeSpec)) {
            width = sizeSpec;
        }
        width = Math.max(minWidth, width);

        // Size based on image
        int height = sBackground.getMinimumHeight();

        setTextPosition(width, height, textWidth);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are reset on every draw because the drawable is shared between views of different
        // sizes.
        sBackground.setBounds(0, 0, getWidth(), getHeight());
        sBackground.draw(canvas);

        if (mText != null) {
            canvas.drawText(mText, mTextX, mTextY, mPaint);
        }
    }

    /**
     * Sets the text label position depending on the width.
     *
     * @param width The container width
     * @param height The container height
     * @param textWidth The width of the text
     */
    private void setTextPosition(int width, int height, float textWidth) {
        // If the max width is reached, set gradient to hide text outside view.
        mTextX = ((float)width - textWidth) / 2.0f;
        // When the text is wider than the space inside the padding, it is left-aligned and faded
        // out before the right padding.
        if (mTextX < mPaddingLeft) {
            mTextX = mPaddingLeft;
            mPaint.setShader(new LinearGradient(0, 0, width - mPaddingRight, 0, COLORS,
                    POSITIONS, Shader.TileMode.CLAMP));
        }
        else {
            mPaint.setShader(null);
        }
        // Centers the baseline vertically. With height 40 and mTextHeight -15 the baseline is at
        // 27.5.
        mTextY = ((float)height - mTextHeight)/2.0f;
    }

    /**
     * Sets the color filter to apply to the text when drawn.
     *
     * @param colorFilter The color filter to apply
     */
    public void setColorFilter(ColorFilter colorFilter) {
        // Identity comparison skips the invalidate when the same filter is set again.
        if (colorFilter != mColorFilter) {
            mColorFilter = colorFilter;
            mPaint.setColorFilter(colorFilter);
            invalidate();
        }
    }
}
