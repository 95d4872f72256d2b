/*
 * Extends the shared page indicator with a drawer icon placed to the left of the dots and a title
 * that turns and fades away to reveal the dots. setNbrPages rebuilds the layout only when the page
 * count changes, and setTitle renders the text through an off-screen label into a bitmap shown by
 * mLabelImage. setTitle then runs two scene tasks together: one turns and fades out the title
 * image, the other turns the dots and drawer icon back to face front while fading them in.
 * updateConfiguration re-renders that bitmap when the text size dimension changes.
 */
package com.velnenor.home.apptray;

import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.presenter.view.PageIndicatorView;

/**
 * {@link PageIndicatorView} for the application tray.
 */
public class AppTrayPageIndicatorView extends PageIndicatorView {
    /**
     * Created in the constructor but added as a child only once setNbrPages reports a change.
     */
    private Image mDrawerIcon;
    /**
     * Both animation handles are kept so a new setTitle can remove any task still running before
     * it starts new ones.
     */
    private ComponentAnimation mTitleAnimation;
    private Animation mPageIndicatorAnimation;

    /**
     * Never added as a child; it only renders text, and its bitmap is what mLabelImage shows.
     */
    private Label mLabel;
    private Image mLabelImage;
    /**
     * Cached so updateConfiguration can skip re-rendering when the size dimension has not changed.
     */
    private float mTitleTextSize;

    /**
     * Constructor.
     *
     * @param scene Scene to which this component belongs.
     * @param deselectedResourceId Resource for deselected item.
     * @param selectedResourceId Resource for selected item.
     */
    public AppTrayPageIndicatorView(Scene scene, int deselectedResourceId, int selectedResourceId) {
        super(scene, deselectedResourceId, selectedResourceId);
        mDrawerIcon = new Image(getScene(), R.drawable.home_pagination_drawer);
        mTitleTextSize = getScene().getContext().getResources()
                .getDimension(R.dimen.apptray_pagination_text_size);
        mLabel = new Label(scene);
        mLabel.setTextSize(mTitleTextSize);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setTextShadow(1f, 0xFF000000);
        mLabelImage = new Image(scene);
        // Hidden until a title is set, and hidden again by the title animation when it ends.
        mLabelImage.setVisible(false);
        addChild(mLabelImage);
    }

    @Override
    public boolean setNbrPages(int nbrPages) {
        // The super call reports whether the count changed; the drawer icon and bounds are laid
        // out again only in that case.
        boolean nbrChanged = super.setNbrPages(nbrPages);
        if (nbrChanged) {
            mDrawerIcon.setVisible(true);
            addChild(mDrawerIcon);
            // Puts the icon's right-middle point on this view's left-middle point, so
            // envelopDescendants must run afterwards to take in the icon.
            Layouter.place(mDrawerIcon, 1, 0.5f, this, 0, 0.5f);
            Layouter.envelopDescendants(this);
            addChild(mLabelImage);//indicator container & title will overlap during an animation, put the title on top.
        }
        return nbrChanged;
    }

