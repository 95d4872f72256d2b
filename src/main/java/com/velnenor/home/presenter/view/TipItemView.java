/*
 * Shows a tip as a bubble card with a bold title, an info text, a close button and a touch-area
 * image below the bubble. TipItemViewCreator fills mTitleString and mInfoString, and onLayout
 * turns them into label bitmaps. The bitmaps are cached separately for landscape and portrait.
 * onLayout also sizes a bubble background around the two labels and centres the whole group in the
 * view. The view starts hidden at zero alpha. It fades in on focus, jumps to fully shown on
 * defocus if a fade was started, and goes back to hidden on stop. Clicks reach the superclass only
 * after the close button has set mAllowCloseDown. cleanup drops the cached bitmaps so the next
 * layout renders them again.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * A PageItemView that presents a tip on the desktop.
 */
public final class TipItemView extends PageItemView {

    /**
     * Read once from resources in the constructor; mViewPadding pads both the close button and the
     * label bitmaps.
     */
    private final int mViewPadding;
    private final int mTitleTextSize;
    private final int mInfoTextSize;
    private final int mTitleTextColor;
    private final int mInfoTextColor;

    private final Component mContainer;
    private final Image mBgTopImage;
    private final Image mBgBottomImage;
    private final Image mTitleLabelImage;
    private final Image mInfoLabelImage;
    private final AccessibleImageButton mCloseButtonView;

    /**
     * Label and bubble bitmaps are kept per orientation, so rotating back reuses the first render;
     * each stays until cleanup nulls it.
     */
    private Bitmap mTitleLabelBitmapLandscape;
    private Bitmap mTitleLabelBitmapPortrait;
    private Bitmap mInfoLabelBitmapLandscape;
    private Bitmap mInfoLabelBitmapPortrait;

    /**
     * Decoded once and shared by both orientations.
     */
    private Bitmap mBgBottomBitmap;

    private Bitmap mBgTopBitmapLandscape;
    private Bitmap mBgTopBitmapPortrait;

    private ComponentAnimation mFadeInAnimation;

    /**
     * Read only when a label bitmap is built, and that happens only while its cache slot is null,
     * so a new string set after the first layout shows only after cleanup.
     */
    String mTitleString = "";
    String mInfoString = "";
    /**
     * Set true only by the close button listener, and never reset here; while false, doClick drops
     * every click.
     */
    boolean mAllowCloseDown = false;

