/*
 * Animates every desktop page from one list of page properties to another. It interpolates
 * position, depth, descendant alpha and rotation on all three axes linearly with progress. Both
 * lists are indexed by child position and need an entry for each page. Pages that end on screen
 * are shown at the start, and every page gets its final on-screen flag at the finish, so pages
 * that end off screen stay visible while they move.
 */
package com.velnenor.home.desktop;

import com.velnenor.flix.util.Animation;
import com.velnenor.home.ui.pageview.PageView;

import java.util.List;

final class PagePropertiesAnimation extends Animation {
    final List<PageProperties> mEndValues;
    final DesktopView mDesktopView;
    final List<PageProperties> mStartValues;

    PagePropertiesAnimation(DesktopView desktopView, List<PageProperties> startValues, List<PageProperties> endValues) {
        super(250L);
        this.mDesktopView = desktopView;
        this.mStartValues = startValues;
        this.mEndValues = endValues;
    }

    @Override
    public void onUpdate(float progress, float dt) {
        // The child count is read on each update, so pages added during the animation need
        // matching list entries or get() throws.
        int n = this.mDesktopView.mPages.getNbrChildren();
        for (int i = 0; i < n; i++) {
            PageView view = this.mDesktopView.mPages.getChild(i);
            PageProperties startValues = this.mStartValues.get(i);
            PageProperties endValues = this.mEndValues.get(i);
            // Each property is start plus the difference times progress. For example, x from 0 to
            // 100 at progress 0.25 gives 25.
            view.setX(startValues.mX + ((endValues.mX - startValues.mX) * progress));
            view.setY(startValues.mY + ((endValues.mY - startValues.mY) * progress));
            view.setZ(startValues.mZ + ((endValues.mZ - startValues.mZ) * progress));
            view.setDescendantAlpha(startValues.mAlpha + ((endValues.mAlpha - startValues.mAlpha) * progress));
            view.setRotation(startValues.mRotationX + ((endValues.mRotationX - startValues.mRotationX) * progress), startValues.mRotationY + ((endValues.mRotationY - startValues.mRotationY) * progress), startValues.mRotationZ + ((endValues.mRotationZ - startValues.mRotationZ) * progress));
        }
        // The scene is invalidated once, after all pages have been updated.
        this.mDesktopView.getScene().invalidate();
    }

    @Override
    public void onStart() {
        int n = this.mDesktopView.mPages.getNbrChildren();
        for (int i = 0; i < n; i++) {
            // This step only turns pages on. Pages that end off screen keep their current flag
            // until onFinish.
            if (this.mEndValues.get(i).mOnScreen) {
                this.mDesktopView.mPages.getChild(i).setOnScreen(true);
            }
        }
    }

    @Override
    public void onFinish() {
        int n = this.mDesktopView.mPages.getNbrChildren();
        for (int i = 0; i < n; i++) {
            // Each page's on-screen flag is set from the end values, which hides pages that ended
            // off screen.
            this.mDesktopView.mPages.getChild(i).setOnScreen(this.mEndValues.get(i).mOnScreen);
        }
        this.mDesktopView.getScene().invalidate();
    }
}
