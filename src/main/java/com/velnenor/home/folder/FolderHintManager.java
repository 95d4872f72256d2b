package com.velnenor.home.folder;

import android.graphics.Bitmap;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;

import java.util.Collections;
import java.util.List;

/**
 * Manages hints and animations that show if you drag an icon over a Folder.
 */
public abstract class FolderHintManager implements Runnable {

    private final FolderHintCreator mFolderHintCreator;

    private final Scene mScene;
    /* The scale factor applied to the folder hint */
    public float mFolderHintScaleFactor;
    /* Animations */
    protected FolderHintAnimation mShowHintAnimation;
    protected FolderHintAnimation mHideHintAnimation;
    /* Item views */
    private PageItemView mPageItemView;
    private TransferView mTransferView;
    /** The image used by the hide hint animation. */
    final Image mHideHintView;

    public FolderHintManager(Scene scene, float folderHintScaleFactor) {
        mScene = scene;
        mFolderHintScaleFactor = folderHintScaleFactor;
        mFolderHintCreator = new FolderHintCreator(mScene);
        mHideHintView = new Image(mScene);
        // The hide image is created once and reused for the manager's lifetime, so it is excluded
        // from leak detection when a detector exists.
        if (mScene.getRuntimeMemoryLeakDetector() != null) {
            mScene.getRuntimeMemoryLeakDetector().ignore(mHideHintView);
        }
    }

    /**
     * Reset resets the hint view.
     */
    protected abstract void reset();

    /**
     * Runs when you hover over an item for long enough. Hides the item and shows the hint.
     */
    public void run() {
        long itemId = mPageItemView.mItem.mUniqueId;
        // Running again for an item that is already hidden does nothing, so a repeated delayed
        // callback for the same item never restarts the show animation.
        if (itemId != getHiddenItemId()) {
            Image hintView;
            if (mPageItemView instanceof IconLabelView) {
                List<Bitmap> bitmaps = Collections.singletonList(
                        ((IconLabelView) mPageItemView).getImage().getBitmap());
                Bitmap folderIcon = mFolderHintCreator.mFolderIconUtils.generateFolderIcon(bitmaps);
                if (folderIcon == null) {
                    folderIcon = mFolderHintCreator.mFolderIconUtils.getDefaultFolderBackgroundCopy();
                }
                mFolderHintCreator.mHintImage.setBitmap(folderIcon);
                Accessibility accessibility = mFolderHintCreator.mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, mFolderHintCreator.mContext
                            .getString(R.string.home_accessibility_Drop_to_create_folder));
                }
                hintView = mFolderHintCreator.mHintImage;
            } else {
                // Only icon items get a hint; for other views the setters below still receive a
                // null hint, but the item stays visible and no animation starts.
                hintView = null;
            }
            setOverlappedFolderId();
            setHiddenView(mPageItemView);
            setFolderHintView(hintView);