    /**
     * Constructor.
     *
     * @param scene the scene
     * @param item the item
     * @param listener listener that knows about item interactions
     */
    public TipItemView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, listener, true);
        mAnimateClick = false;

        Resources resources = scene.getContext().getResources();
        mViewPadding = resources.getDimensionPixelSize(R.dimen.desktop_tip_padding);
        mTitleTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_title_text_size);
        mInfoTextSize = resources.getDimensionPixelSize(R.dimen.desktop_tip_info_text_size);
        mTitleTextColor = resources.getColor(R.color.desktop_tip_title_text_color);
        mInfoTextColor = resources.getColor(R.color.desktop_tip_info_text_color);

        // Tree: the container holds the bubble and the bottom image, and both labels and the close
        // button are children of the bubble, so they move with it.
        mContainer = new Component(scene);

        mBgTopImage = new Image(scene);
        mContainer.addChild(mBgTopImage);

        mBgBottomImage = new Image(scene);
        mContainer.addChild(mBgBottomImage);

        mTitleLabelImage = new Image(scene);
        mBgTopImage.addChild(mTitleLabelImage);

        mInfoLabelImage = new Image(scene);
        mBgTopImage.addChild(mInfoLabelImage);

        mCloseButtonView = new AccessibleImageButton(scene, (byte) 0);
        mBgTopImage.addChild(mCloseButtonView);
        mCloseButtonView.setPadding(mViewPadding);
        mCloseButtonView.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick() {
                // Must be set before doClick, because the override ignores the call while the flag
                // is false.
                mAllowCloseDown = true;
                doClick();
            }
        });

        addChild(mContainer);

        // Hidden and transparent until onFocus fades it in.
        setVisible(false);
        setDescendantAlpha(0.0f);
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {

        // A square scene counts as portrait.
        boolean isLandscape = getScene().getWidth() > getScene().getHeight();
        if (isLandscape) {
            if (mTitleLabelBitmapLandscape == null) {
                mTitleLabelBitmapLandscape = createTitleLabelBitmap();
            }
           mTitleLabelImage.setBitmap(mTitleLabelBitmapLandscape);
           if (mInfoLabelBitmapLandscape == null) {
               mInfoLabelBitmapLandscape = createInfoLabelBitmap();
           }
           mInfoLabelImage.setBitmap(mInfoLabelBitmapLandscape);
           // The bubble is built after both label images have their bitmaps, because
           // createBgTopBitmap sizes itself from those images' widths and heights.
           if (mBgTopBitmapLandscape == null) {
               mBgTopBitmapLandscape = createBgTopBitmap();
           }
           mBgTopImage.setBitmap(mBgTopBitmapLandscape);
        } else {
            if (mTitleLabelBitmapPortrait == null) {
                mTitleLabelBitmapPortrait = createTitleLabelBitmap();
            }
            mTitleLabelImage.setBitmap(mTitleLabelBitmapPortrait);
            if (mInfoLabelBitmapPortrait == null) {
                mInfoLabelBitmapPortrait = createInfoLabelBitmap();
            }
            mInfoLabelImage.setBitmap(mInfoLabelBitmapPortrait);
            if (mBgTopBitmapPortrait == null) {
                mBgTopBitmapPortrait = createBgTopBitmap();
            }
            mBgTopImage.setBitmap(mBgTopBitmapPortrait);
        }

        if (mBgBottomBitmap == null) {
            mBgBottomBitmap = BitmapFactory.decodeResource(getScene().getContext().getResources(),
                  R.drawable.toucharea, null);
        }
        mBgBottomImage.setBitmap(mBgBottomBitmap);

        // Each call pins an anchor of the first component to an anchor of the second; here the
        // bubble's top centre goes to the container's top centre.
        Layouter.place(mBgTopImage, 0.5F, 0.0F,
                mContainer, 0.5F, 0.0F);

        Layouter.place(mTitleLabelImage, 0.5F, 0.0F,
                mBgTopImage, 0.5F, 0.0F);
        // The close button's top-right corner meets the bubble's top-right corner.
        Layouter.place(mCloseButtonView, 1.0F, 0.0F,
                mBgTopImage, 1.0F, 0.0F);

        // The info label's top centre is pinned to the title's bottom centre, which stacks the
        // info label under the title.
        Layouter.place(mInfoLabelImage, 0.5F, 0.0F,
                mTitleLabelImage, 0.5F, 1.0F);

        Layouter.place(mBgBottomImage, 0.5F, 0.0F,
                mBgTopImage, 0.5F, 1.0F);

        // Must follow all placements, so the container is sized around where the children ended up
        // before it is centred in this view.
        Layouter.envelopDescendants(mContainer);

        Layouter.place(mContainer, 0.5F, 0.5F, this, 0.5F, 0.5F);

        getScene().invalidateComponent(this);
    }

    @Override
    public void onFocus() {
        super.onFocus();
        // An already visible tip is not faded in again; any held fade task is removed before the
        // new one is added.
        if (!isVisible()) {
            stopAnimationsIfNeeded();
            ComponentAnimation animation = new ComponentAnimation(this, 500, 100);
            animation.setDescendantAlpha(0.0f, 1.0f);
            animation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            animation.setVisibleOnStart();
            mFadeInAnimation = animation;
            getScene().addTask(mFadeInAnimation);
        }
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public void onDefocus() {
        super.onDefocus();
        // If a fade task is still held, it is dropped and the view is forced fully shown, so
        // defocusing mid-fade cannot leave it partly transparent; otherwise the visibility is left
        // as it is.
        if (stopAnimationsIfNeeded()) {
            setVisible(true);
            setDescendantAlpha(1.0f);
            getScene().invalidateComponent(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Returns the view to its constructed hidden state, so the next focus fades it in again.
        stopAnimationsIfNeeded();

        setVisible(false);
        setDescendantAlpha(0.0f);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onRelease() {
        cleanup();
    }

    /**
     * Clean up.
     */
    private void cleanup() {
        stopAnimationsIfNeeded();

        // Only the references are cleared; onLayout renders each bitmap again from the current
        // strings.
        mTitleLabelBitmapLandscape = null;
        mInfoLabelBitmapLandscape = null;

        mTitleLabelBitmapPortrait = null;
        mInfoLabelBitmapPortrait = null;

        mBgTopBitmapLandscape = null;
        mBgTopBitmapPortrait = null;

        mBgBottomBitmap = null;
    }

    @Override
    protected void doClick() {
        if (mAllowCloseDown) {
            super.doClick();
        }
    }

    /**
     * @return the bitmap.
     */
    private Bitmap createTitleLabelBitmap() {
        // Leaves room for one close button width on each side, so the centred title stays clear of
        // the button at the right. With a 400 px view and a 40 px button the width is 400 * 0.95 -
        // 80 = 300.
        int width = (int) (getWidth() * 0.95f - 2 * mCloseButtonView.getWidth());
        // No bottom padding here and no top padding on the info label, so the two texts sit flush.
        Rect padding = new Rect(mViewPadding, mViewPadding, mViewPadding, 0);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        return createBitmapFromLabel(getScene().getContext(), mTitleString, mTitleTextSize, 2,
                mTitleTextColor, padding, typeface, width);
    }

    /**
     * @return the bitmap.
     */
    private Bitmap createInfoLabelBitmap() {
        int width = (int) (getWidth() * 0.95f);
        // For a 400 px view the info width is 380; the tripled bottom padding keeps the text off
        // the bubble's lower edge.
        Rect padding = new Rect(mViewPadding, 0, mViewPadding, mViewPadding * 3);
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        return createBitmapFromLabel(getScene().getContext(), mInfoString, mInfoTextSize, 4,
                mInfoTextColor, padding, typeface, width);
    }

    /**
     * @param context the context
     * @param text the text
     * @param textSize the text size
     * @param maxLines max lines
     * @param textColor text color
     * @param padding the padding
     * @param typeface the typeface
     * @param width the width of the bitmap
     * @return a bitmap
     */
    private static Bitmap createBitmapFromLabel(Context context, String text, float textSize,
            int maxLines, int textColor, Rect padding, Typeface typeface, int width) {
        return Utils.createBitmapFromView(TextViewUtilities.createTextView(context,
                text, textSize, maxLines, textColor, padding, typeface), width, -1,
                Bitmap.Config.ARGB_4444);
    }

    /**
     * @return the bitmap.
     */
    private Bitmap createBgTopBitmap() {
        // Width covers the title plus both button gaps, or the info label if that is wider. For a
        // 300 px title, a 40 px button and a 380 px info label, that is max(380, 380) = 380.
        // Height is the two label heights added together.
        float bgWidthF = Math.max(
                mTitleLabelImage.getWidth() + 2 * mCloseButtonView.getWidth(),
                mInfoLabelImage.getWidth());
        float bgHeightF = mTitleLabelImage.getHeight() + mInfoLabelImage.getHeight();
        Context context = getScene().getContext();
        return IconUtilities.createIconBitmap(context, (int) bgWidthF, (int) bgHeightF,
                context.getResources().getDrawable(R.drawable.bubblewitharrow));
    }

    /**
     * @return if any animation has been stopped.
     */
    private boolean stopAnimationsIfNeeded() {
        // The field is not cleared when the fade finishes, so this returns true whenever a fade
        // was started since the last stop, cleanup or defocus.
        if (mFadeInAnimation != null) {
            getScene().removeTask(mFadeInAnimation);
            mFadeInAnimation = null;
            return true;
        }
        return false;
    }
}
