/*
 * Badge view that keeps a text paint per instance while sharing a font, a background drawable with
 * its padding, and a notification-dot bitmap across all instances. updateSharedResources loads
 * those shared resources. The constructor calls it when any of them is missing, and getTypeface
 * calls it when the font is missing. The constructor then sizes and colors its paint from
 * resources.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.resources.ResourceUtils;

/**
 * A simple badge view showing a background image, and text.
 */
public final class BadgeView extends SimpleBadgeView {

    static final float[] POSITIONS = {
            0f,
            0.90f,
            1f };
    static final int[] COLORS = {
            0xFFFFFFFF,
            0xFFFFFFFF,
            0x00FFFFFF };

    static Drawable sBgDrawable;
    private static Typeface sFont;
    /**
     * Filled with the background's padding each time the background loads; it keeps its old values
     * if the drawable is null.
     */
    static final Rect sPaddingRect = new Rect();

    String mText;
    boolean mIsNotificationDot;
    static Bitmap sDotBitmap;

    final Paint mTextPaint;
    final float mTextHeight;

    static final Canvas sCanvas = new Canvas();

    /**
     * Creates a new BadgeView.
     * @param scene The scene to add the badge to.
     */
    public BadgeView(Scene scene) {
        super(scene);
        Context context = scene.getContext();
        // Reloads when any shared resource is null. If the dot drawable is not a BitmapDrawable,
        // sDotBitmap stays null and every new badge reloads all three.
        if (sFont == null || sBgDrawable == null || sDotBitmap == null) {
            updateSharedResources(context);
        }

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(sFont);
        mTextPaint.setColor(ContextCompat.getColor(
                context, R.color.home_badge_text_color_v2));
        Resources resources = context.getResources();
        mTextPaint.setTextSize(resources.getDimension(R.dimen.badge_text_size));
        // Ascent is negative, so an ascent of -28 and a descent of 7 store -21, the text height
        // negated.
        mTextHeight = mTextPaint.getFontMetrics().ascent + mTextPaint.getFontMetrics().descent;
        mIsNotificationDot = false;
    }

    /** Updates font, badge and notification dot resources from updated resources */
    public static void updateSharedResources(Context context) {
        sFont = Typeface.create(ResourceUtils.getString(context, R.string.icon_font_name),
                Typeface.BOLD);
        sBgDrawable =
                ResourceUtils.getDrawable(context, R.drawable.home_badge_v2);
        if (sBgDrawable != null) {
            sBgDrawable.getPadding(sPaddingRect);
        }
        Drawable notificationDot = ResourceUtils.getDrawable(context,
                R.drawable.home_notification_badge);
        if (notificationDot instanceof BitmapDrawable) {
            sDotBitmap = ((BitmapDrawable) notificationDot).getBitmap();
        }
    }

    /** Gets the typeface used for the badge texts */
    public static Typeface getTypeface(Context context) {
        if (sFont == null) {
            updateSharedResources(context);
        }
        return sFont;
    }
}
