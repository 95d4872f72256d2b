package com.velnenor.home.search;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.IconLabelView;

/**
 * Search result item that shows an icon with a label and an optional badge. Press feedback is a
 * color filter on the icon, animated through the "clickAlpha" property.
 */
public class LocalSearchItemView extends FrameLayout {
    /**
     * Badge data.
     */
    public BadgeData mBadgeData;

    /**
     * Label and icon of the item view
     */
    public TextView mIconLabelView;
    /**
     * Badge notification view
     */
    public TextView mBadgeView;
    /**
     * Badge size
     */
    public int mBadgeSize;
    /**
     * Icon size
     */
    public int mIconSize;

    /**
     * Used to get the badge to icon size ratio.
     */
    public TypedValue mValue = new TypedValue();
    /**
     * When set, the press tint stays on after release until setStayPressed(false) is called.
     */
    private boolean mStayPressed;
    private ObjectAnimator mClickAnimator;
    private int mClickAlpha;
    /**
     * True when the last touch event was ACTION_CANCEL. onTouchEvent has already started a release
     * animation in that case, so setPressed(false) does not start a second one.
     */
    private boolean mTouchCancelled;
    public LocalSearchItemView(Context context) {
        this(context, null);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the inflated children references of itself
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);
        Context context = getContext();
        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.badge_text_size));
    }

    /**
     * Overridden to layout the badge relative to the size of the icon.
     * @param changed {@code true} if the container changed size or not.
     * @param l The left edge of the container.
     * @param t The top edge of the container.
     * @param r The right edge of the container.
     * @param b The bottom edge of the container.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mBadgeView != null && mBadgeData != null) {
            final int iconTop = mIconLabelView.getTop();
            final int xOffset;
            // Right edge of the horizontally centered icon, e.g. width 200 and icon 100 give 150.
            int rightPoint = (getMeasuredWidth() + mIconSize) / 2;
            // Badge type 0 shows a count
            if (mBadgeData.mBadgeType == 0) {
                // A count badge overhangs the icon by 30% of the badge size and is clamped inside
                // the view. Badge 40 gives xOffset 12 and rightPoint min(150, 188) = 150.
                xOffset = (int) (mBadgeSize * 0.3f);
                rightPoint = Math.min(rightPoint, getMeasuredWidth() - xOffset);
            } else {
                // Other badge types overhang by 40% and are not clamped to the view width.
                xOffset = (int) (mBadgeSize * 0.4f);
            }
            final int left = rightPoint - mBadgeView.getMeasuredWidth() + xOffset;
            final int right = rightPoint + xOffset;
            // Height is set from the measured width, so the badge box is square.
            mBadgeView.layout(left, iconTop, right,
                    iconTop + mBadgeView.getMeasuredWidth());
            // Scales the laid-out badge to mBadgeSize. With the pivot at the top-right, the top
            // and right edges stay where they were laid out.
            final float scaleFactor = (float) mBadgeSize / mBadgeView.getWidth();
            mBadgeView.setPivotX(mBadgeView.getWidth());
            mBadgeView.setPivotY(0);
            mBadgeView.setScaleX(scaleFactor);
            mBadgeView.setScaleY(scaleFactor);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply view alpha without an offscreen buffer.
        return false;
    }

    /**
     * Set/unset the view as pressed.
     *
     * @param pressed Whether to set or unset the view as pressed.
     */
    @Override
    public void setPressed(boolean pressed) {
        // Must be computed before super.setPressed, which changes isPressed().
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed) {
            if (pressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                mClickAnimator = getPressAnimator();
                mClickAnimator.start();
            } else if (!mStayPressed && !mTouchCancelled) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                // Jumps to full press alpha first, so the release always fades from 150 even if
                // the press animation was cut short.
                setClickAlpha(150);
                mClickAnimator = getReleaseAnimator();
                mClickAnimator.start();
            }
        }
    }

    private ObjectAnimator getPressAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "clickAlpha",
                150);
        animator.setDuration(50L);
        animator.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return animator;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        animator.setDuration(50L);
        animator.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return animator;
    }

    /**
     * Keeps the app icon pressed
     * @param stay Whether to keep the view as pressed
     */
    public void setStayPressed(boolean stay) {
        // Un-staying clears the tint at once, with no release animation.
        if (mStayPressed != stay) {
            mStayPressed = stay;
            if (!stay) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                setClickAlpha(0);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any event other than a cancel resets the flag.
        mTouchCancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
        if (mTouchCancelled) {
            if (mClickAnimator != null) {
                mClickAnimator.cancel();
            }
            mClickAnimator = getReleaseAnimator();
            mClickAnimator.start();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sets alpha used on touch mode.
     * Uses colored filter cached in @ClickColorFilterCache
     * Applies the alpha to the top icon drawable.
     *
     * @param alpha Alpha value to apply.
     */
    @Keep
    public void setClickAlpha(int alpha) {
        // Requires a top compound drawable on the label view, which the binder sets. Alpha 0
        // removes the filter, and any positive value uses the filter cached for that alpha.
        if (alpha != mClickAlpha) {
            mClickAlpha = alpha;
            final Drawable icon = mIconLabelView.getCompoundDrawables()[1]; //top
            if (alpha > 0) {
                ColorFilter colorFilter = ClickColorFilterCache.getColorFilter(alpha);
                icon.setColorFilter(colorFilter);
            } else {
                icon.setColorFilter(null);
            }
        }
    }

    /**
     *
     * @return The current clicking alpha
     */
    public int getClickAlpha() {
        return mClickAlpha;
    }

    /**
     * @return The top compound drawable of the icon view.
     */
    public Drawable getIconDrawable() {
        // Index 1 is the top drawable in the left, top, right, bottom order.
        return mIconLabelView.getCompoundDrawables()[1]; //top
    }

    /**
     * @return The text of the label.
     */
    public String getLabel() {
        return mIconLabelView.getText().toString();
    }

    /**
     * @return The top padding of the icon drawable.
     */
    public int getIconTopPadding() {
        return mIconLabelView.getCompoundPaddingTop();
    }

    /**
     * @return The padding between the drawable view and the text.
     */
    public int getDrawablePadding() {
        return mIconLabelView.getCompoundDrawablePadding();
    }

}
