package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.textview.TextViewUtilities;

/**
 * A component that represents the header view of the entry container. The header contains icons
 * and a text label, and notifies its listener when clicked.
 *
 */
public final class HeaderView extends Component
        implements KeyboardFocusManager.Focusable {

    protected final CuiHeaderViewEventListener mHeaderViewEventListener;
    final protected Bitmap mCurrentLevelIcon;
    private final Bitmap mBackIcon;
    protected final String mLabel;
    protected AccessibleButton mButton;
    protected Image mBackView;
    protected Image mCurrentLevelView;
    protected Image mLabelView;
    protected Component mIconsContainer;
    private final int mTextSize;
    protected TextView mTextView;
    private final int mDividerSize;
    private final int mDividerColor;
    static final Interpolator DECELERATE;
    static final Interpolator ACCELERATE;

    /**
     * Constructor.
     * @param scene the scene.
     * @param headerViewEventListener the event listener.
     * @param currentLevelIcon the current level icon bitmap.
     * @param backIcon the back icon bitmap.
     * @param label the text label.
     */
    public HeaderView(final Scene scene,
            final CuiHeaderViewEventListener headerViewEventListener,
            final Bitmap currentLevelIcon,
            final Bitmap backIcon,
            final String label) {
        super(scene);
        mHeaderViewEventListener = headerViewEventListener;
        mCurrentLevelIcon = currentLevelIcon;
        mBackIcon = backIcon;
        mLabel = label;

        Resources res = scene.getContext().getResources();
        mTextSize = res.getDimensionPixelSize(R.dimen.cui_grid_header_text_size);
        mDividerSize = res.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = res.getColor(R.color.cui_grid_divider_color);
        // Culling lets the scene skip the header when it is outside the visible area.
        setCullingEnabled(true);
    }

    static {
        // The interpolators are static, so every header view shares one instance of each.
        DECELERATE = HomeAnimationUtils.getDecelerateInterpolator();
        ACCELERATE = HomeAnimationUtils.getAccelerateInterpolator();
    }

    /**
     * Listener for events from the header view.
     */
    public interface CuiHeaderViewEventListener {

        /**
         * Notifies that the header view was clicked.
         */
        void onHeaderClicked();
    }

    /**
     * Sets the size of the component and creates and places its children.
     * @param width New width.
     * @param height New height.
     */
    @Override
    public final void setSize(final float width, final float height) {
        super.setSize(width, height);
        // Children are built here, not in the constructor, because the label bitmap and the button
        // need the final width and height. Those built by an earlier call are removed first.
        while (hasChildren()) {
            removeChildAt(0);
        }
        Scene scene = getScene();

        mTextView = TextViewUtilities.createTextView(scene.getContext(), mTextSize);
        mIconsContainer = new Component(mScene);
        addChild(mIconsContainer);
        mCurrentLevelView = new Image(scene);
        mIconsContainer.addChild(mCurrentLevelView);
        mCurrentLevelView.setBitmap(mCurrentLevelIcon);
        mLabelView = new Image(scene);
        addChild(mLabelView);
        mTextView.setText(mLabel);
        // The label text is rendered into a bitmap as wide as the header and shown as an image.
        Bitmap labelBitmap = Utils.createBitmapFromView(
                mTextView, (int) getWidth(), -1, Bitmap.Config.ARGB_4444);
        mLabelView.setBitmap(labelBitmap);

        // mButton is null on the first call. The description is set again once the new button
        // exists.
        if (mButton != null) {
            mButton.setDescription(mLabel);
        }

        mBackView = new Image(getScene());
        mIconsContainer.addChild(mBackView);
        mBackView.setBitmap(mBackIcon);
        // The container is exactly as wide as both icons, so the label placed after it starts
        // right where they end.
        mIconsContainer.setSize(mBackView.getWidth() + mCurrentLevelView.getWidth(),
                getHeight());

        mButton = new AccessibleButton(getScene(), getWidth(), getHeight()) {

            @Override
            public final void onPress(final float x, final float y) {
                // On press the icons shrink to 90% over 80 ms. On release they return to full
                // size, so the container animates rather than the whole header.
                ComponentAnimation anim = new ComponentAnimation(mIconsContainer, 80L)
                        .setScaling(1f, 0.9f).setInterpolator(DECELERATE);
                getScene().addTask(anim);
            }

            @Override
            public final void onRelease(final float x, final float y) {
                ComponentAnimation anim = new ComponentAnimation(mIconsContainer, 80L)
                        .setScaling(0.9f, 1f).setInterpolator(ACCELERATE);
                getScene().addTask(anim);
            }

            @Override
            public final void onClick(final float x, final float y) {
                mHeaderViewEventListener.onHeaderClicked();
            }

        };
        mButton.setDescription(mLabel);
        // The button is hidden from the keyboard focus manager. Focus events reach it only through
        // onKeyboardFocusEvent on this header.
        mButton.setProperty("KeyboardFocusManager.NotFocusable");

        addChild(mButton);

        Layouter.place(mIconsContainer, 0, 0.5f, this, 0, 0.5f);
        // The button covers the whole header and is anchored at its left edge, vertically centred,
        // so a tap anywhere triggers onHeaderClicked.
        Layouter.place(mButton, 0, 0.5f, this, 0, 0.5f);
        Layouter.place(mBackView, 0, 0.5f, mIconsContainer, 0, 0.5f);
        Layouter.place(mCurrentLevelView, 0, 0.5f, mBackView, 1, 0.5f);
        Layouter.place(mLabelView, 0, 0.5f, mIconsContainer, 1, 0.5f);

        // Add divider.
        Rectangle divider = new Rectangle(mScene);
        divider.setSize(width, mDividerSize);
        divider.setColor(mDividerColor);
        addChild(divider);
        // The divider spans the full width and is aligned to the bottom edge.
        Layouter.place(divider, 0f, 1f, this, 0f, 1f);
    }

    @Override
    public final boolean onKeyboardFocusEvent(final KeyboardFocusManager kfm, final int eventType,
            final Component currentFocus, final int direction) {
        // Before setSize has run there is no button to forward to.
        if (mButton != null) {
            return mButton.onKeyboardFocusEvent(kfm, eventType, currentFocus, direction);
        }
        return true;
    }

}
