/*
 * Lays out a model's grid items as child views in a clipped, scrollable container, placed along x
 * in horizontal mode and along y otherwise. setAdapter registers a data observer whose callbacks
 * either rebuild every item view through onContentChanged or refresh one item in place. The
 * rebuild also sets the scroll bounds from the adapter's total extent and the size this view has
 * at that moment, so setSize should have run before content arrives. With pixel-precise scrolling,
 * presses on the touch area go to a GestureDetector feeding a ListTouchHelper, whose SwipeListener
 * moves the container, places the scrollbar and schedules a FadeTask that springs the scrollbar
 * alpha. A hierarchy listener tags focusable descendants with a keyboard focus group, and
 * onComponentFocused scrolls a focused item into view.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.DisplayData;
import com.velnenor.home.resources.ResourceUtils;

import java.util.List;

/**
 * A view that displays grid items. The view can be set to horizontal mode
 * or vertical mode.
 */
public class CuiGridView extends Component implements ComponentFocusListener {
    /**
     * Supplies the model, scene and item event listener; replace it only through setAdapter so
     * observer registration and adapter teardown stay paired.
     */
    protected CuiGridAdapter mAdapter;
    /**
     * Last index passed to setScrollPosition; animateOpen returns to it when not asked to reset.
     */
    private int mHighlightedIndex;

    // Body section
    private final Group mGridItemViews;
    /**
     * Scrolled parent of the item group and any dividers; updateFromTouch moves it, and each
     * rebuild clears and refills it.
     */
    protected final Component mContainer;
    /**
     * Fixed-size parent of mContainer; in vertical mode it sits below the header with clipping on,
     * so scrolled items are cut at its edges.
     */
    private final Component mClipContainer;
    /**
     * True only if a background bitmap was found; show and hide touch the background only when
     * set, so a missing bitmap stays hidden.
     */
    private final boolean mHasBackground;
    private final NinePatchImage mBackground;
    private final TouchArea mTouchArea;
    /**
     * Full-size area that claims touches while the content is visible, and lets them through while
     * it is hidden.
     */
    private final TouchArea mConsumer;
    /**
     * One instance for the view's lifetime so setAdapter can unregister it from the previous
     * adapter's observable.
     */
    private final CuiGridViewDataObserver mDataObserver = new CuiGridViewDataObserver();

    // Header section
    private final Component mHeader;
    /**
     * The constructor sets this to false; every divider branch in onContentChanged depends on it.
     */
    private final boolean mShowItemDividers;
    /**
     * Read only when a header was given.
     */
    private int mHeaderSize;
    /**
     * Distance from the top of this view to the content: header height plus top inset, or the top
     * inset alone; used for scroll bounds, scrollbar travel and the fit check on appended items.
     */
    protected float mHeaderOffset = 0;

    // Footer section
    protected float mFooterOffset = 0;

    /**
     * When false, the touch area reports touches handled without forwarding them, so no scrolling
     * starts.
     */
    public boolean mTouchAreaEnabled = true;

    // Scroll section
    GestureDetector mGestureDetector;
    /**
     * Touch listener, controller, fade spring, fade task and scrollbar are created only when
     * pixel-precise scrolling is requested and stay null otherwise.
     */
    private ListTouchHelper.Listener mTouchListener;
    private ListTouchHelper mTouchController;
    SpringDynamics mFadeScrollbarDynamics;
    FadeTask mFadeScrollbarTask;
    Rectangle mScrollbar;
    /**
     * Scrollbar coordinate along the scroll axis at scroll position zero; updateFromTouch adds the
     * proportional travel to it.
     */
    private float mScrollbarStartPosition;
    /**
     * Distance the horizontal scrollbar is lifted above the bottom edge.
     */
    private final float mScrollbarOffset;
    private final int mScrollbarThickness;

    // Misc
    protected final boolean mIsMenuHorizontal;
    /**
     * Used only to move focus to the first item of an appended batch.
     */
    protected final KeyboardFocusManager mKeyboardFocusManager;
    private final int mDividerColor;
    private final int mDividerSize;

