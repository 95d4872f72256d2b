/*
 * Draws drop-target hints while an item is dragged over a page. setView must come first, since
 * setupHint reads the scene and hint uses the group's current page. setupHint then prepares the
 * hint bitmap and its placement for one drag, hint shows or moves a HintView per location, and
 * stopHinting ends the drag. Hinting a new location fades out the previous one, and the
 * out-animation listener drops it from the map and pools it for reuse while recycling is on.
 */
package com.velnenor.home.presenter;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageItemViewUpdater;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is responsible for rendering and showing hint views during object drags.
 *
 * It also pools already created views for reuse.
 */
public final class DropHintHelper {

    /**
     * Location of the last hint. It starts as a sentinel that no real location is expected to
     * match, so the first hint() takes the change branch, while hideHint on the sentinel finds
     * nothing.
     */
    private final ItemLocation mHintLocation = new ItemLocation(Integer.MIN_VALUE, -1);
    /**
     * The views currently showing hints indexed by the location where the hint is shown.
     */
    public final HashMap<ItemLocation, HintView> mHintViews = new HashMap<ItemLocation, HintView>();

    /**
     * A pool of hint views kept for reuse.
     */
    private final ArrayList<HintView> mHintViewPool = new ArrayList<HintView>();

    private final String mPageViewName;
    public final Model mModel;
    private final PageItemViewFactory mViewFactory;

    private Scene mScene;
    private PageViewGroup mPageViewGroup;
    public PageItemViewUpdater mPageItemViewUpdater;

    private int mHintWidth;
    private int mHintHeight;
    private float mHintImageX;
    private float mHintImageY;
    private float mHintScaling;

    private boolean mRecycleViews;

    private Bitmap mDropHintBitmap;

    /**
     * Runs after a hint fades out: it removes the view from the map, then resets and detaches it,
     * pooling it only while mRecycleViews is set.
     */
    private final HintView.HintAnimationListener mHintAnimListener = new HintView.HintAnimationListener() {
        @Override
        public void onOutAnimationFinish(HintView hintView) {
            mHintViews.values().remove(hintView);
            recycleView(hintView);
        }
    };

    public DropHintHelper(Model model, PageItemViewFactory viewFactory, String pageViewName) {
        mModel = model;
        mViewFactory = viewFactory;
        mPageViewName = pageViewName;
    }

    public void setView(PageViewGroup pageViewGroup) {
        mPageViewGroup = pageViewGroup;
        mScene = pageViewGroup.getScene();
    }

    /**
     * When the drag bitmap holds only the icon, a throwaway view of the item is built under this
     * helper's page view name, after which the item gets its own name back. That view is laid out
     * at hint size with no label, so the hint can copy the icon image's offset and scaling.
     * Otherwise the bitmap sits unscaled at the origin. Also turns pooling back on.
     */
    public void setupHint(Transferable transferable, int iconWidth, int iconHeight) {
        mHintWidth = iconWidth;
        mHintHeight = iconHeight;
        mRecycleViews = true;
        if (transferable.bitmapContainsIconOnly()) {
            Item item = transferable.getItem();
            String pageViewName = item.getPageViewName();
            item.setPageViewName(mPageViewName);
            ResourceItem resourceItem = mModel.getResource(item);
            PageItemView view = mViewFactory.createPageItemView(item, resourceItem, mScene, null);
            if (mPageItemViewUpdater != null) {
                mPageItemViewUpdater.updateIconLabelView(view, resourceItem);
            }
            item.setPageViewName(pageViewName);
            if (view instanceof IconLabelView) {
                IconLabelView iconLabelView = (IconLabelView) view;
                iconLabelView.setLabel("");
                iconLabelView.setSize(mHintWidth, mHintHeight);
                iconLabelView.onLayout(mHintWidth, mHintHeight, -1, -1);
                Image image = iconLabelView.getImage();
                mHintImageX = image.getX();
                mHintImageY = image.getY();
                mHintScaling = image.getScaling();
            } else {
                mHintImageX = 0;
                mHintImageY = 0;
                mHintScaling = 1f;
            }
        } else {
            mHintImageX = 0;
            mHintImageY = 0;
            mHintScaling = 1f;
        }
        mDropHintBitmap = transferable.getDropHintBitmap();
    }

    public void hint(ItemLocation location, float x, float y, float width, float height) {
        HintView hintView = mHintViews.get(location);
        if (hintView == null) {
            PageView pageView = mPageViewGroup.getCurrentPageView();
            // With no current page nothing is shown, and a later call retries.
            if (pageView != null) {
                // Takes the last pooled view, which removes it without shifting the list; a new
                // view is sized from the latest setupHint.
                int poolSize = mHintViewPool.size();
                if (poolSize > 0) {
                    hintView = mHintViewPool.remove(poolSize - 1);
                } else {
                    hintView = new HintView(mScene, mHintWidth, mHintHeight);
                }
                hintView.mImageView.setBitmap(mDropHintBitmap);
                hintView.mHintAnimationListener = mHintAnimListener;
                hintView.mImageView.setX(mHintImageX);
                hintView.mImageView.setY(mHintImageY);
                hintView.mImageView.setScaling(mHintScaling);
                pageView.addChild(hintView);

                // Keyed by a copy because the caller may change its location object afterwards.
                mHintViews.put(ItemLocation.copy(location), hintView);
            }
        }

        if (hintView != null) {
            hintView.setPosition(x, y, width, height);
            hintView.setVisible(true);
            hintView.animateIn();

            // A new location fades out the previous hint; set copies the values instead of keeping
            // the caller's reference.
            if (!location.equals(mHintLocation)) {
                hideHint(mHintLocation);
                mHintLocation.set(location);
            }
        }
    }

    /**
     * Only starts the fade; the listener removes the view from the map when the fade ends.
     */
    public void hideHint(ItemLocation location) {
        HintView hintView = mHintViews.get(location);

        if (hintView != null) {
            hintView.animateOut();
        }
    }

    /**
     * Without animation, views are pooled and the pool is then emptied. With animation, they
     * finish fading after recycling is off, so they are only detached.
     */
    public void stopHinting(boolean animate) {
        for (HintView child : mHintViews.values()) {
            if (animate) {
                child.animateOut();
            } else {
                recycleView(child);
            }
        }
        mRecycleViews = false;
        mHintViews.clear();
        mHintViewPool.clear();
        mDropHintBitmap = null;

    }

    final void recycleView(HintView view) {
        view.reset();
        view.removeFromScene();
        if (mRecycleViews) {
            mHintViewPool.add(view);
        }
    }
}
