/*
 * Abstract scene component for one CUI grid cell, made of an icon image, a label image and a
 * full-size accessible button on top. layout must run before setIcon, because it creates the child
 * views and then calls the subclass's onLayout to place them. The button passes press, release and
 * cancel to a single click animation. That animation in turn drives setClickAlpha, which tints the
 * icon. Clicks and long presses go to the event listener. release tears everything down so later
 * events are ignored.
 */
package com.velnenor.home.cui;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.home.presenter.view.ClickAnimation;
import com.velnenor.home.presenter.view.ClickColorFilterCache;
import com.velnenor.home.presenter.view.HomeAccessibleButton;

/**
 * A scene component for an item in a CUI grid.
 */
public abstract class CuiGridItemView extends Component implements
        KeyboardFocusManager.Focusable, ClickAnimation.ClickAnimationView {

    public interface CuiGridItemEventListener {
        void onGridItemClicked(CuiGridItem gridItem);

        void onGridItemLongPressed(CuiGridItemView itemView);
    }

    protected CuiGridItemEventListener mGridItemEventListener;
    protected CuiGridItem mCuiGridItem;

    protected final String mLabel;
    protected AccessibleButton mButton;

    private ClickAnimation mClickAnim;

    protected Image mIconView;
    protected Image mLabelView;

    protected Bitmap mIcon;
    protected Bitmap mLabelBitmap;

    /**
     * Establishes an instance of CuiGridItemView.
     *
     * @param scene,                  The scene to use to create components
     * @param cuiGridItemEventListener      The listener to notify when events occur.
     * @param cuiGridItem                   The underlying CUI grid item.
     * @param icon                    The bitmap to show as component's icon, can be null.
     * @param label                   The label to show, can be null.
     * @param labelBitmap               Bitmap to use for rendering
     *                                      of the label.
     */
    public CuiGridItemView(Scene scene, CuiGridItemEventListener cuiGridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap icon, String label,
            Bitmap labelBitmap) {
        super(scene);
        mGridItemEventListener = cuiGridItemEventListener;
        mCuiGridItem = cuiGridItem;
        mIcon = icon;
        mLabel = label;
        mLabelBitmap = labelBitmap;

        setName(label);
        setCullingEnabled(true);

        // The anonymous button only translates touch callbacks; all behavior lives in this view's
        // methods.
        mButton = new HomeAccessibleButton(getScene()) {

            @Override
            public void onPress() {
                animatePress();
            }

            @Override
            public void onRelease() {
                animateRelease();
            }

            @Override
            public void onCancel() {
                animateCancel();
            }

            @Override
            public void onClick(float x, float y) {
                doClick();
            }

            @Override
            public void onLongPress(float x, float y) {
                doLongPress();
            }
        };
        mButton.setReleaseOnLongPress(true);
        // The inner button is marked not focusable; keyboard focus reaches it only through this
        // view's onKeyboardFocusEvent.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");
    }

    public CuiGridItem getCuiGridItem() {
        return mCuiGridItem;
    }

    /**
     * Order matters: the size is set first because setUpViews calls setIcon and refreshLabelView,
     * which pass getWidth and getHeight to onLayout. The button is added last so it is the final
     * child.
     */
    public final void layout(int width, int height) {
        setSize(width, height);

        setUpViews();

        onLayout(width, height);

        mButton.setSize(getWidth(), getHeight());
        mButton.setDescription(mLabel);
        addChild(mButton);
    }

    /**
     * Requires mIconView, so it works only after layout has run. A non-null icon re-runs onLayout;
     * a null icon just hides the view.
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
        mIconView.setBitmap(mIcon);
        if (mIcon != null) {
            mIconView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
        } else {
            mIconView.setVisible(false);
        }
    }

    public void setLabelBitmap(Bitmap labelBitmap) {
        mLabelBitmap = labelBitmap;
    }

    /**
     * Does nothing before layout or after release, when there is no label view.
     */
    public void refreshLabelView(String label) {
        if (mLabelView == null) {
            return;
        }

        //Set image bitmap, it is null while app label not loaded
        mLabelView.setBitmap(mLabelBitmap);

        // Shown only when both the text and its bitmap exist, for example before an app label is
        // loaded the view stays hidden. The accessibility description is updated to match.
        if (label != null && mLabelBitmap != null) {
            mLabelView.setVisible(true);
            onLayout((int) getWidth(), (int) getHeight());
            if (mButton != null) {
                mButton.setDescription(label);
            }
        } else {
            mLabelView.setVisible(false);
        }
    }

    protected abstract void onLayout(int width, int height);

    /**
     * After this the listener and item are null, so doClick returns false and long presses are
     * dropped. setIcon would then fail because mIconView is null.
     */
    public void release() {
        removeClickAnimation();

        removeChild(mLabelView);
        mLabelView = null;

        removeChild(mIconView);
        mIconView = null;
        mIcon = null;

        removeChild(mButton);
        mButton = null;
        mGridItemEventListener = null;
        mCuiGridItem = null;
    }

    @Override
    public boolean onKeyboardFocusEvent(
            KeyboardFocusManager manager, int event, Component sender, int flags) {
        if (mButton != null) {
            return mButton.onKeyboardFocusEvent(manager, event, sender, flags);
        }
        // With no button left after release, the focus event is reported as handled.
        return true;
    }

    /* package */final void doLongPress() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemLongPressed(this);
        }
    }

    protected void setUpViews() {
        Scene scene = getScene();
        mIconView = new Image(scene);
        addChild(mIconView);

        mLabelView = new Image(scene);
        addChild(mLabelView);

        setIcon(mIcon);
        refreshLabelView(mLabel);
    }

    public Image getIcon() {
        return mIconView;
    }

    protected void animatePress() {
        // Any running animation is cancelled and recycled first, so at most one click animation
        // exists at a time.
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainPressAnimation(this);
        mClickAnim.addToScene();
    }

    protected void animateRelease() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainReleaseAnimation(this);
        mClickAnim.addToScene();
    }

    protected void animateCancel() {
        removeClickAnimation();
        mClickAnim = ClickAnimation.obtainCancelAnimation(this);
        mClickAnim.addToScene();
    }

    private void setClickColorFilter(ColorFilter filter) {
        if (mIconView != null) {
            mIconView.getPaint().setColorFilter(filter);
        }
    }

    private int mClickAlpha;

    @Override
    public void setClickAlpha(int clickAlpha) {
        // Repeated values are ignored. A positive alpha uses a cached color filter; zero or less
        // removes the filter from the icon.
        if (mClickAlpha != clickAlpha) {
            mClickAlpha = clickAlpha;
            if (clickAlpha > 0) {
                setClickColorFilter(ClickColorFilterCache.getColorFilter(clickAlpha));
            } else {
                setClickColorFilter(null);
            }
        }
    }

    @Override
    public int getClickAlpha() {
        return mClickAlpha;
    }

    @Override
    public void onClickAnimationFinish() {
        // Clears the reference so a later removeClickAnimation does not cancel or recycle the
        // finished animation again.
        mClickAnim.recycle();
        mClickAnim = null;
    }

    private void removeClickAnimation() {
        if (mClickAnim != null) {
            mClickAnim.cancel();
            mClickAnim.recycle();
            mClickAnim = null;
        }
    }

    @Override
    public void invalidate() {
        mScene.invalidateComponent(this);
    }

    /**
     * Performs a click on the component.
     *
     * @return true if the event was consumed, false otherwise.
     */
    public final boolean doClick() {
        if (mGridItemEventListener != null) {
            mGridItemEventListener.onGridItemClicked(mCuiGridItem);
            return true;
        }
        return false;
    }
}