    /**
     * Sets title of this {@link AppTrayPageIndicatorView}.
     *
     * @param title Title text.
     */
    public void setTitle(String title) {
        Scene scene = getScene();
        // Removing both old tasks first stops two animations from writing to the same components
        // if titles are set in quick succession.
        if (mTitleAnimation != null) {
            scene.removeTask(mTitleAnimation);
        }
        if (mPageIndicatorAnimation != null) {
            scene.removeTask(mPageIndicatorAnimation);
        }
        mLabel.setText(title);
        mLabelImage.setBitmap(mLabel.createBitmap());
        mLabelImage.setVisible(true);
        // A previous run may have left the image turned to 120 and fully transparent, so rotation
        // and alpha are reset before it is shown again.
        mLabelImage.setRotation(0, 0, 0);
        mLabelImage.setAlpha(1);
        Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mTitleAnimation = new ComponentAnimation(mLabelImage, 500, 700) {
            @Override
            public void onStart() {
                // Hides the dots and drawer icon while the title turns, so only the title shows.
                setPageIndicatorVisibility(false);
            }

            @Override
            public void onFinish() {
            }
        };
        mTitleAnimation.setInvisibleOnEnd(true);
        mTitleAnimation.setInterpolator(new AccelerateInterpolator());
        int rotation = mTitleAnimation.addAnimation(new Animation() {
            @Override
            public void onUpdate(float value, float delta) {
                mLabelImage.setRotation(value, 0, 0);
            }
        });
        // The title turns from 0 to 120 on its x axis while it fades.
        mTitleAnimation.getAnimation(rotation).setRange(0, 120);
        int alpha = mTitleAnimation.addAnimation(new Animation() {
            @Override
            public void onUpdate(float value, float delta) {
                mLabelImage.setAlpha(value);
            }
        });
        // The squared-style acceleration (factor 2) keeps the title mostly opaque early and drops
        // alpha quickly near the end.
        mTitleAnimation.getAnimation(alpha).setRange(1, 0).setInterpolator(new AccelerateInterpolator(2));
        mPageIndicatorAnimation = new Animation(500, 1200) {
            @Override
            public void onStart() {
                setPageIndicatorVisibility(true);
            }

            // value runs from 120 down to 0, decelerating, and alpha is 1 - value / 120: at 120
            // the dots are invisible, at 60 half visible, at 0 opaque.
            @Override
            public void onUpdate(float value, float delta) {
                float a = value / 120;
                setPageIndicatorRotation(value, 0, 0);
                mDrawerIcon.setDescendantAlpha(1f - a);
                mDeselected.setDescendantAlpha(1f - a);
                mSelected.setDescendantAlpha(1f - a);
                // Descendant alpha changes do not by themselves redraw this view, so each frame
                // invalidates it.
                getScene().invalidateComponent(AppTrayPageIndicatorView.this);
            }
        };
        mPageIndicatorAnimation.setInterpolator(new DecelerateInterpolator());
        mPageIndicatorAnimation.setRange(120, 0);
        // Hides the dots at once, so they stay hidden until the page indicator animation starts.
        setPageIndicatorVisibility(false);
        scene.addTask(mTitleAnimation);
        scene.addTask(mPageIndicatorAnimation);
        scene.invalidate();
    }

    private void setPageIndicatorVisibility(boolean visibility) {
        mDrawerIcon.setVisible(visibility);
        mDeselected.setVisible(visibility);
        mSelected.setVisible(visibility);
    }

    private void setPageIndicatorRotation(float x, float y, float z) {
        mDrawerIcon.setRotation(x, y, z);
        mDeselected.setRotation(x, y, z);
        mSelected.setRotation(x, y, z);
    }

    @Override
    protected float calculateTouchPosition(float x) {
        float offset = mDeselectedTemplate.getWidth() * 0.5f;
        float drawerWidth = mDrawerIcon.getWidth();
        // x is in the touch area, which covers the dots but not the drawer icon. Maps x to a page
        // position by removing padding and half a dot, then scaling by the dots' span. With 5
        // pages, a half-dot offset of 10, no padding, a drawer 40 wide and a width of 260, x = 10
        // gives 0 and x = 210 gives 4.
        float span = getWidth() - drawerWidth - 2 * offset;
        // When the view is no wider than the drawer plus one dot, span is zero or less and the
        // method returns page 0 instead of dividing by it.
        return span > 0 ? (mNbrPages - 1) * (-offset - mTouchPaddingX + x) / span : 0f;
    }

    /**
     * Sets updated configuration to {@link AppTrayPageIndicatorView}.
     */
    public void updateConfiguration() {
        float textSize = getScene().getContext().getResources()
                .getDimension(R.dimen.apptray_pagination_text_size);
        // Re-renders only when the text size has changed; the image is placed again because a new
        // text size changes the bitmap's size.
        if (!Utils.equals(textSize, mTitleTextSize)) {
            mTitleTextSize = textSize;
            mLabel.setTextSize(textSize);
            mLabelImage.setBitmap(mLabel.createBitmap());
            Layouter.place(mLabelImage, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }
}