            if (hintView != null) {
                // A hide animation still running for this same item is dropped so it cannot make
                // the item visible again while the hint is showing.
                removeFolderHintAnimationIfNeeded(mHideHintAnimation, mPageItemView);

                if (mShowHintAnimation != null) {
                    mScene.removeTask(mShowHintAnimation);
                }

                mPageItemView.setVisible(false);
                // The recorded id is what getHiddenItemId compares against at the top of run.
                setHiddenItemId(itemId);

                moveToCurrentPage();
                float x = 0.0f;
                if (mPageItemView instanceof IconLabelView) {
                    IconLabelView iconLabel = (IconLabelView) mPageItemView;
                    if (iconLabel.getImage() != null) {
                        x = iconLabel.getImage().getX();
                    }
                }
                float y = 0.0f;
                if (mPageItemView instanceof IconLabelView) {
                    IconLabelView iconLabel = (IconLabelView) mPageItemView;
                    if (iconLabel.getImage() != null) {
                        y = iconLabel.getImage().getY();
                    }
                }
                // The hint is placed at the item's position plus the offset of its icon image
                // within the item, so it sits over the icon itself.
                hintView.setPosition(mPageItemView.getX() + x, mPageItemView.getY() + y);

                if (mTransferView != null) {
                    mTransferView.animateTransferImage(true);
                }

                mShowHintAnimation = new FolderHintAnimation(hintView, mPageItemView);
                float iconScaleFactor = getIconScaleFactor();
                // For example, icon scaling 0.8 and a hint factor of 1.5 grow the hint from 0.8 to
                // 1.2 while alpha goes from 0.2 to 1.0; the hide animation runs the same values in
                // reverse.
                float hintScaleFactor = iconScaleFactor * mFolderHintScaleFactor;
                mShowHintAnimation.setScaling(iconScaleFactor, hintScaleFactor);
                mShowHintAnimation.setAlpha(0.2f, 1.0f);
                mShowHintAnimation.setVisibleOnStart();
                mScene.addTask(mShowHintAnimation);
            }
        }
    }

    /**
     * Remove the animation if the item is the same that the animation uses.
     *
     * @param animation The hint animation to be removed.
     * @param itemView The item view currently visible.
     */
    private void removeFolderHintAnimationIfNeeded(FolderHintAnimation animation,
            PageItemView itemView) {
        if (animation != null && animation.mPageItemView != null
                && itemView.mItem.equals(animation.mPageItemView.mItem)) {
            mScene.removeTask(animation);
        }
    }

    /**
     * Create a hint overlay with small folder icon in background.
     *
     * @param pageItemView The view over which a hint is created.
     * @param transferView the transfer view.
     */
    public final void createHint(PageItemView pageItemView, TransferView transferView) {
        // Hovering the same view again, or passing null, keeps the current hint and posts nothing.
        if (pageItemView != null && pageItemView != mPageItemView) {
            // reset runs while mPageItemView still refers to the previously hovered view.
            reset();
            mPageItemView = pageItemView;
            mTransferView = transferView;
            postDelayed(this);
        }
    }

    /**
     * Creates an animation to enlarge the hovered Folder.
     *
     * @param pageItemView The view over which a hint is created.
     * @param transferView the transfer view.
     */
    public final void animateFolder(PageItemView pageItemView, TransferView transferView) {
        // Only folders are enlarged; for other items mPageItemView and mTransferView stay
        // unchanged. transferView must be non-null here.
        if (pageItemView.mItem instanceof FolderItem) {
            // Add small animation
            ComponentAnimation folderAnim = new ComponentAnimation(pageItemView, 200L);
            folderAnim.setScaling(1.0f, mFolderHintScaleFactor);
            pageItemView.startAnimation(folderAnim);
            mTransferView = transferView;
            mTransferView.animateTransferImage(true);
            mPageItemView = pageItemView;
        }
    }

    /**
     * Resets the hint view.
     *
     * @param firstTransferImage The current hint image.
     * @param pageView The view where the items reside.
     * @param prevPageItemView The previously hovered item (or null).
     * @param hiddenItemId The id of the previously hidden item.
     * @param prevHiddenState The visibility to restore for the previous item.
     */
    public final void performReset(Image firstTransferImage, PageView pageView,
            PageItemView prevPageItemView, long hiddenItemId, boolean prevHiddenState) {
        boolean folderAnimationRunning = false;
        // The pending run is removed first so a delayed callback cannot show a hint after the
        // reset.
        removeCallbacks(this);

        if (mShowHintAnimation != null) {
            mScene.removeTask(mShowHintAnimation);
            mShowHintAnimation = null;
        }

        if (mPageItemView != null) {
            mPageItemView.cancelAnimation();

            if (mTransferView != null) {
                mTransferView.animateTransferImage(false);
            }

            // Shrink the large folder
            if (mPageItemView.mItem instanceof FolderItem) {
                // This shrink mirrors the enlargement in animateFolder, 200 ms from the hint
                // factor back to 1.0.
                folderAnimationRunning = true;
                ComponentAnimation folderAnim = new ComponentAnimation(mPageItemView,
                        200L);
                folderAnim.setScaling(mFolderHintScaleFactor, 1.0f);
                mPageItemView.startAnimation(folderAnim);
            }
        }

        if (hiddenItemId != Long.MIN_VALUE + 1) {

            if (firstTransferImage != null) {
                firstTransferImage.setVisible(false);
            }

            if (prevPageItemView != null) {
                // The previous item's visibility is set here unless the hide animation actually
                // starts, since that animation makes the item visible itself when it finishes or
                // is removed. Because of short-circuiting, performHintHideAnimation is not called
                // while a folder shrink runs, when the item was not hidden, or when there is no
                // hint image.
                if (folderAnimationRunning || !prevHiddenState || firstTransferImage == null
                        || !performHintHideAnimation(pageView,
                        mPageItemView, firstTransferImage)) {
                    prevPageItemView.setVisible(prevHiddenState);
                }
            }
        }

        // Cleared last so the next createHint with any non-null view counts as a new hover.
        mPageItemView = null;
    }

    /**
     * @return The scale factor to apply based on the item view type.
     */
    private float getIconScaleFactor() {
        float scaleFactor;
        if (mPageItemView instanceof IconLabelView) {
            IconLabelView iconLabelView = (IconLabelView) mPageItemView;
            scaleFactor = iconLabelView.getIconScaling();
        } else {
            scaleFactor = 1.0f;
        }

        return scaleFactor;
    }

    /**
     * Performs the hint hide animation.
     *
     * @param pageView The view where the items reside.
     * @param prevItemView The item view that was hidden.
     * @param hint The current hint image.
     * @return true if animation is started for the given prevItemView.
     */
    private boolean performHintHideAnimation(PageView pageView, final PageItemView prevItemView,
            Image hint) {
        Bitmap hintBitmap = hint.getBitmap();
        final float hintX = hint.getX();
        final float hintY = hint.getY();
        if (pageView == null || hintBitmap == null || prevItemView == null) {
            return false;
        }
        // The show animation is dropped only if it belongs to the same item; a show for another
        // item keeps running.
        removeFolderHintAnimationIfNeeded(mShowHintAnimation, prevItemView);
        if (mHideHintAnimation != null) {
            mScene.removeTask(mHideHintAnimation);
        }

        // The single reused hide image is detached from any earlier parent before being added to
        // this page view.
        mHideHintView.removeFromScene();
        pageView.addChild(mHideHintView);
        mHideHintView.setBitmap(hintBitmap);
        mHideHintView.setPosition(hintX, hintY);

        // Either ending makes the item visible again and clears mHideHintAnimation. Removal also
        // restores descendant alpha and hides the image, since an interrupted fade could leave
        // them part-way.
        mHideHintAnimation = new FolderHintAnimation(mHideHintView, prevItemView) {

            @Override
            public void onFinish() {
                super.onFinish();
                prevItemView.setVisible(true);
                mHideHintAnimation = null;
            }

            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                prevItemView.setVisible(true);
                prevItemView.setDescendantAlpha(1.0f);
                mHideHintView.setVisible(false);
                mHideHintAnimation = null;
            }
        };

        float iconScaleFactor = getIconScaleFactor();
        float hintScaleFactor = mFolderHintScaleFactor * iconScaleFactor;
        mHideHintAnimation.setScaling(hintScaleFactor, iconScaleFactor);
        mHideHintAnimation.setAlpha(1.0f, 0.2f);
        mHideHintAnimation.setVisibleOnStart();
        mHideHintAnimation.setInvisibleOnEnd(true);
        mHideHintAnimation.setRemoveOnEnd();

        // The icon fades in from alpha 0 to 1 as part of the hide animation while the hint shrinks
        // and fades out.
        ComponentAnimation iconFadeInAnimation = new ComponentAnimation(prevItemView);
        iconFadeInAnimation.setVisibleOnStart();
        iconFadeInAnimation.setDescendantAlpha(0.0f, 1.0f);

        mHideHintAnimation.addAnimation(iconFadeInAnimation);
        mScene.addTask(mHideHintAnimation);

        return true;
    }

    /* Manager Callbacks **************************************************************************/

    /**
     * Add a delayed callback.
     *
     * @param runnable The runnable to execute.
     * @return whether delayed callback was posted.
     */
    protected abstract boolean postDelayed(Runnable runnable);

    /**
     * Remove a pending callback.
     *
     * @param runnable The runnable to execute.
     */
    protected abstract void removeCallbacks(Runnable runnable);

    /**
     * Set the hidden view.
     *
     * @param itemView The view to be hidden.
     */
    protected abstract void setHiddenView(PageItemView itemView);

    /**
     * Set the current hint.
     *
     * @param hintView The overlay view representing the hint.
     */
    protected abstract void setFolderHintView(Image hintView);

    /**
     * Set overlapped folder identifier.
     */
    protected abstract void setOverlappedFolderId();

    /**
     * Get the identifier for the hidden item.
     *
     * @return The id of the hidden view.
     */
    protected abstract long getHiddenItemId();

    /**
     * Set the id of the hidden item.
     *
     * @param id The id of the hidden item.
     */
    protected abstract void setHiddenItemId(long id);

    /**
     * Move to current page.
     */
    protected abstract void moveToCurrentPage();

    /**
     * A hint animation tied to a page item view.
     */
    private static class FolderHintAnimation extends ComponentAnimation {

        private PageItemView mPageItemView;

        /**
         * Creates a new FolderHintAnimation.
         *
         * @param hintOverlay The overlay containing the hint.
         * @param pageItemView The page item view behind the hint.
         */
        public FolderHintAnimation(Component hintOverlay, PageItemView pageItemView) {
            // Every hint animation lasts 200 ms, matching the folder scaling.
            super(hintOverlay, 200L);
            mPageItemView = pageItemView;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // The view reference is dropped on finish so removeFolderHintAnimationIfNeeded no
            // longer matches a finished animation.
            mPageItemView = null;
        }

        @Override
        public String toString() {
            return "Folder hint animation for pageItemView = " + mPageItemView;
        }
    }
}
