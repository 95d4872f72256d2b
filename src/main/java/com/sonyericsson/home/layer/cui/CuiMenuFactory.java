/*
 * Builds the picker menus of the customization UI and lends out the views they draw into.
 * createMenu maps each CuiMenu.Type to a PickerController subclass and passes it the context,
 * controller, transfer handler and helpers held here. Views come from two ViewPools picked once in
 * the constructor by orientation. Each pool lazily finds or inflates two views under the root view
 * by id, so at most two menus per pool can hold a view at a time. obtainMenuView tags each view it
 * lends with a weak reference to this factory, and recycleMenuView returns only views carrying
 * that tag to their pool.
 */
package com.sonyericsson.home.layer.cui;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;

import com.sonyericsson.home.HomeApplication;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.app.AppPickerController;
import com.sonyericsson.home.layer.cui.app.ShortcutsPickerController;
import com.sonyericsson.home.layer.cui.theme.ThemePickerController;
import com.sonyericsson.home.layer.cui.wallpaper.WallpaperPickerController;
import com.sonyericsson.home.layer.cui.widget.WidgetPickerController;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.widget.WidgetManager;

import java.lang.ref.WeakReference;

/**
 * Creates {@link CuiMenu}s and their views.
 */
public class CuiMenuFactory {

    private final Context mContext;

    private final TransferHandler mTransferHandler;

    private final WidgetManager mWidgetManager;

    private final AdapterHelper mAdapterHelper;

    private final CuiController mController;

    /**
     * Assigned once in the constructor: the list pool in landscape, the large picker pool in
     * portrait.
     */
    private ViewPool mLargeViewPool;

    private ViewPool mSmallViewPool;

    /**
     * Fixed for the factory's life; it decides both which pool subclasses are built and which
     * routing obtainMenuView uses.
     */
    private final boolean mOrientationLandscape;

    /**
     * Construct CuiMenuFactory with views for the current orientation.
     *
     * @param context Needed to create the menus.
     * @param controller The controller for the menus.
     * @param orientationLandscape true if LandScape, false otherwise.
     * @param rootView The root of the screen, views found by viewstub ids.
     */
    public CuiMenuFactory(Context context, CuiController controller, boolean orientationLandscape,
            TransferHandler transferHandler, WidgetManager widgetManager, AdapterHelper adapterHelper,
            View rootView) {
        mContext = context;
        mController = controller;
        mOrientationLandscape = orientationLandscape;
        mTransferHandler = transferHandler;
        mWidgetManager = widgetManager;
        mAdapterHelper = adapterHelper;
        // Landscape pairs list views (large pool) with grid views (small pool); portrait builds
        // large and small picker pools, but portrait routing draws only from the large one.
        if (orientationLandscape) {
            mLargeViewPool = new ListViewPool(rootView);
            mSmallViewPool = new GridViewPool(rootView);
        } else {
            mLargeViewPool = new LargeViewPool(rootView);
            mSmallViewPool = new SmallViewPool(rootView);
        }
    }

