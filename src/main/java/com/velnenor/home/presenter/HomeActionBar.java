/*
 * Abstract action bar drawn in the scene. Subclasses place their parts inside mContainer through
 * the two layout callbacks. This base reads sizes from resources, picks vertical or horizontal
 * layout, mirrors it for right-to-left languages, opens the options popup and fades the container
 * in or out. Show and hide share one animation slot, so a new fade cancels the running one.
 */
package com.velnenor.home.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.PopupMenu;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;

public abstract class HomeActionBar extends Component {

    protected final Component mContainer;
    protected int mOptionsMenuId;
    protected View mOptionsMenuAnchorView;
    public PopupMenu mPopupMenu;

    protected boolean mRtlLanguage = false;

    protected ActionButtonListener mOptionsButtonListener;
    private boolean mShowing = true;

    private boolean mUseVerticalMode;
    protected float mActionBarHeight;
    protected float mSideMargin;
    protected int mHorizontalNavBarOffset;
    protected long mShowAnimationDelay;
    private ComponentAnimation mActionBarAnimation;

    public HomeActionBar(Scene scene) {
        super(scene);
        setCameraProjection(2);
        updateResourceValues();
        mContainer = new Component(scene);
        addChild(mContainer);
    }

    @Override
    public final void onAddedTo() {
        layout();
    }

    /**
     * Refreshes the resource values only; they take effect on the next layout().
     */
    public void updateConfiguration(Grid display) {
        updateResourceValues();
    }

    public void updateResourceValues() {
        Resources r = mScene.getContext().getResources();
        mActionBarHeight = r.getDimensionPixelSize(R.dimen.actionbar_height);
        mSideMargin = r.getDimensionPixelSize(R.dimen.actionbar_side_margin);
        mHorizontalNavBarOffset = r.getDimensionPixelSize(R.dimen.search_page_horizontal_nav_bar_offset);
        mUseVerticalMode = r.getBoolean(R.bool.actionbar_use_vertical_mode);
        mRtlLanguage = r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Vertical mode passes the combined top and bottom insets. Horizontal mode passes the side
     * inset plus an extra offset only when the navigation bar sits vertically, else 0. Mirroring
     * runs after the subclass layout, so it flips the final positions.
     */
    public void layout() {
        if (mUseVerticalMode) {
            layoutVerticalActionBar(DisplayData.getTopInset() + DisplayData.getBottomInset());
        } else {
            layoutHorizontalActionBar(DisplayData.isNavigationBarVertical() ? DisplayData.getHorizontalInset() + mHorizontalNavBarOffset : 0);
        }

        if (mRtlLanguage) {
            mContainer.mirrorLayout();
        }
    }

    public abstract void layoutVerticalActionBar(float inset);

    public abstract void layoutHorizontalActionBar(float inset);

    public final void setOptionsButtonListener(ActionButtonListener listener) {
        mOptionsButtonListener = listener;
    }

    /**
     * Needs mOptionsMenuAnchorView and mOptionsMenuId to be set by a subclass first. The popup is
     * kept in mPopupMenu, and the scene is invalidated to redraw.
     */
    public final PopupMenu showOptionsMenu(Context context, PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupmenu = new PopupMenu(context, mOptionsMenuAnchorView);
        mPopupMenu = popupmenu;
        popupmenu.setOnMenuItemClickListener(listener);
        popupmenu.inflate(mOptionsMenuId);
        popupmenu.show();
        mScene.invalidate();
        return popupmenu;
    }

    /**
     * mShowing makes repeated calls do nothing. Any running fade is cancelled first so it cannot
     * fight this one. The animated path fades descendants to 0 over 200 ms and then hides the
     * container, while the plain path only hides it.
     */
    public void hide(boolean isAnimated) {
        if (mShowing) {
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            if (isAnimated) {
                mActionBarAnimation = new ComponentAnimation(mContainer, 200, 0);
                mActionBarAnimation.setDescendantAlpha(1, 0);
                mActionBarAnimation.setInvisibleOnEnd(true);
                mScene.addTask(mActionBarAnimation);
            } else {
                mContainer.setVisible(false);
            }
            mShowing = false;
        }
    }

    public final void show() {
        if (!mShowing) {
            if (mActionBarAnimation != null) {
                mScene.removeTask(mActionBarAnimation);
                mActionBarAnimation = null;
            }
            // Showing is always animated. It starts after mShowAnimationDelay (0 unless a subclass
            // sets it) and makes the container visible before fading from 0 to 1.
            mActionBarAnimation = new ComponentAnimation(mContainer, 200, mShowAnimationDelay);
            mActionBarAnimation.setDescendantAlpha(0, 1);
            mActionBarAnimation.setVisibleOnStart();
            mScene.addTask(mActionBarAnimation);
            mShowing = true;
        }
    }

    public interface ActionButtonListener {
        void onClick();
    }

}