    /**
     * Default constructor
     *
     * @param scene The scene to be added for.
     * @param usePixelPreciseScrolling If Pixel-precise scrolling should be used.
     * @param initialContentVisibility If the grid content should be visible initially.
     */
    public CuiGridView(Scene scene, KeyboardFocusManager keyboardFocusManager, boolean isMenuHorizontal,
            boolean disableScroll, boolean usePixelPreciseScrolling,
            boolean initialContentVisibility, Component header, float scrollbarOffset, int gridViewType) {
        super(scene);
        mKeyboardFocusManager = keyboardFocusManager;
        setCameraProjection(2);

        // Dividers are off for every instance built here.
        mShowItemDividers = false;
        mHeader = header;

        Resources res = scene.getContext().getResources();
        // disableScroll forces horizontal layout, so items are placed along x and the controller
        // scrolls in that direction, while the raw isMenuHorizontal still decides the background
        // below.
        mIsMenuHorizontal = isMenuHorizontal || disableScroll;

        mDividerSize = res.getDimensionPixelSize(R.dimen.cui_grid_divider_size);
        mDividerColor = ContextCompat.getColor(scene.getContext(), R.color.cui_grid_divider_color);
        if (mHeader != null) {
            mHeaderSize = res.getDimensionPixelSize(R.dimen.cui_grid_header_size);
        }
        mScrollbarThickness = res.getDimensionPixelSize(R.dimen.cui_scrollbar_height);
        mScrollbarOffset = scrollbarOffset;

        // Grid types 4, 5 and 6 put grid items into a separate focus group from the view's other
        // focusable children.
        final boolean isInDashBoard = (gridViewType == 4)
                || (gridViewType == 5) || (gridViewType == 6);

        // Recursive, so every focusable descendant added at any depth gets a KeyboardFocusGroup
        // property and loses it on removal; grid items (CuiGridItemView or the component named
        // CuiWysiwygGridAccessibleButton) get ApplyCuiGridViewGroup in those grid types,
        // everything else CuiGridViewGroup.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component child) {
                if (child instanceof KeyboardFocusManager.Focusable) {
                    boolean isGridItem = child instanceof CuiGridItemView
                            || "CuiWysiwygGridAccessibleButton".equals(child.getName());
                    child.setProperty("KeyboardFocusGroup",
                            (isInDashBoard && isGridItem) ? "ApplyCuiGridViewGroup"
                                    : "CuiGridViewGroup");
                }
            }