    /**
     * Creates a Cui Menu.
     *
     * @param type which type of menu.
     * @param extra to give some extra information to the specified type of menu.
     * @return the created CuiMenu
     */
    public CuiMenu createMenu(CuiMenu.Type type, Object... extra) {
        PickerController menuController;
        switch (type) {
            // The general widget picker gets a null category, while WIDGETS_GROUP narrows it to
            // one category.
            case WIDGETS:
                menuController = new WidgetPickerController(mContext, mController,
                        mTransferHandler, mWidgetManager, null);
                break;
            case WIDGETS_GROUP:
                // extra[0] must be a CategoryInfo here; no extra throws
                // ArrayIndexOutOfBoundsException and another type throws ClassCastException.
                menuController = new WidgetPickerController(mContext, mController,
                        mTransferHandler, mWidgetManager, (CategoryInfo)extra[0]);
                break;
            case APPS:
                menuController = new AppPickerController(mContext, mController,
                        mTransferHandler, mAdapterHelper);
                break;
            case SHORTCUTS:
                menuController = new ShortcutsPickerController(mContext, mController,
                        mTransferHandler, mAdapterHelper);
                break;
            case WALLPAPERS:
                menuController = new WallpaperPickerController(mContext, mController,
                        mTransferHandler);
                break;
            case THEMES:
                // THEMES likewise needs a ThemeInfo as extra[0].
                menuController = new ThemePickerController(mContext, mController,
                        mTransferHandler, (ThemeInfo)extra[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown menu type: " + type);
        }
        // The controller is returned as the menu itself, since PickerController implements
        // CuiMenu.
        return menuController;
    }

    /**
     * Gets a reuse-able view for the specified {@link CuiMenu.Type} of {@link CuiMenu}.
     * To recycle the view again when the menu is closed; use
     * {@link #recycleMenuView(View)}.
     *
     * @param type One of {@link CuiMenu.Type} type of menu.
     * @return The obtained view, it is now in use and should not be returned until the menu
     *         using it is closed. See {@link CuiController#recycleMenuView(View)}.
     * @see #recycleMenuView(View)
     */
    public View obtainMenuView(CuiMenu.Type type) {
        View obtainedView;
        if (mOrientationLandscape) {
            obtainedView = obtainMenuViewLandscape(type);
        } else {
            obtainedView = obtainMenuViewPortrait(type);
        }
        // The tag marks the view as lent by this factory, which recycleMenuView checks; any
        // earlier tag on the view is replaced, and the weak reference keeps the view from holding
        // the factory reachable.
        obtainedView.setTag(new WeakReference<CuiMenuFactory>(this));
        return obtainedView;
    }

    private View obtainMenuViewLandscape(CuiMenu.Type type) {
        View view;
        switch (type) {
            case WALLPAPERS:
                // On extra-large screens wallpapers take a view from the small (grid) pool
                // instead.
                if (HomeApplication.isScreenExtraLarge()) {
                    view = mSmallViewPool.obtainView();
                    break;
                }
                // Otherwise wallpapers use the large pool
            case WIDGETS:
            case WIDGETS_GROUP:
            case THEMES:
                view = mLargeViewPool.obtainView();
                break;
            // Apps and shortcuts always use the small pool in landscape.
            case APPS:
            case SHORTCUTS:
                view = mSmallViewPool.obtainView();
                break;
            default:
                throw new IllegalArgumentException("Unknown menu type: " + type);
        }
        return view;
    }

    /**
     * Every type uses the large pool in portrait, so the small pool never lends a view in this
     * orientation.
     */
    private View obtainMenuViewPortrait(CuiMenu.Type type) {
        return mLargeViewPool.obtainView();
    }

    /**
     * Returns a view to the factory, to recycle it.
     *
     * @param view The view to reuse.
     */
    public void recycleMenuView(View view) {
        @SuppressWarnings("unchecked")
        WeakReference<CuiMenuFactory> tag =
            (WeakReference<CuiMenuFactory>)view.getTag();
        // Views without this factory's tag (untagged, or tagged by another factory or by one
        // already collected) are ignored; a tagged view found in neither pool throws. The large
        // pool is tried first and returns false when the view is not its own.
        if (tag != null && tag.get() == this) {
            if (!mLargeViewPool.recycleView(view)
                    && !mSmallViewPool.recycleView(view)) {
                throw new IllegalArgumentException("not a reuse-able view.");
            }
        }
    }

    /**
     * Marks all pooled views as unused and hides them.
     */
    public void recycleAll() {
        // recycleAll leaves the factory tags in place, so a later recycleMenuView on such a view
        // just marks it unused again.
        if (mLargeViewPool != null) {
            mLargeViewPool.recycleAll();
        }
        if (mSmallViewPool != null) {
            mSmallViewPool.recycleAll();
        }
    }

    /**
     * Pool of views to reuse.
     */
    private abstract static class ViewPool {
        /**
         * Two slots; slot i is backed by the view whose id getViewResId(i) returns.
         */
        private final ReusableView[] viewPool = new ReusableView[2];

        private final View rootView;

        ViewPool(View inRootView) {
            rootView = inRootView;
        }

        abstract int getViewResId(int id);

        /**
         * Runs once per slot, since obtainView caches the result; a ViewStub found under the id is
         * inflated and the view it returns is used, any other view is used as found.
         */
        private View inflateView(int viewResId) {
            View view = rootView.findViewById(viewResId);
            if (view instanceof ViewStub) {
                view = ((ViewStub)view).inflate();
            }
            return view;
        }

        /**
         * Scans slot 0 then slot 1 and creates a slot only when the scan reaches it. Example: the
         * first call inflates and returns slot 0; a second call while slot 0 is in use inflates
         * slot 1; a third call throws until one is recycled.
         */
        final View obtainView() {
            for (int i = 0; i < 2; i++) {
                ReusableView rView = viewPool[i];
                if (rView == null) {
                    rView = new ReusableView(inflateView(getViewResId(i)));
                    viewPool[i] = rView;
                }
                if (!rView.inuse) {
                    rView.inuse = true;
                    return rView.view;
                }
            }
            throw new IllegalStateException("both in use!");
        }

        /**
         * Matches by identity and only clears the in-use flag; visibility is left to the caller.
         */
        final boolean recycleView(View view) {
            for (int i = 0; i < 2; i++) {
                if (viewPool[i] != null && viewPool[i].view == view) {
                    viewPool[i].inuse = false;
                    return true;
                }
            }
            return false;
        }

        /**
         * Slots never obtained are skipped; obtained ones are freed and hidden with GONE.
         */
        final void recycleAll() {
            for (int i = 0; i < 2; i++) {
                if (viewPool[i] != null) {
                    viewPool[i].inuse = false;
                    viewPool[i].view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * View that is reusable and holds information of the state of it.
     */
    private static final class ReusableView {
        /**
         * Set by obtainView, cleared by recycleView and recycleAll.
         */
        boolean inuse;

        final View view;

        ReusableView(View inView) {
            view = inView;
        }
    }

    private static final class LargeViewPool extends ViewPool {
        LargeViewPool(View rootView) {
            super(rootView);
        }

        @Override
        int getViewResId(int id) {
            // Only slots 0 and 1 are valid, matching the two slots obtainView scans; the same
            // holds for the other pools.
            int resId;
            switch (id) {
                case 0:
                    resId = R.id.large_picker1;
                    break;
                case 1:
                    resId = R.id.large_picker2;
                    break;
                default:
                    throw new IllegalArgumentException("id out of bounds: " + id);
            }
            return resId;
        }
    }

    private static final class SmallViewPool extends ViewPool {
        SmallViewPool(View rootView) {
            super(rootView);
        }

        @Override
        int getViewResId(int id) {
            int resId;
            switch (id) {
                case 0:
                    resId = R.id.small_picker1;
                    break;
                case 1:
                    resId = R.id.small_picker2;
                    break;
                default:
                    throw new IllegalArgumentException("id out of bounds: " + id);
            }
            return resId;
        }
    }

    private static final class ListViewPool extends ViewPool {
        ListViewPool(View rootView) {
            super(rootView);
        }

        @Override
        int getViewResId(int id) {
            int resId;
            switch (id) {
                case 0:
                    resId = R.id.list_picker1;
                    break;
                case 1:
                    resId = R.id.list_picker2;
                    break;
                default:
                    throw new IllegalArgumentException("id out of bounds: " + id);
            }
            return resId;
        }
    }

    private static final class GridViewPool extends ViewPool {
        GridViewPool(View rootView) {
            super(rootView);
        }

        @Override
        int getViewResId(int id) {
            int resId;
            switch (id) {
                case 0:
                    resId = R.id.grid_picker1;
                    break;
                case 1:
                    resId = R.id.grid_picker2;
                    break;
                default:
                    throw new IllegalArgumentException("id out of bounds: " + id);
            }
            return resId;
        }
    }

}
