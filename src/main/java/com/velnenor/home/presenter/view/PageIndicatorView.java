package com.velnenor.home.presenter.view;

import android.content.res.Resources;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * A row of page icons, one per page, where the selected icon follows the current page position.
 * Pressing or dragging along the row reports the touched position to the {@link Listener}. With
 * auto hide, the row shows while the user interacts and fades out after a while.
 */
public class PageIndicatorView extends Component {

    /** How long the row stays after an interaction before it fades out, in milliseconds. */
    private static final long AUTO_HIDE_DELAY = 1000;

    private static final long FADE_DURATION = 300;

    /**
     * Listener of presses and drags on the indicator. The offsets count icons from the first one.
     */
    public interface Listener {

        void onIndicatorPressed(float indexOffset);

        void onIndicatorDragged(float indexOffset);

        void onIndicatorReleased();
    }

    /** Holds the selected icons, one child per page. */
    protected final Component mSelected;

    /** Holds the deselected icons, one child per page. */
    protected final Component mDeselected;

    protected final Image mSelectedTemplate;

    protected final Image mDeselectedTemplate;

    protected int mNbrPages;

    /** Horizontal touch padding on each side of the row. */
    protected float mTouchPaddingX;

    /** Whether the row hides by itself when no interaction is going on. */
    public boolean mAutoHide;

    /** Whether the row may be shown at all. */
    public boolean mShowAllowed = true;

    private final float mSpacing;
    private final TouchArea mTouchArea;
    private Image mFirstSelected;
    private Image mFirstDeselected;
    private float mPosition;
    private Listener mListener;
    private ComponentAnimation mFadeAnimation;

    public PageIndicatorView(Scene scene) {
        this(scene, R.drawable.home_pagination_deselected_v2, R.drawable.home_pagination_selected_v2);
    }

    public PageIndicatorView(Scene scene, int deselectedResId, int selectedResId) {
        super(scene);
        Resources res = scene.getContext().getResources();
        mDeselectedTemplate = new Image(scene, deselectedResId);
        mSelectedTemplate = new Image(scene, selectedResId);
        mSpacing = res.getDimension(R.dimen.pane_indicator_indication_interspace);
        mTouchPaddingX = mSpacing;
        mDeselected = new Component(scene);
        mSelected = new Component(scene);
        mTouchArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(int touchCode, boolean touchingInside, float x, float y,
                    TouchEvent event) {
                return onIndicatorTouch(touchCode, x);
            }
        };
        mTouchArea.setTrackTouchDragging();
        addChild(mDeselected);
        addChild(mSelected);
        addChild(mTouchArea);
        setSize(0, res.getDimension(R.dimen.page_indicator_size));
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sets the icons of the first page, such as a search or feed page.
     */
    public void setFirstIconDrawable(int deselectedResId, int selectedResId) {
        mFirstDeselected = new Image(getScene(), deselectedResId);
        mFirstSelected = new Image(getScene(), selectedResId);
        if (exists(0)) {
            ((Image) mDeselected.getChild(0)).setBitmap(mFirstDeselected.getBitmap());
            ((Image) mSelected.getChild(0)).setBitmap(mFirstSelected.getBitmap());
            getScene().invalidateComponent(this);
        }
    }