            @Override
            public void onComponentRemoved(Component child) {
                if (child instanceof KeyboardFocusManager.Focusable) {
                    child.removeProperty("KeyboardFocusGroup");
                }
            }
        });

        // Should consume all events to disable interactions in other views
        mConsumer = new TouchArea(scene) {
            @Override
            public boolean onTouch(int index, boolean isDown, float x, float y, TouchEvent event) {
                // Claims the touch only while the content is set visible, so a hidden grid does
                // not block views beneath it.
                return isGridItemContainerSetToVisible();
            }

            @Override
            public boolean onHover(int index, boolean isPressed, float x, float y, TouchEvent event) {
                return false;
            }
        };
        // Added first, so the later children (background, content, header, touch area, scrollbar)
        // come after it in child order.
        addChild(mConsumer);

        mTouchArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(int index, boolean isDown, float x, float y, TouchEvent event) {
                // Reports the touch handled while disabled, so it neither scrolls nor passes on.
                if (!mTouchAreaEnabled) {
                    return true;
                }
                // Forward touches to the gesture detector while the grid content is visible.
                if (isDown && isGridItemContainerSetToVisible()) {
                    mGestureDetector.onTouchEvent(event);
                }
                return false;
            }

            @Override
            public boolean onHover(int index, boolean isPressed, float x, float y, TouchEvent event) {
                return false;
            }
        };

        // Picks the background: a vertical bar with scrolling disabled prefers the landscape
        // bottom drawable, otherwise the plain bar drawable from current resources.
        boolean hasBg;
        if (!isMenuHorizontal && disableScroll) {
            hasBg = !ResourceUtils.isNullResource(res, R.drawable.cust_bar_landscape_bottom_bg);
            if (hasBg) {
                mBackground = new NinePatchImage(scene, R.drawable.cust_bar_landscape_bottom_bg);
            } else {
                Rect padding = new Rect();
                Context portraitContext = scene.getContext();
                // Works on a copy so the scene's own configuration keeps its orientation; the
                // forced-portrait context resolves the portrait variant of cust_bar_bg.
                Configuration configuration =
                        new Configuration(portraitContext.getResources().getConfiguration());
                configuration.orientation = Configuration.ORIENTATION_PORTRAIT;
                portraitContext = portraitContext.createConfigurationContext(configuration);
                Resources portraitRes = portraitContext.getResources();

                Bitmap portraitBitmap;
                if (!ResourceUtils.isNullResource(portraitRes, R.drawable.cust_bar_bg)) {
                    // decodeNinePatch fills padding, which is then passed as the four nine-patch
                    // insets.
                    portraitBitmap = NinePatchImage.decodeNinePatch(portraitRes, R.drawable.cust_bar_bg, padding);
                } else {
                    portraitBitmap = null;
                }
                mBackground = new NinePatchImage(scene);
                if (portraitBitmap != null) {
                    mBackground.setBitmapToNinePatch(portraitBitmap, padding.left,
                            padding.top, padding.right, padding.bottom);
                    hasBg = true;
                }
            }
        } else {
            hasBg = !ResourceUtils.isNullResource(res, R.drawable.cust_bar_bg);
            if (hasBg) {
                mBackground = new NinePatchImage(scene, R.drawable.cust_bar_bg);
            } else {
                mBackground = new NinePatchImage(scene);
            }
        }
        // No bitmap was found, so the empty nine-patch is hidden and mHasBackground keeps it
        // hidden later.
        if (!hasBg) {
            mBackground.setVisible(false);
        }
        mHasBackground = hasBg;
        addChild(mBackground);

        mClipContainer = new Component(scene);
        addChild(mClipContainer);
        mContainer = new Component(scene);
        mClipContainer.addChild(mContainer);

        if (mHeader != null) {
            addChild(mHeader);
        }
        addChild(mTouchArea);
        // Not attached here; onContentChanged adds the group to mContainer after clearing it.
        mGridItemViews = new Group(scene);

        mGestureDetector = new GestureDetector(scene.getContext());

        if (usePixelPreciseScrolling) {
            if (mTouchController == null) {
                Context context = getScene().getContext();
                mTouchController = new ListTouchHelper(context, getScene().getScheduler());
                // The direction constant follows the layout axis; the true flag is passed the same
                // in both cases.
                if (mIsMenuHorizontal) {
                    mTouchController.setDirection(1, true);
                } else {
                    mTouchController.setDirection(0, true);
                }
                mTouchController.setPixelPreciseParams();
                mTouchController.adjustScrolling(1.2f,1.0f, 1.0f, 1.0f);
                mTouchController.setFlingFriction();

                // Zero range until onContentChanged computes the real bounds from adapter and view
                // size.
                mTouchController.setBounds(0, 0);

                mTouchListener = new SwipeListener();

                mTouchController.addListener(mTouchListener);

                // From here every press the touch area forwards reaches the controller.
                mGestureDetector.addGestureListener(mTouchController);

                mScrollbar = new Rectangle(mScene);
                // Half-transparent grey, starting at alpha 0 so it is invisible until a move fades
                // it in.
                mScrollbar.setColor(0x80808080);
                mScrollbar.setAlpha(0);
                addChild(mScrollbar);
                mFadeScrollbarDynamics = new SpringDynamics();
                // Target 0 keeps it hidden at rest; it counts as settled within 0.5/256 (about
                // 0.002) of the target.
                mFadeScrollbarDynamics.setSpring(100.0f, 1.0f);
                mFadeScrollbarDynamics.setTarget(0.0f);
                mFadeScrollbarDynamics.setAtRestDistance(0.5f / 256);
                mFadeScrollbarTask = new FadeTask();
            }
        } else {
            // Both fields are still null here, so these calls only keep the null state explicit.
            removeTouchController();
            removeScrollbar();
        }

        setId(R.id.cui_menu);
        if (initialContentVisibility) {
            showGridItemContainer();
        } else {
            hideGridItemContainer();
        }
    }

    /**
     * setAdapter(null) runs first, unregistering and destroying the adapter and rebuilding with no
     * items; any remaining item views are then released before the touch controller and scrollbar
     * are detached.
     */
    public void onDestroy() {
        setAdapter(null);
        int nbrViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrViews; i++) {
            CuiGridItemView child = (CuiGridItemView) mGridItemViews.getChild(i);
            if (child != null) {
                child.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();
        removeTouchController();
        removeScrollbar();
    }

    public final CuiGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * The view destroys the adapter it replaces; a non-null adapter sizes the scrollbar to its
     * content before the full rebuild that always follows.
     */
    public final void setAdapter(CuiGridAdapter adapter) {

        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mDataObserver);
            mAdapter.onDestroy();
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.mObservable.registerObserver(mDataObserver);
            if (mScrollbar != null) {
                if (mIsMenuHorizontal) {
                    // Horizontal bar sits at the bottom-left and is lifted by mScrollbarOffset;
                    // its x becomes the start position.
                    mScrollbar.setSize(getScrollbarHorizontalLength(), mScrollbarThickness);
                    Layouter.place(mScrollbar, 0, 0, this, 0, 1);
                    mScrollbar.move(0, -mScrollbarOffset);
                    mScrollbarStartPosition = mScrollbar.getX();
                } else {
                    float displayHeight = (float) DisplayData.getDisplaySizeIncludingBars().y;
                    // Length is the display height scaled by the viewport-to-content ratio, capped
                    // at the full height; e.g. display 2000 and content 8000 give ratio 0.25 and
                    // length 500, content 1500 gives ratio 1.33 and length 2000.
                    float scrollbarRatio = displayHeight / mAdapter.getTotalHeight();
                    float scrollbarLength = scrollbarRatio > 1.0f ? displayHeight : (scrollbarRatio * displayHeight);
                    mScrollbar.setSize(mScrollbarThickness, scrollbarLength);
                    Layouter.place(mScrollbar, 1, 0, this, 1, 0);
                    // Placed at the top-right corner, pulled left by the right inset and down by
                    // the header offset.
                    mScrollbar.move(-DisplayData.getRightInset(), mHeaderOffset);
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            }
        }
        onContentChanged();
    }

    /**
     * Needs the scrollbar and touch controller, which exist only with pixel-precise scrolling;
     * target is index times (cell extent + 1) minus half the scrollbar length, clamped to [0,
     * total - scrollbar length]. E.g. index 5, cell width 100, scrollbar 200, total 1000: 5*101 -
     * 100 = 405, and 405 + 200 <= 1000 keeps 405.
     */
    public final void setScrollPosition(int gridItemIndex) {
        mHighlightedIndex = gridItemIndex;
        if (mAdapter != null) {
            if (mIsMenuHorizontal) {
                float scrollPosition = gridItemIndex * (mAdapter.mModel.getCellWidth() + 1) -
                        mScrollbar.getWidth() / 2;
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
                float maxScroll = mAdapter.getTotalWidth();
                scrollPosition = (scrollPosition + mScrollbar.getWidth() > maxScroll ? maxScroll - mScrollbar.getWidth() : scrollPosition);
                mTouchController.snapTo(scrollPosition);
            } else {
                float scrollPosition = gridItemIndex * (mAdapter.mModel.getCellHeight() + 1) -
                        mScrollbar.getHeight() / 2;
                if (scrollPosition < 0) {
                    scrollPosition = 0;
                }
                float maxScroll = mAdapter.getTotalHeight();
                scrollPosition = (scrollPosition + mScrollbar.getHeight() > maxScroll ? maxScroll - mScrollbar.getHeight() : scrollPosition);
                mTouchController.snapTo(scrollPosition);
            }
        }
    }

    private void removeTouchController() {
        if (mTouchController != null) {
            mGestureDetector.removeGestureListener(mTouchController);
            mTouchController.removeListener(mTouchListener);
            mTouchController = null;
        }
    }

    /**
     * Cancels the fade task before detaching so no frame updates a removed scrollbar; the field
     * itself stays set.
     */
    private void removeScrollbar() {
        if (mScrollbar != null) {
            Scene scene = getScene();
            scene.removeTask(mFadeScrollbarTask);
            removeChild(mScrollbar);
        }
    }

    /**
     * Only lays out children; scroll bounds are recomputed by onContentChanged, not here.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBackground.setContentSize(width, height);
        mConsumer.setSize(width, height);

        if (mIsMenuHorizontal) {
            // Horizontal mode: background centered on the bottom edge, touch area and clip
            // container fill the view.
            Layouter.place(mBackground, 0.5f, 1.0f, this, 0.5f, 1.0f);
            mTouchArea.setSize(width, height);
            mClipContainer.setSize(width, height);
            mContainer.setSizeTo(mClipContainer);
        } else {
            Layouter.place(mBackground, 1.0f, 0.5f, this, 1.0f, 0.5f);
            if (mHeader != null) {
                mHeader.setSize(width, mHeaderSize);
                Layouter.place(mHeader, 0.5f, 0, this, 0.5f, 0);
                mHeader.move(0, DisplayData.getTopInset());
                // E.g. height 1000, header 120, top inset 60 give offset 180, so touch area and
                // clip container get height 820 directly below the header.
                mHeaderOffset = mHeader.getHeight() + DisplayData.getTopInset();

                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 0.5f, 0, mHeader, 0.5f, 1);

                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 0.5f, 0, mHeader, 0.5f, 1);
                mClipContainer.setClippingEnabled(true);

                if (mScrollbar != null) {
                    mScrollbar.setSize(mScrollbarThickness, getScrollbarHorizontalLength());
                    Layouter.place(mScrollbar, 1, 0, mHeader, 1, 1);
                    // Recorded after placement so scrollbar travel starts from the spot just under
                    // the header.
                    mScrollbarStartPosition = mScrollbar.getY();
                }
            } else {
                // Without a header the content is only pushed below the top inset and anchored to
                // the bottom-right corner.
                mHeaderOffset = DisplayData.getTopInset();
                mTouchArea.setSize(width, height - mHeaderOffset);
                Layouter.place(mTouchArea, 1, 1, this, 1, 1);
                mClipContainer.setSize(width, height - mHeaderOffset);
                mContainer.setSizeTo(mClipContainer);
                Layouter.place(mClipContainer, 1, 1, this, 1, 1);
                mClipContainer.setClippingEnabled(true);
            }
        }
    }

    @Override
    public final void onComponentFocused(Component component) {
        // Focusing a component, for example by keyboard, scrolls it into view.
        snapToView(component);
    }

    /**
     * Snaps the controller to the component's own x or y; does nothing without a touch controller
     * or component.
     */
    final void snapToView(Component view) {
        if (mTouchController != null && view != null) {
            if (mIsMenuHorizontal) {
                mTouchController.snapTo(view.getX());
            } else {
                mTouchController.snapTo(view.getY());
            }
        }
    }

    /**
     * Releases and drops every item view, clears the container (dividers included), re-adds the
     * empty group, then recreates one view per model item.
     */
    protected void onContentChanged() {
        int nbrViews = mGridItemViews.getNbrChildren();
        for (int i = 0; i < nbrViews; i++) {
            CuiGridItemView child = (CuiGridItemView) mGridItemViews.getChild(i);
            if (child != null) {
                child.release();
            }
        }
        mGridItemViews.clear();
        mContainer.clear();
        mContainer.addChild(mGridItemViews);
        if (mAdapter != null) {
            int nbrChildren = mAdapter.mModel.getGridItemCount();
            int numRows = mAdapter.mModel.getNumberOfRows();
            int numColumns = mAdapter.mModel.getNumberOfColumns();

            if (mTouchController != null) {
                // Upper bound is total content extent minus the visible extent; vertically the
                // visible extent excludes header and footer offsets, e.g. total 3000, height 1000,
                // offset 180, footer 0 give 2180. With no items it stays 0.
                float bounds = 0;
                if (nbrChildren > 0) {
                    if (mIsMenuHorizontal) {
                        bounds = mAdapter.getTotalWidth() - getWidth();
                    } else {
                        float viewHeight = getHeight() - mHeaderOffset - mFooterOffset;
                        float totHeight = mAdapter.getTotalHeight();
                        bounds = totHeight - viewHeight;
                    }
                }
                mTouchController.setBounds(0, bounds);
            }
            if (mShowItemDividers && nbrChildren > 0) {
                if (mIsMenuHorizontal) {
                    addDivider(calculateXPosition(0) - mAdapter.mModel.getCellWidth()/2.0f, getPortraitVerticalDividerYpos(), mDividerSize, getPortraitVerticalDividerHeight());
                } else {
                    addDivider(getLandscapeHorizontalDividerXpos(), calculateYPosition(0) - mAdapter.mModel.getCellHeight()/2.0f, getLandscapeHorizontalDividerWidth(), mDividerSize);
                }
            }

            // In horizontal mode, content narrower than the scene is centered: scene 1080 and
            // total 600 give an offset of 240; wider content gets 0.
            float xOffset = 0;
            if (mIsMenuHorizontal) {
                float totWidth  = mAdapter.getTotalWidth();
                float displayWidth = getScene().getWidth();
                xOffset = displayWidth - totWidth;
                xOffset = xOffset > 0 ? xOffset / 2 : 0;
            }

            for (int i = 0; i < nbrChildren; i++) {
                // A null view is skipped, yet positions still come from i, so group child order
                // matches model order only while no item was skipped.
                CuiGridItemView gridItemView = createGridItemView(i);
                if (gridItemView != null) {
                    // Subclass hook runs before the view is placed and sized.
                    refreshItemOnPosition(gridItemView, i);
                    float xPosition = calculateXPosition(i) + xOffset;
                    float yPosition = calculateYPosition(i);
                    gridItemView.setPosition(xPosition, yPosition);
                    gridItemView.layout(mAdapter.mModel.getCellWidth(), mAdapter.mModel.getCellHeight());
                    mGridItemViews.addChild(gridItemView);
                    if (mShowItemDividers) {
                        if (mIsMenuHorizontal) {
                            // One row gets a divider after each item; two rows get, for even
                            // indices, one after the item and one below it.
                            if (numRows == 1) {
                                addDivider(xPosition + gridItemView.getWidth()/2, getPortraitVerticalDividerYpos(), mDividerSize, getPortraitVerticalDividerHeight());
                            } else if (numRows == 2) {
                                if (i % 2 == 0) {
                                    addDivider(xPosition + gridItemView.getWidth()/2, getPortraitVerticalDividerYpos(), mDividerSize, getPortraitVerticalDividerHeight());
                                    addDivider(xPosition, yPosition + gridItemView.getHeight()/2, gridItemView.getWidth(), mDividerSize);
                                }
                            }
                        } else {
                            if (numColumns == 1) {
                                addDivider(getLandscapeHorizontalDividerXpos(), yPosition + gridItemView.getHeight()/2, getLandscapeHorizontalDividerWidth(), mDividerSize);
                            } else if (numColumns == 2) {
                                if (i % 2 == 0) {
                                    addDivider(getLandscapeHorizontalDividerXpos(), yPosition + gridItemView.getHeight()/2, getLandscapeHorizontalDividerWidth(), mDividerSize);
                                    addDivider(xPosition + gridItemView.getWidth()/2, yPosition, mDividerSize, gridItemView.getHeight());
                                }
                            }
                        }
                    }
                }
            }
        } else if (mTouchController != null){
            // No adapter: scrolling range collapses to zero.
            mTouchController.setBounds(0, 0);
        }

        mScene.invalidate();
    }

    /**
     * Creates the view for the grid item at the given position, or null if the
     * model isn't loaded, the position is out of range or the item type has no view.
     */
    private CuiGridItemView createGridItemView(int position) {
        // Relies on mAdapter being non-null, which onContentChanged checks before calling.
        CuiGridAdapter adapter = mAdapter;
        if (!adapter.mModel.isLoaded() || position < 0 || position >= adapter.mModel.getGridItemCount()) {
            return null;
        }
        CuiGridItem gridItem = adapter.mModel.getGridItem(position);

        // View category: 1 main menu, 2 widget, 3 shortcut, 4 wallpaper,
        // 5 grid size, 6 transition, 0 none
        int viewCategory;
        // Type codes map to the view categories listed above; any unlisted type gives 0 and no
        // view.
        switch (gridItem.mGridItemType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 18:
                viewCategory = 1;
                break;
            case 7:
            case 8:
            case 9:
                viewCategory = 2;
                break;
            case 10:
                viewCategory = 3;
                break;
            case 11:
                viewCategory = 5;
                break;
            case 12:
                viewCategory = 6;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                viewCategory = 4;
                break;
            default:
                viewCategory = 0;
                break;
        }
        if (viewCategory == 0) {
            return null;
        }

        Scene scene = adapter.mScene;
        CuiGridItemView.CuiGridItemEventListener listener = adapter.mCuiGridItemEventListener;
        CuiGridResource resource = gridItem.mResource;
        if (gridItem == null) {
            return null;
        }

        Bitmap icon;
        Bitmap labelBitmap;
        String label;
        // Without a resource the view is built with null icon, label and label bitmap.
        if (resource != null) {
            icon = resource.getBitmap1();
            labelBitmap = resource.getLabelBitmap();
            label = resource.getLabel();
        } else {
            icon = null;
            label = null;
            labelBitmap = null;
        }

        CuiGridItemView view = null;
        switch (viewCategory) {
            case 1:
                view = new MainMenuGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                break;
            case 2:
                // Within the widget category only type 9 gets a MoreGridItemView.
                view = gridItem.mGridItemType == 9
                        ? new MoreGridItemView(scene, listener, gridItem, icon, label, labelBitmap)
                        : new WidgetGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                break;
            case 3:
                view = new ShortcutGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                break;
            case 4:
                // Types 13 and 16 both use MoreGridItemView; each other type in this category has
                // its own view class.
                switch (gridItem.mGridItemType) {
                    case 13:
                        view = new MoreGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                        break;
                    case 14:
                        view = new WallpaperGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                        break;
                    case 15:
                        view = new LiveWallpaperGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                        break;
                    case 16:
                        view = new MoreGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                        break;
                    case 17:
                        view = new PhotosGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                view = new GridSizeGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                break;
            case 6:
                view = new TransitionGridItemView(scene, listener, gridItem, icon, label, labelBitmap);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Added to mContainer so it scrolls with the items and is removed by the next rebuild.
     */
    private void addDivider(float x, float y, float w, float h) {
        Rectangle divider = new Rectangle(mScene);
        divider.setSize(w, h);
        divider.setColor(mDividerColor);
        divider.setPosition(x, y);
        mContainer.addChild(divider);
    }

    private float getPortraitVerticalDividerHeight() {
        // With an adapter, spans all rows: e.g. cell height 150 and 2 rows give 300.
        return mAdapter != null
                ? mAdapter.mModel.getCellHeight() * mAdapter.mModel.getNumberOfRows()
                : mContainer.getHeight() - DisplayData.getBottomInset();
    }

    private float getPortraitVerticalDividerYpos() {
        float divHeight = getPortraitVerticalDividerHeight();
        // Centers the divider vertically about the container's origin: container 400 and divider
        // 300 give -50.
        return -(mContainer.getHeight() - divHeight)/2;
    }

    private float getLandscapeHorizontalDividerWidth() {
        // With an adapter, spans all columns of cells; otherwise container width minus the right
        // inset.
        return mAdapter != null
                ? mAdapter.mModel.getCellWidth() * mAdapter.mModel.getNumberOfColumns()
                : mContainer.getWidth() - DisplayData.getRightInset();
    }

    private float getLandscapeHorizontalDividerXpos() {
        float divWidth = getLandscapeHorizontalDividerWidth();
        // Same centering as the vertical case, along x.
        return -(mContainer.getWidth() - divWidth)/2;
    }

    /**
     * Sets the Grid Item view separators container's x-coordinate.
     * @param x The new x-coordinate to be set for the container.
     */
    public final void setGridItemViewsContainerPositionX(float x) {
        // The next updateFromTouch keeps x only in vertical mode; horizontal scrolling overwrites
        // it.
        mContainer.setX(x);
    }

    /**
     * Sets the Grid Item views separator container's Y-coordinate.
     * @param y The new y-cordinate to be set for the container.
     */
    public final void setGridItemViewsContainerPositionY(float y) {
        // The next updateFromTouch overwrites y: horizontal mode resets it to 0.
        mContainer.setY(y);
    }

    /**
     * The background reappears only if a bitmap was found; scrollbar and header only if they
     * exist.
     */
    public final void showGridItemContainer() {
        mContainer.setVisible(true);
        if (mScrollbar != null) {
            mScrollbar.setVisible(true);
        }
        if (mHasBackground) {
            mBackground.setVisible(true);
        }
        if (mHeader != null) {
            mHeader.setVisible(true);
        }
    }

    public final void hideGridItemContainer() {
        mContainer.setVisible(false);
        if (mScrollbar != null) {
            mScrollbar.setVisible(false);
        }
        if (mHasBackground) {
            mBackground.setVisible(false);
        }
        if (mHeader != null) {
            mHeader.setVisible(false);
        }
    }

    public final boolean isGridItemContainerSetToVisible() {
        // The consumer and touch area use this flag to decide whether to claim or forward touches.
        return mContainer.isSetToVisible();
    }

    public final boolean isMenuHorizontal() {
        return mIsMenuHorizontal;
    }

    public final int getType() {
        // 0 when no adapter is set.
        return (mAdapter == null)
                ? 0 : mAdapter.mModel.getType();
    }

    public final CuiGridItemView getItem(int index) {
        // Indexes group children, which match model positions only if every item produced a view.
        return (CuiGridItemView) mGridItemViews.getChild(index);
    }

    public final boolean hasItems() {
        return  (mGridItemViews.getNbrChildren() != 0);
    }

    /**
     * Column is index / rows when the adapter says items follow row position, else index %
     * columns; times cell width, shifted so the container center is the origin, plus half a cell
     * to reach the cell center. E.g. 2 rows, cell width 100, container width 800, index 5: 5/2 =
     * 2, so 200 - 400 + 50 = -150.
     */
    private float calculateXPosition(int index) {
        return mAdapter != null
                ? (mAdapter.shouldGridItemIndexFollowRowPosition(mIsMenuHorizontal)
                        ? index / mAdapter.mModel.getNumberOfRows()
                        : index % mAdapter.mModel.getNumberOfColumns()) * mAdapter.mModel.getCellWidth()
                - mContainer.getWidth() / 2
                + mAdapter.mModel.getCellWidth() / 2.0f
                : 0;
    }

    /**
     * Row is index % rows or index / columns; e.g. 4 columns, cell height 120, container height
     * 600, index 6 row-major: 6/4 = 1, so 120 - 300 + 60 = -120.
     */
    private float calculateYPosition(int index) {
        return mAdapter != null
                ? (mAdapter.shouldGridItemIndexFollowRowPosition(mIsMenuHorizontal)
                        ? index % mAdapter.mModel.getNumberOfRows()
                        : index / mAdapter.mModel.getNumberOfColumns()) * mAdapter.mModel.getCellHeight()
                - mContainer.getHeight() / 2
                + mAdapter.mModel.getCellHeight() / 2.0f
                : 0;
    }

    /**
     * Requires the touch controller and scrollbar; moves the container opposite to the scroll
     * position and advances the scrollbar in proportion.
     */
    final void updateFromTouch() {
        float x = 0;
        float y = 0;
        x = mContainer.getX();
        if (mAdapter != null) {
            float percentage = 1.0f;
            // Fraction scrolled, or 1 when the range is zero or negative. E.g. position 500 of max
            // 2000 is 0.25; with height 1000, offset 180 and scrollbar 200 the travel is 620, so
            // the bar sits 155 below its start.
            if (mTouchController.getBoundsMax() > 0.0f) {
                percentage = mTouchController.getPosition() / mTouchController.getBoundsMax();
            }
            if (mIsMenuHorizontal) {
                x = -mTouchController.getPosition();
                float availableScrollDistance = getWidth() - mScrollbar.getWidth();
                mScrollbar.setPosition(mScrollbarStartPosition + (availableScrollDistance * percentage), mScrollbar.getY());
            } else {
                y = -mTouchController.getPosition();
                float availableScrollDistance = getHeight() - mHeaderOffset - mScrollbar.getHeight();
                mScrollbar.setPosition(mScrollbar.getX(), mScrollbarStartPosition + (availableScrollDistance * percentage));
            }
            // The axis not being scrolled keeps x from the container or resets y to 0.
            mContainer.setPosition(x, y);

            invalidate();
        }
    }

    final void invalidate() {
        getScene().invalidateComponent(this);
    }

    final void animateScrollbarAlphaTo(float alpha) {
        // Only sets the spring target; FadeTask moves the alpha toward it frame by frame.
        mFadeScrollbarDynamics.setTarget(alpha);
    }

    private float getScrollbarHorizontalLength() {
        Point displaySize = DisplayData.getDisplaySizeIncludingBars();
        if (mAdapter != null) {
            float displayWidth = (float) displaySize.x;
            // Display width scaled by the viewport-to-content ratio, capped at full width: width
            // 1080 and total 4320 give 0.25 and 270. Without an adapter it is a third of the
            // display width.
            float scrollbarWidth = (displayWidth / mAdapter.getTotalWidth());
            return scrollbarWidth > 1.0f ? displayWidth : (scrollbarWidth * displayWidth);
        } else {
            return (displaySize.x / 3.0f);
        }
    }

    /**
     * Requires the touch controller; jumps to minus the view width, then snaps to index 0 or the
     * last highlighted index.
     */
    public final void animateOpen(boolean resetScrollPosition) {
        float width = getWidth();
        mTouchController.moveTo(-width);
        if (resetScrollPosition) {
            setScrollPosition(0);
        } else {
            setScrollPosition(mHighlightedIndex);
        }
    }

    /**
     * Each frame advances the spring by the elapsed time and applies its value as scrollbar alpha;
     * it returns true and redraws while moving, false once at rest, and the swipe callbacks re-add
     * it if the scene no longer holds it.
     */
    private final class FadeTask implements Scheduler.Task {
        @Override
        public boolean onUpdate(long elapsedTime) {
            mFadeScrollbarDynamics.update(elapsedTime);
            mScrollbar.setAlpha(mFadeScrollbarDynamics.getValue());
            if (!mFadeScrollbarDynamics.isAtRest()) {
                invalidate();
                return true;
            }
            return false;
        }
    };

    private final class SwipeListener extends ListTouchHelper.Listener.Adapter {
        @Override
        public void onMoveStarted() {
            // Schedules the fade task once per move, then cancels the touch on the container so a
            // drag does not also press an item.
            if (!getScene().hasTask(mFadeScrollbarTask)) {
                getScene().addTask(mFadeScrollbarTask);
            }
            mScene.cancelTouch(mContainer);
        }

        @Override
        public void onMove(float delta) {
            // Fades the scrollbar toward half opacity and syncs container and scrollbar to the new
            // position.
            animateScrollbarAlphaTo(0.5f);
            updateFromTouch();
        }

        @Override
        public void onStop() {
            if (!getScene().hasTask(mFadeScrollbarTask)) {
                getScene().addTask(mFadeScrollbarTask);
            }
            // Fades the scrollbar back to invisible after scrolling stops.
            animateScrollbarAlphaTo(0);
            invalidate();
        }
    }

    private final class CuiGridViewDataObserver implements CuiGridViewObserver {

        /**
         * A general change rebuilds everything; a single-position change refreshes that item in
         * place.
         */
        @Override
        public void onChanged() {
            onContentChanged();
        }

        @Override
        public void onViewChanged(int position) {
            onItemChanged(position);
        }

        @Override
        public void onItemsAppended(List<? extends CuiGridItem> itemList) {
            // Rebuilds first so the appended items have views, then scrolls and focuses only if
            // the model and batch are non-empty.
            onContentChanged();
            if (mAdapter == null || mAdapter.mModel.getGridItemCount() == 0 || itemList.size() == 0) {
                return;
            }

            float measuredPositionOnTheDesiredSide = 0;
            int nbrElementsThatFitInView = 0;
            int index = 0;
            // Sums the extents of appended items in order until one no longer fits the visible
            // extent; items not found in the model are skipped.
            for (CuiGridItem gridItem : itemList) {
                int itemPosition = mAdapter.mModel.getGridItems().indexOf(gridItem);
                if (itemPosition == -1) {
                    continue;
                }
                CuiGridItemView gridItemView = getItem(itemPosition);
                boolean fitInView;

                if (mIsMenuHorizontal) {
                    measuredPositionOnTheDesiredSide += gridItemView.getWidth();
                    fitInView = measuredPositionOnTheDesiredSide <= getWidth();
                } else {
                    measuredPositionOnTheDesiredSide += gridItemView.getHeight();
                    fitInView = measuredPositionOnTheDesiredSide <= (getHeight() - mHeaderOffset);
                }
                if (fitInView) {
                    nbrElementsThatFitInView++;
                } else {
                    break;
                }
            }

            int lastPosition = mAdapter.mModel.getGridItemCount() - 1;
            // If not all fit, snaps near the middle of what fits: 20 items, 5 appended, 3 fitting
            // give 19 - 5 + 1 = 15; if all fit, snaps to the last item.
            if (itemList.size() > nbrElementsThatFitInView) {
                index = lastPosition - itemList.size() + nbrElementsThatFitInView/2;
                index = Utils.clamp(index, 0, lastPosition);
            } else {
                index = lastPosition;
            }

            snapToView(getItem(index));

            // Focuses the first appended item, clamped in case the batch is larger than the model:
            // 20 items, 5 appended give 15.
            index = lastPosition - itemList.size() + 1;
            index = Utils.clamp(index, 0, lastPosition);
            CuiGridItemView view = getItem(index);
            if (view != null) {
                mKeyboardFocusManager.focus(view);
            }
        }
    }

    /**
     * Updates icon, label bitmap and label text of the existing view without a rebuild; nothing
     * changes when the model is not loaded or the item has no resource, but the view is still
     * redrawn.
     */
    final void onItemChanged(int itemIndex) {
        CuiGridItemView itemView = getItem(itemIndex);
        if (mAdapter != null && itemView != null) {
            if (itemIndex >= 0 && itemIndex < mAdapter.mModel.getGridItemCount()) {
                CuiGridModel model = mAdapter.mModel;
                CuiGridResource gridItemResource;
                if (model.isLoaded()) {
                    gridItemResource = model.getGridItem(itemIndex).mResource;
                } else {
                    gridItemResource = null;
                }
                if (gridItemResource != null) {
                    itemView.setIcon(gridItemResource.getBitmap1());
                    itemView.setLabelBitmap(gridItemResource.getLabelBitmap());
                    itemView.refreshLabelView(gridItemResource.getLabel());
                }
            }
            mScene.invalidateComponent(itemView);
        }
    }

    /**
     * Empty here; called for each new item view before it is positioned and laid out.
     */
    protected void refreshItemOnPosition(CuiGridItemView item, int position) {

    }
}
