/*
 * Label draws a CharSequence as a scene component, in one of two ways: plain single-line Strings
 * go straight to Canvas.drawText, and other text goes through an Android text Layout
 * (BoringLayout, DynamicLayout or StaticLayout). Every setter changes the paint or a limit and
 * then calls autoRefreshLayout, which reruns refreshLayout once mAutoRefreshLayout is on.
 * refreshLayout computes the component size, the layout object, the number of characters to draw
 * and an optional edge-fade gradient. onDraw only reads those cached results, so any new state
 * must be picked up in refreshLayout. During init the flag is off, so the setters there only store
 * values and a single refreshLayout runs at the end.
 */
package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.BoringLayout;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.sonyericsson.home.R;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.Field;

/**
 * Text component which provides methods for text wrapping options.
 */
public final class Label extends Component implements Component.TextComponent {
    protected float mTopline;

    /**
     * Width limit in whole pixels; 0 means no limit, because every width check requires it to be
     * greater than 0.
     */
    protected int mMaxWidth;
    /**
     * Line limit; 0 means unlimited and 1, the default from init, keeps plain Strings on the
     * direct drawText path.
     */
    protected int mMaxLines;
    protected CharSequence mText;

    /**
     * Positive distances from the baseline, including shadow padding; mAscent is also the y of the
     * baseline passed to drawText.
     */
    protected float mAscent;
    protected float mDescent;
    /**
     * -1 means the whole String fits; otherwise it is the character count that breakText found
     * fits within mMaxWidth.
     */
    protected int mNbrCharsToDraw;

    /**
     * Extra space reserved for the shadow; only setTextShadow creates it, and only the plain
     * drawText path adds it to the size.
     */
    @SuppressWarnings("WeakerAccess") protected RectF mShadowPadding;
    /**
     * Shader that fades the last text-size-wide strip of truncated text to transparent; null when
     * no fade is needed.
     */
    @SuppressWarnings("WeakerAccess") protected LinearGradient mLinearGradient;
    @SuppressWarnings("WeakerAccess") protected boolean mEdgeFade;
    @SuppressWarnings("WeakerAccess") protected int mTextColor;
    @SuppressWarnings("WeakerAccess") protected Layout mTextLayout;
    @SuppressWarnings("WeakerAccess") protected Layout.Alignment mLayoutAlignment;
    @SuppressWarnings("WeakerAccess") protected float mLayoutLineSpacingMultiply;
    @SuppressWarnings("WeakerAccess") protected float mLayoutLineSpacingAdd;
    @SuppressWarnings("WeakerAccess") protected boolean mAutoRefreshLayout;
    /**
     * Selects the Layout path in refreshLayout; nothing in this class clears it once it is set.
     */
    @SuppressWarnings("WeakerAccess") protected boolean mLayoutedTextEnabled;
    /**
     * Metrics reused across BoringLayout.isBoring calls to avoid allocating; dropped when the text
     * becomes empty.
     */
    @SuppressWarnings("WeakerAccess") protected BoringLayout.Metrics mSavedLayoutMetrics;

    /**
     * Cached reflective handle to StaticLayout's private line count, shared by all labels and
     * looked up at most once successfully.
     */
    private static Field sFieldLineCount = null;

    /**
     * @param scene The scene in which the component is contained.
     */
    public Label(Scene scene) {
        // The cast picks the CharSequence constructor rather than the int resource one.
        this(scene, (CharSequence) null);
    }

    /**
     * @param scene The scene in which the component is contained.
     * @param text The text to use.
     */
    private Label(Scene scene, CharSequence text) {
        super(scene);
        init(scene, text);
    }

    /**
     * @param scene The scene in which the component is contained.
     * @param textId The ID in string resources of the text to use.
     */
    public Label(Scene scene, int textId) {
        super(scene);
        init(scene, scene.getContext().getResources().getString(textId));
    }

