/*
 * A search result cell that shows an icon above a label in one TextView, an optional badge in a
 * second TextView, and a press tint on the icon. setup must run before display or touch, since it
 * loads both child views, sets the top compound drawable and computes the icon and badge sizes
 * that onLayout uses. Press changes run through setPressed, setStayPressed and onTouchEvent, which
 * start or cancel one shared animator; it drives setClickAlpha, which tints the icon through a
 * cached color filter.
 */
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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.presenter.view.BadgeView;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * A view that draws an icon with label at the center of the drawable area.
 * Expanded with click-animations and badges for the App Tray search.
 */
public class IconLabelSearchItemView extends FrameLayout {

    /**
     * Reused buffer for reading the badge-to-icon size ratio in setup, so no TypedValue is
     * allocated per bind.
     */
    private TypedValue mValue;
    /**
     * Null when there is no badge; onLayout then skips badge placement.
     */
    BadgeData mBadgeData;
    /**
     * Current tint level, from 0 (no filter) to 150 (fully pressed); setClickAlpha compares
     * against it to skip repeated values.
     */
    private int mClickAlpha;
    private boolean mStayPressed;
    private boolean mTouchCancelled;

    private TextView mIconLabelView;
    private TextView mBadgeView;
    private ObjectAnimator mClickAnimator;
    private int mIconSize;
    private int mBadgeSize;


    /**
     * @param context the context
     */
    public IconLabelSearchItemView(Context context) {
        this(context, null, 0);
    }

    /**
     * @param context the context
     * @param attrs   the attributes
     */
    public IconLabelSearchItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context the context
     * @param attrs   the attributes
     * @param defT    the default attributes
     */
    public IconLabelSearchItemView(Context context, AttributeSet attrs, int defT) {
        super(context, attrs, defT);
        mValue = new TypedValue();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only finds the children and sets fonts and badge text style; setup repeats these steps
        // and also sets sizes, colors and content.
        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);
        Context context = getContext();

        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mBadgeView.setTypeface(BadgeView.getTypeface(context));

        mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimensionPixelSize(R.dimen.badge_text_size));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBadgeView != null && mBadgeData != null) {
            int iconTop = mIconLabelView.getTop();
            int w = mBadgeView.getMeasuredWidth();
            // Right edge of an icon centered horizontally, e.g. width 200 and icon 100 give 150.
            int end = (getMeasuredWidth() + mIconSize) / 2;
            int start;
            int cropOffset;
            // With a width of 200, icon 100, badge size 40 and measured badge width 30: type 0
            // gives offset 12 and a badge span of 132 to 162; any other type gives offset 16 and a
            // span of 136 to 166.
            if (mBadgeData.mBadgeType == 0) {
                cropOffset = (int) (mBadgeSize * 0.3f);
                // Clamping end to width minus the offset means that adding the offset below lands
                // the badge's right edge at the view's right edge at most; other types get no
                // clamp and may extend past it.
                end = Math.min(end, getMeasuredWidth() - cropOffset);
                start = end - w;
            } else {
                cropOffset = (int) (mBadgeSize * 0.4f);
                start = end - w;
            }
            start += cropOffset;
            end += cropOffset;
            // The badge is laid out as a square whose side equals its measured width. Its top is
            // aligned with the top of the label view, which is above the icon by the top padding
            // set in setup.
            mBadgeView.layout(start, iconTop, end, iconTop + mBadgeView.getMeasuredWidth());

            // The square is scaled down or up to mBadgeSize. The pivot at its top-right corner
            // keeps that corner fixed, so the badge stays anchored at the computed end position.
            float scale = ((float) mBadgeSize) / mBadgeView.getWidth();
            mBadgeView.setPivotX(mBadgeView.getWidth());
            mBadgeView.setPivotY(0);
            mBadgeView.setScaleX(scale);
            mBadgeView.setScaleY(scale);
        }
    }

    /**
     * Used for setting label, icon and badge.
     *
     * @param label the text to set as label
     * @param textSize the text size to set as label
     * @param iconSize the size of the icon
     * @param d the icon drawable to set
     * @param badgeData the data container containing the badge to draw, set to null if no badge
     */
    public final void setup(String label, int textSize, int iconSize, Drawable d,
            BadgeData badgeData) {
        getResources().getValue(R.dimen.badge_icon_size_to_app_icon_size_ratio, mValue, true);
        // Badge size follows the icon size, e.g. a ratio of 0.4 with a 100 px icon gives 40 px.
        mBadgeSize = (int) (mValue.getFloat() * iconSize);
        mIconLabelView = (TextView) findViewById(R.id.search_item_view_icon);
        mBadgeView = (TextView) findViewById(R.id.search_item_view_badge);
        Context context = getContext();

        mIconLabelView.setTypeface(IconLabelView.getTypeface(context));
        mIconLabelView.setTextColor(ContextCompat.getColor(context, R.color.search_text_color));
        // Pushes the icon down by 30% of the badge size, so the badge, laid out at the label
        // view's top, overlaps the icon's top corner.
        int topPadding = (int) (mBadgeSize * 0.3f);
        mIconLabelView.setPadding(0, topPadding, 0, 0);

        mBadgeView.setTypeface(BadgeView.getTypeface(context));
        mBadgeView.setTextColor(ContextCompat.getColor(context, R.color.home_badge_text_color_v2));
        mBadgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources()
                .getDimension(R.dimen.badge_text_size));

        mIconLabelView.setText(label);
        mIconLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int numOfLines = getResources().getInteger(R.integer.apptray_item_text_lines);
        int linesOfText = TextViewUtilities.calculateNumberOfLinesFromLabel(label, numOfLines);
        mIconLabelView.setMaxLines(linesOfText);
        // onLayout reads mIconSize, so a changed size needs another layout pass; setBounds below
        // uses the updated value.
        if (iconSize != mIconSize) {
            requestLayout();
            mIconSize = iconSize;
        }
        d.setBounds(0, 0, mIconSize, mIconSize);
        // The drawable must go in the top slot; setClickAlpha and getIconDrawable read index 1 of
        // the compound drawables.
        mIconLabelView.setCompoundDrawablesRelative(null, d, null, null);

        mBadgeData = badgeData;
        if (badgeData == null) {
            mBadgeView.setBackground(null);
            mBadgeView.setText(null);
            mBadgeView.setVisibility(View.GONE);
            return;
        }

        // A badge type other than 0 or 1 leaves the badge background, text and visibility as the
        // previous setup left them.
        if (badgeData.mBadgeType == 1) {
            // Badge without count
            mBadgeView.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.home_notification_badge));
            mBadgeView.setText(null);
            mBadgeView.setVisibility(View.VISIBLE);
        } else if (badgeData.mBadgeType == 0) {
            // Badge showing the count
            mBadgeView.setBackground(
                    ContextCompat.getDrawable(context, R.drawable.home_badge_v2));
            StorageManager.getBadgeManager(context);
            String badgeString = BadgeManager
                    .getBadgeTextFromCountLocalized(getContext(), badgeData.mBadgeCount);
            mBadgeView.setText(badgeString);
            mBadgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Tells the framework it can apply view alpha without an offscreen buffer.
        return false;
    }

    @Override
    public void setPressed(boolean pressed) {
        // The name is kept, but the flag only marks a real change of pressed state; animations
        // start only on such transitions.
        boolean sendAccessibilityEvent = pressed != isPressed();

        super.setPressed(pressed);

        if (sendAccessibilityEvent) {
            if (pressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                // Each new animation replaces the shared animator after cancelling the old one, so
                // press and release never run at the same time.
                mClickAnimator = getPressAnimator();
                mClickAnimator.start();
            } else if (!mStayPressed && !mTouchCancelled) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                // Jumps to the full tint before fading out, so even a tap released before the
                // press animation finished shows the full tint first.
                setClickAlpha(150);
                mClickAnimator = getReleaseAnimator();
                mClickAnimator.start();
            }
        }
    }

    private ObjectAnimator getPressAnimator() {
        // Drives setClickAlpha by property name through reflection, so that setter must keep its
        // name and signature.
        ObjectAnimator clickAnim = ObjectAnimator.ofInt(this, "clickAlpha", 150);
        clickAnim.setDuration(50L);
        clickAnim.setInterpolator(ClickAnimation.CLICK_PRESS_INTERPOLATOR);
        return clickAnim;
    }

    private ObjectAnimator getReleaseAnimator() {
        ObjectAnimator clickAnim = ObjectAnimator.ofInt(this, "clickAlpha", 0);
        clickAnim.setDuration(50L);
        clickAnim.setInterpolator(ClickAnimation.CLICK_RELEASE_INTERPOLATOR);
        return clickAnim;
    }

    /**
     * Set to true if pressed state shall remain.
     *
     * @param stayPressed true if pressed state shall remain.
     */
    public void setStayPressed(boolean stayPressed) {
        if (mStayPressed != stayPressed) {
            mStayPressed = stayPressed;
            if (!mStayPressed) {
                if (mClickAnimator != null) {
                    mClickAnimator.cancel();
                }
                // Clears the tint at once, with no fade, when stay-pressed is turned off.
                setClickAlpha(0);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is set before super.onTouchEvent, which may call setPressed(false); setPressed
        // reads it so it does not start a second release animation.
        mTouchCancelled = (event.getAction() == MotionEvent.ACTION_CANCEL);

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
     * Kept from shrinking because it is only called by name from the click animators.
     */
    @Keep
    public void setClickAlpha(int alpha) {
        if (alpha != mClickAlpha) {
            mClickAlpha = alpha;

            // Index 1 is the top compound drawable installed by setup, so calling this before
            // setup has no icon to tint.
            Drawable icon = mIconLabelView.getCompoundDrawables()[1];
            if (alpha > 0) {
                ColorFilter cf = ClickColorFilterCache.getColorFilter(alpha);
                icon.setColorFilter(cf);
            } else {
                icon.setColorFilter(null);
            }
        }
    }

    /**
     * @return get the icon drawable
     */
    public Drawable getIconDrawable() {
        return mIconLabelView.getCompoundDrawables()[1];
    }


    /**
     * @return get the label
     */
    public String getLabel() {
        return mIconLabelView.getText().toString();
    }

    /**
     * @return the icon top padding
     */
    public int getIconTopPadding() {
        // TextView includes the top padding from setup, the icon height and the drawable padding
        // in this value.
        return mIconLabelView.getCompoundPaddingTop();
    }

    /**
     * @return the distance between icon and label
     */
    public int getDrawablePadding() {
        return mIconLabelView.getCompoundDrawablePadding();
    }
}