    /**
     * Sets the number of pages and lays out one icon for each.
     *
     * @return True if icons were added or removed.
     */
    public boolean setNbrPages(int nbrPages) {
        if (nbrPages == mNbrPages) {
            return false;
        }
        mNbrPages = nbrPages;
        mDeselected.clear();
        mSelected.clear();
        float cell = mDeselectedTemplate.getWidth() + mSpacing;
        float width = Math.max(0, nbrPages * cell - mSpacing);
        setSize(width, getHeight());
        mDeselected.setSize(width, getHeight());
        mSelected.setSize(width, getHeight());
        mTouchArea.setSize(width, getHeight());
        mTouchArea.setTouchPadding(mTouchPaddingX, 0, mTouchPaddingX, 0);
        for (int i = 0; i < nbrPages; i++) {
            boolean first = i == 0 && mFirstDeselected != null;
            Image deselected = new Image(getScene(),
                    (first ? mFirstDeselected : mDeselectedTemplate).getBitmap());
            Image selected = new Image(getScene(),
                    (first ? mFirstSelected : mSelectedTemplate).getBitmap());
            float x = -width / 2 + mDeselectedTemplate.getWidth() / 2 + i * cell;
            deselected.setPosition(x, 0);
            selected.setPosition(x, 0);
            mDeselected.addChild(deselected);
            mSelected.addChild(selected);
        }
        setIndicatorPosition(mPosition);
        return true;
    }

    /**
     * Selects the page at the position; between two pages both icons are partly selected.
     */
    public void setIndicatorPosition(float position) {
        mPosition = position;
        for (int i = 0; i < mSelected.getNbrChildren(); i++) {
            float selected = Math.max(0f, 1f - Math.abs(position - i));
            mSelected.getChild(i).setAlpha(selected);
            mDeselected.getChild(i).setAlpha(1f - selected);
        }
        getScene().invalidateComponent(this);
    }

    protected boolean exists(int index) {
        return index >= 0 && index < mSelected.getNbrChildren();
    }

    /**
     * Maps a touch x, measured from the left edge of the touch padding, to an icon offset.
     */
    protected float calculateTouchPosition(float x) {
        float offset = mDeselectedTemplate.getWidth() * 0.5f;
        float span = getWidth() - 2 * offset;
        return span > 0 ? (mNbrPages - 1) * (x - mTouchPaddingX - offset) / span : 0f;
    }

    /**
     * Sets whether the row hides by itself, and shows or hides it to match.
     */
    public void setAutoHideAndUpdateVisibility(boolean autoHide) {
        mAutoHide = autoHide;
        if (autoHide) {
            hidePageIndicator(0);
        } else {
            showPageIndicatorIfAllowed();
        }
    }

    public void showPageIndicatorIfAllowed() {
        if (mShowAllowed) {
            cancelFade();
            setAlpha(1f);
            setVisible(true);
            getScene().invalidateComponent(this);
        }
    }

    /**
     * Fades the row out after the delay, or hides it at once for no delay.
     */
    public void hidePageIndicator(long delay) {
        cancelFade();
        if (delay <= 0) {
            setVisible(false);
            getScene().invalidate();
            return;
        }
        mFadeAnimation = new ComponentAnimation(this, FADE_DURATION, delay);
        mFadeAnimation.setAlpha(getAlpha(), 0f);
        mFadeAnimation.setInvisibleOnEnd(true);
        getScene().addTask(mFadeAnimation);
        getScene().invalidate();
    }

    public void showPageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            showPageIndicatorIfAllowed();
        }
    }

    public void hidePageIndicatorIfAutoHidingIsEnabled() {
        if (mAutoHide) {
            hidePageIndicator(AUTO_HIDE_DELAY);
        }
    }

    private void cancelFade() {
        if (mFadeAnimation != null) {
            getScene().removeTask(mFadeAnimation);
            mFadeAnimation = null;
        }
    }

    private boolean onIndicatorTouch(int touchCode, float x) {
        if (mListener == null || mNbrPages == 0) {
            return false;
        }
        switch (touchCode) {
            case 3: // press
                showPageIndicatorIfAutoHidingIsEnabled();
                mListener.onIndicatorPressed(calculateTouchPosition(x));
                break;
            case 4: // move outside the touch slop
                mListener.onIndicatorDragged(calculateTouchPosition(x));
                break;
            case 0: // release
            case 1:
            case 2:
            case 13: // cancel
                mListener.onIndicatorReleased();
                hidePageIndicatorIfAutoHidingIsEnabled();
                break;
            default:
                break;
        }
        return true;
    }
}