    /**
     * Common init for the Label constructors
     * @param scene The scene in which the component is contained.
     * @param text The text to use.
     */
    private void init(Scene scene, CharSequence text) {
        // Must run first: everything below, and the TextPaint casts in refreshLayout, rely on
        // mPaint existing.
        prepareForDrawing(); // ensure that mPaint is created

        // A template label stored on the scene supplies typeface, size, colour, subpixel and scale
        // settings to copy.
        Label template = (Label)scene
                .getProperty("flix.components.Label#DefaultTemplate");

        if (template != null) {
            mPaint.setTypeface(template.mPaint.getTypeface());
            mPaint.setTextSize(template.mPaint.getTextSize());
            mPaint.setColor(template.mPaint.getColor());
            mPaint.setSubpixelText(template.mPaint.isSubpixelText());
            mPaint.setTextScaleX(template.mPaint.getTextScaleX());
        }

        Typeface typeface = (Typeface)scene
                .getProperty("flix.components.Label#DefaultTypeFace");

        // A scene-wide typeface overrides the template's typeface, because it is applied
        // afterwards.
        if (typeface != null) {
            mPaint.setTypeface(typeface);
        }
        // mAutoRefreshLayout is still false here, so this and the following setters only store
        // values.
        setText(text);

        // A template's text size and color are kept; without one the defaults below are used.
        if (template == null && mScene != null && mScene.getContext() != null) {
            // Default to "14sp" if possible, else default to 14 pixels.
            setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    14.0f, mScene.getContext().getResources().getDisplayMetrics()));
        } else if (template == null) {
            setTextSize(14.f);
        }

        // Falls back to opaque white; the template's stored colour is used rather than its paint
        // colour.
        setTextColor(template != null ? template.mTextColor : 0xFFFFFFFF);
        setTextMaxLines(1);
        mEdgeFade = true;
        autoRefreshLayout();

        setLayoutAlignment(Layout.Alignment.ALIGN_NORMAL);

        mLayoutLineSpacingMultiply = 1.0f;
        mLayoutLineSpacingAdd = 0.0f;
        autoRefreshLayout();

        // Builds the layout exactly once for all the values set above.
        if (!mAutoRefreshLayout) {
            refreshLayout();
        }

        // From now on each setter rebuilds the layout immediately.
        mAutoRefreshLayout = true;
    }

    /**
     * @param text The text that should be drawn. If this is not a {@link String},
     *             the text will be drawn using a Layout.
     */
    public void setText(CharSequence text) {
        // Null and empty text are normalised to "", so mText is never null after init and onDraw
        // can call length() on it.
        if (text == null || text.length() == 0) {
            mText = "";
            mTextLayout = null;
            mSavedLayoutMetrics = null;
        } else {
            // Equal text returns without a refresh; a String equal to the current text counts as
            // unchanged.
            if (text.equals(mText)) {
                return;
            }
            mText = text;
            // Spannable or other non-String text cannot be drawn by the String-only drawText path.
            if (!(text instanceof String)) {
                mLayoutedTextEnabled = true;
            }
        }
        autoRefreshLayout();
    }

    /**
     * @param res The res from the caller. Will be used to fetch the string identified by resId.
     * @param resId The resource identifier of the new text.
     */
    public void setText(Resources res, int resId) {
        setText(res.getString(resId));
    }

    /**
     * @return The text that is drawn.
     */
    public CharSequence getText() {
        return mText;
    }

    /**
     * @param size The new size of the text.
     */
    public void setTextSize(float size) {
        // The layout is rebuilt only when the size actually changes.
        if (size != mPaint.getTextSize()) {
            mPaint.setTextSize(size);
            autoRefreshLayout();
        }
    }

    /**
     * Sets the text size to the delete drop zone text size dimension.
     */
    public void setTextSizeDimen()
    {
        // Requires the scene and its context; the size comes from the delete drop zone text size
        // dimension.
        Resources res = mScene.getContext().getResources();
        setTextSize(res.getDimension(R.dimen.delete_dropzone_text_size));
    }

    /**
     * @param color The new color of the text.
     */
    public void setTextColor(int color) {
        mTextColor = color;
        mPaint.setColor(color);
        autoRefreshLayout();
    }

    /**
     * @param width The space that the text can occupy.
     */
    public void setTextMaxWidth(float width) {
        // Rounded up so that the text is never narrower than asked for; for example, 120.2 becomes
        // 121.
        int iWidth = (int)Math.ceil(width);
        if (iWidth != mMaxWidth) {
            mMaxWidth = iWidth;
            autoRefreshLayout();
        }
    }

    /**
     * @param lines The maximum number of lines the text should use. 0 if unlimited.
     */
    public void setTextMaxLines(int lines) {
        // Negative values are clamped to 0, which means unlimited.
        if (lines < 0) {
            lines = 0;
        }
        if (lines != mMaxLines) {
            mMaxLines = lines;
            // Any limit other than one line, including unlimited, switches permanently to the
            // Layout path.
            if (lines != 1) {
                mLayoutedTextEnabled = true;
            }
            autoRefreshLayout();
        }
    }

    /**
     * @param typeface The typeface of the text.
     */
    public void setTextTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        autoRefreshLayout();
    }

    /**
     * Makes the text use a Layout.
     *
     * Note that setTextMaxLines does this automatically too.
     */
    public void setLayoutedTextEnabled() {
        mLayoutedTextEnabled = true;
    }

    /**
     * @param alignment The alignment of the text.
     */
    public void setLayoutAlignment(Layout.Alignment alignment) {
        mLayoutAlignment = alignment;
        autoRefreshLayout();
    }

    /**
     * @param opacity The opacity of the shadow.
     * @param color The color of the shadow.
     */
    public void setTextShadow(float opacity, int color) {
        // For example, opacity 0.5 gives round(127.5) = 128, so color 0xFF112233 becomes shadow
        // colour 0x80112233.
        int alpha = Math.round(255.f * opacity);
        // Blur radius 2 with a 1,1 offset; the padding below reserves 2 pixels on the right and
        // bottom for it.
        mPaint.setShadowLayer(2, 1, 1, (alpha << 24)|(color&0xFFFFFF));

        if (mShadowPadding == null) {
            mShadowPadding = new RectF();
        }
        mShadowPadding.set(0, 0, 2, 2);
        autoRefreshLayout();
    }

    /**
     * Refreshes the layout if autoRefreshLayout is enabled.
     */
    private void autoRefreshLayout() {
        if (mAutoRefreshLayout) {
            refreshLayout();
        }
    }

    /**
     * Recompute the desired width and height of the text and finalize the layout.
     */
    private void refreshLayout() {

        mTopline = -1.0f;

        boolean useEdgeFade = false;

        // Layout path: used for non-String text or any line limit other than one.
        if (mLayoutedTextEnabled) {
            int desiredWidth = (int)Math.ceil(android.text.StaticLayout.getDesiredWidth(mText,
                            (TextPaint)mPaint));
            // Multi-line text wraps at the max width; otherwise the desired width is used.
            int width = (mMaxLines != 1 && mMaxWidth > 0) ? mMaxWidth : desiredWidth;
            int len = mText.length();

            // Empty text gets zero width but a full line height.
            if (len == 0) {
                setSize(0, mPaint.descent() - mPaint.ascent());
            } else if (mText instanceof Spannable) {
                // Spannable text uses DynamicLayout, whose getLineCount override caps the lines
                // reported to mMaxLines.
                mTextLayout = new DynamicLayout(mText, (TextPaint)mPaint, width,
                        mLayoutAlignment, mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public int getLineCount() {
                        // Truncate the text to at most mMaxLines lines
                        return (mMaxLines > 0) ? Math.min(mMaxLines, super.getLineCount())
                                : super.getLineCount();
                    }
                };
                // When the text is wider than the limit, the component is clipped to mMaxWidth and
                // faded.
                useEdgeFade = mMaxWidth > 0 && desiredWidth > mMaxWidth;
                setSize(useEdgeFade ? mMaxWidth : desiredWidth, mTextLayout.getHeight());
            } else {
                // isBoring fills the metrics passed in, so stale values are cleared before reuse.
                if (mSavedLayoutMetrics != null) {
                    mSavedLayoutMetrics.top = 0;
                    mSavedLayoutMetrics.ascent = 0;
                    mSavedLayoutMetrics.descent = 0;
                    mSavedLayoutMetrics.bottom = 0;
                }
                BoringLayout.Metrics metrics = BoringLayout.isBoring(mText, (TextPaint)mPaint,
                        mSavedLayoutMetrics);
                // BoringLayout is used for one-line labels, or when the text is boring and fits
                // within mMaxWidth.
                if (mMaxLines == 1 || (metrics != null && metrics.width <= mMaxWidth)) {
                    mSavedLayoutMetrics = metrics;
                    BoringLayout.Metrics m = metrics;
                    // When isBoring returns null, metrics are built from the paint and the desired
                    // width so that a BoringLayout can still be made.
                    if (m == null) {
                        m = new BoringLayout.Metrics();
                        m.width = desiredWidth;
                        m.ascent = (int)Math.ceil(mPaint.ascent());
                        m.descent = (int)Math.ceil(mPaint.descent());
                    }

                    // An existing BoringLayout is reused instead of allocating a new one.
                    if (mTextLayout instanceof BoringLayout) {
                         mTextLayout = ((BoringLayout)mTextLayout).replaceOrMake(
                                mText, (TextPaint)mPaint, width, Layout.Alignment.ALIGN_NORMAL,
                                mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, m, false);
                    } else {
                        mTextLayout = BoringLayout.make(mText, (TextPaint)mPaint, width,
                                Layout.Alignment.ALIGN_NORMAL, mLayoutLineSpacingMultiply,
                                mLayoutLineSpacingAdd, m, false);
                    }

                    // The size keeps the full text width; the gradient, placed up to mMaxWidth,
                    // fades the text near the limit.
                    useEdgeFade = mMaxWidth > 0 && m.width > mMaxWidth;
                    setSize(m.width, mTextLayout.getHeight());
                } else {
                    // Swap alignment if necessary
                    Layout.Alignment align = mLayoutAlignment;
                    Context context = getScene().getContext();
                    CharSequence charSequence = mText;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Configuration config = context.getResources()
                                .getConfiguration();
                        boolean lineDirectionRTL = config.getLayoutDirection()
                                == View.LAYOUT_DIRECTION_RTL;
                        boolean textRTL = isRtl(charSequence);
                        // When the text's first strong direction differs from the configured
                        // layout direction, normal and opposite alignment trade places; centre
                        // alignment is kept.
                        if (lineDirectionRTL != textRTL) {
                            if (align == Layout.Alignment.ALIGN_NORMAL) {
                                align = Layout.Alignment.ALIGN_OPPOSITE;
                            } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
                                align = Layout.Alignment.ALIGN_NORMAL;
                            }
                        }
                    }

                    mTextLayout = new android.text.StaticLayout(mText, (TextPaint)mPaint, width,
                            align, mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd, false);

                    // First pass at the wrap width only measures lines, counting at most mMaxLines
                    // of them.
                    int nbrLines = mTextLayout.getLineCount();
                    if (mMaxLines > 0 && mMaxLines < nbrLines) {
                        nbrLines = mMaxLines;
                    }
                    float hiline = 0.0f;
                    for (int i = 0; i < nbrLines; ++i) {
                        float lineWidth = mTextLayout.getLineMax(i);
                        if (lineWidth > hiline) {
                            hiline = lineWidth;
                        }
                    }
                    // The widest counted line, rounded up, becomes the final width; for example,
                    // lines of 80.3 and 95.6 give 96.
                    hiline = (float)Math.ceil(hiline);
                    // Second pass lays out at that tighter width so that alignment happens within
                    // the component's own bounds.
                    mTextLayout = new android.text.StaticLayout(mText, (TextPaint)mPaint,
                            (int)hiline, align, mLayoutLineSpacingMultiply, mLayoutLineSpacingAdd,
                            false);
                    // Overwrites StaticLayout's line count so that it reports at most mMaxLines
                    // lines; if reflection fails, all lines stay.
                    if (mMaxLines > 0) {
                        // Limit the line count through the layout's private field
                        StaticLayout l = (StaticLayout) mTextLayout;
                        int lineCount = mMaxLines;
                        if (sFieldLineCount == null) {
                            try {
                                sFieldLineCount = StaticLayout.class.getDeclaredField("mLineCount");
                                sFieldLineCount.setAccessible(true);
                            } catch (NoSuchFieldException e) {
                                if (FlixConfiguration.isDebugEnabled()) {
                                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                                }
                            }
                        }
                        if (sFieldLineCount != null){
                            try {
                                lineCount = Math.min(l.getLineCount(), mMaxLines);
                                sFieldLineCount.setInt(l, lineCount);
                            } catch (IllegalArgumentException e) {
                                if (FlixConfiguration.isDebugEnabled()) {
                                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                                }
                            } catch (IllegalAccessException e) {
                                if (FlixConfiguration.isDebugEnabled()) {
                                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                                }
                            }
                        }
                    }

                    // Wrapped text is never faded on this path.
                    useEdgeFade = false;
                    setSize(hiline, mTextLayout.getHeight());
                }
            }

            if (mEdgeFade && useEdgeFade) {
                int color = mTextColor;
                // RTL needs the gradient in the opposite direction relative to LTR
                if (isRtl(mText)) {
                    mLinearGradient = new LinearGradient(0,
                            0,
                            mPaint.getTextSize(),
                            0,
                            color & 0x00FFFFFF, color,
                            Shader.TileMode.CLAMP);
                } else {
                    // For LTR text the fade spans the last text-size of width; for example, max
                    // width 200 with size 28 fades from 172 to 200.
                    mLinearGradient = new LinearGradient(mMaxWidth - mPaint.getTextSize(),
                            0,
                            mMaxWidth,
                            0,
                            color, color&0x00FFFFFF,
                            Shader.TileMode.CLAMP);
                }

                if (mText.length() == 0) {
                    mTextLayout = null; // recreate again next time it's needed
                }
            } else {
                mLinearGradient = null;
            }
        } else {
            // Paint ascent is negative, so it is negated to give a positive distance above the
            // baseline.
            mAscent = -mPaint.ascent();
            mDescent = mPaint.descent();

            mNbrCharsToDraw = -1;

            float textWidth = mMaxWidth;
            if (mMaxWidth > 0) {
                // Counts how many leading characters fit within mMaxWidth when measured forwards.
                int charsToDraw = mPaint.breakText((String) mText, true, mMaxWidth, null);
                if (charsToDraw < mText.length()) {
                    mNbrCharsToDraw = charsToDraw;
                    useEdgeFade = mEdgeFade;
                    if (useEdgeFade) {
                        // The paint colour is set to opaque white while the gradient supplies the
                        // text colour.
                        mPaint.setColor(0xFFFFFFFF);

                        if (isRtl(mText)) {
                            mLinearGradient = new LinearGradient(0,
                                    0,
                                    mPaint.getTextSize(),
                                    0,
                                    mTextColor & 0x00FFFFFF, mTextColor,
                                    Shader.TileMode.CLAMP);
                        } else {
                            mLinearGradient = new LinearGradient(mMaxWidth - mPaint.getTextSize(),
                                    0,
                                    mMaxWidth,
                                    0,
                                    mTextColor,
                                    mTextColor & 0x00FFFFFF,
                                    Shader.TileMode.CLAMP);
                        }
                    }
                }
            }

            // The whole String fits: the width is its measured width, and any earlier fade is
            // dropped with the real colour restored.
            if (mNbrCharsToDraw == -1) {
                textWidth = mPaint.measureText((String) mText);
                if (mLinearGradient != null) {
                    mLinearGradient = null;
                    mPaint.setColor(mTextColor);
                }
            }

            // Only top and bottom padding go into the height and the full padding width into the
            // width; with the current padding, 2 pixels are added below and to the right.
            if (mShadowPadding != null) {
                mAscent += mShadowPadding.top;
                mDescent += mShadowPadding.bottom;
                textWidth += mShadowPadding.width();
            }

            setSize(textWidth, mAscent + mDescent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareForDrawing() {
        // Only creates a paint once, so a paint set by the template path or an earlier call is
        // kept.
        if (mPaint == null) {
            setPaint(new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Empty text draws nothing; with debugging on, a warning is reported.
        if (mText.length() == 0) {
            if (FlixConfiguration.isDebugEnabled()) {
                FlixUsageWarnings.ComponentWarnings.drawNull(this);
            }
        } else if (mTextLayout != null) {
            // The shader is set only for BoringLayout and restored afterwards; a null gradient
            // draws the text plainly.
            if (mEdgeFade && mTextLayout instanceof BoringLayout) {
                Shader previousShader = mPaint.getShader();
                mPaint.setShader(mLinearGradient);
                mTextLayout.draw(canvas);
                mPaint.setShader(previousShader);
            } else {
                mTextLayout.draw(canvas);
            }
        } else {
            // Negative count means untruncated: the whole String is drawn with its baseline at
            // mAscent.
            if (mNbrCharsToDraw < 0) {
                canvas.drawText((String)mText, 0, mAscent, mPaint);
            } else {
                // If no character fits, nothing is drawn.
                if (mNbrCharsToDraw > 0) {
                    if (mEdgeFade) {
                        Shader previousShader = mPaint.getShader();
                        mPaint.setShader(mLinearGradient);
                        // One character beyond those that fit is drawn, partly under the fade;
                        // because the count is below the text length, the end index stays in
                        // range.
                        canvas.drawText(mText, 0, mNbrCharsToDraw+1, 0, mAscent, mPaint);
                        mPaint.setShader(previousShader);
                    } else {
                        canvas.drawText(mText, 0, mNbrCharsToDraw, 0, mAscent, mPaint);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toShortString() {
        // Appends the current text to the base description.
        return super.toShortString() + ": " + mText;
    }

    /**
     * @param text The text whose direction should be resolved.
     * @return true if string is RTL.
     */
    private static boolean isRtl(CharSequence text) {
        // Direction is decided by the first strongly directional character; for example, in "12
        // abc" the digits and space are skipped and 'a' gives false.
        int len = text.length();

        for (int i = 0; i < len; i++) {
            byte directionality = Character.getDirectionality(text.charAt(i));

            switch (directionality) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING:
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE:
                    return false;

                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                    return true;
            }
        }

        // Text with no strongly directional character, such as digits only, counts as LTR.
        return false;
    }
}
