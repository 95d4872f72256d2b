package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.DisplayData;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.statistics.TrackingUtil;

/**
 * A component for displaying the App tray drawer.
 * The drawer contains a list of different actions/ sorting options for the App tray.
 */
public class AppTrayDrawerView extends Component implements KeyboardFocusManager.Focusable,
        HasViewWrapper {

    private AppTrayDrawerAdapter mAdapter;

    private AppTrayDrawerListener mListener;

    private ListView mListView;

    private ViewWrapper mViewWrapper;

    /**
     * Constructor for AppTrayDrawerView.
     * @param scene
     *            The scene this component belongs to. Must not be null.
     */
    public AppTrayDrawerView(Scene scene) {
        super(scene);
        setId(R.id.app_tray_drawer);
        setCullingEnabled(true);
        // This groups the drawer's focusable items for keyboard focus handling.
        setProperty("KeyboardFocusGroup", "AppTrayDrawerViewGroup");
    }

    /**
     * Sets the drawer to open or close.
     *
     * @param open
     *            True to open the drawer list.
     * @param fastAnim
     *            True if the drawer is opened by scrolling, false if it is opened
     *            by pagination.
     */
    public void setOpen(boolean open, boolean fastAnim) {
        // Only a real change of state sends tracking and notifies the listener, so repeated calls
        // do nothing. initialize must have run first, because mViewWrapper is created there.
        if (open != isOpen()) {
            mViewWrapper.setVisible(open);
            if (open) {
                TrackingUtil.sendEvent("ApptrayDrawer", "Opened",
                        fastAnim ? "scroll" : "pagination", 0L);
                notifyOpened();
            } else {
                TrackingUtil.sendEvent("ApptrayDrawer", "Closed", "", 0L);
                notifyClosed();
            }
        }
    }

    /**
     * @return True if the drawer list is currently open, false if it's closed.
     */
    public boolean isOpen() {
        // The open state is the wrapper's visibility.
        return mViewWrapper.isSetToVisible();
    }

    /**
     * Releases references to ensure all resources can be reclaimed.
     */
    public void onDestroy() {
        // After this, clicks and callbacks are dropped, because every listener use checks for
        // null.
        mListener = null;
        mAdapter = null;
    }

    /**
     * Set the listener of this component.
     *
     * @param listener
     *            The listener to be notified about drawer related events.
     */
    public void setListener(AppTrayDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Sets the data adapter of the drawer.
     * @param adapter The AppTrayDrawerAdapter to be used for the drawer.
     */
    public void setAdapter(AppTrayDrawerAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Initialize the component.
     */
    public void initialize(float width, float height, float drawerWidth) {
        setSize(width, height);

        Context context = getScene().getContext();
        Resources res = context.getResources();

        Drawable divider = res.getDrawable(R.drawable.drawer_list_divider);

        mListView = new ListView(context) {

            @Override
            protected void handleDataChanged() {
                // The listener hears of adapter data changes after the list has processed them.
                super.handleDataChanged();

                if (AppTrayDrawerView.this.mListener != null) {
                    AppTrayDrawerView.this.mListener.onAppTrayDrawerDataChanged();
                }
            }

        };

        mListView.setBackgroundResource(R.drawable.apptray_drawer_background);
        mListView.setDivider(divider);

        int defaultOffset = res.getDimensionPixelOffset(R.dimen.apptray_drawer_horizontal_padding);
        // The left padding leaves only the rightmost drawerWidth pixels for rows. For example,
        // width 1080 with drawerWidth 800 gives 280. The top padding adds the display's top
        // offset.
        mListView.setPadding(Math.round(width - drawerWidth), DisplayData.getTopOffset()
                +defaultOffset, 0, DisplayData.getBottomOffset());
        // With clipping off, rows stay drawn while they scroll through the padding.
        mListView.setClipToPadding(false);
        mListView.setLayoutDirection(ListView.LAYOUT_DIRECTION_LOCALE);

        // The adapter is read only here, so setAdapter must be called before initialize to reach
        // the list.
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    Object object = mAdapter.getItem(position);
                    if (mListener != null
                            && object instanceof AppTrayDrawerAdapter.AppTrayDrawerItemData) {
                        mListener.onAppTrayDrawerItemClicked(
                                (AppTrayDrawerAdapter.AppTrayDrawerItemData) object);
                    }
                }
            }
        });

        FrameLayout dummyWrapperView = new FrameLayout(context);
        dummyWrapperView.addView(mListView);

        mViewWrapper = new ViewWrapper(getScene(), dummyWrapperView, width, height) {
            @Override
            public boolean onTouch(int action, boolean insideViewBounds,
                    float x, float y, MotionEvent event) {
                super.onTouch(action, insideViewBounds, x, y, event);

                // A tap that goes down outside the drawer and stays within touch slop counts as a
                // click outside.
                if (action == MotionEvent.ACTION_UP
                        && !insideViewBounds
                        && isWithinTouchSlop()) {
                    if (AppTrayDrawerView.this.mListener != null) {
                        AppTrayDrawerView.this.mListener.onClickedOutsideAppTrayDrawer();
                    }
                }
                // Every touch is consumed, including ones outside the drawer.
                return true;
            }

        };

        mViewWrapper.setAutoUpdateViewBounds(true);
        mViewWrapper.setTrackTouchFromOutside(true);
        // The drawer starts closed.
        mViewWrapper.setVisible(false);

        addChild(mViewWrapper);
     }

    /**
     * Called if the size of the App tray Drawer view changes.
     * @param width The new width of the view.
     * @param height The new height of the view.
     * @param drawerWidth The new drawer width.
     */
    public void onDrawerSizeChanged(float width, float height, float drawerWidth) {
        setSize(width, height);
        Context context = mScene.getContext();
        Resources res = context.getResources();
        int defaultOffset = res.getDimensionPixelOffset(R.dimen.apptray_drawer_horizontal_padding);
        // The padding is recomputed with the same rule as in initialize, so the list keeps only
        // drawerWidth for rows.
        mListView.setPadding(Math.round(width - drawerWidth), DisplayData.getTopOffset()
                + defaultOffset, 0, DisplayData.getBottomOffset());
        mViewWrapper.setSize(width, height);
        // The component and wrapper use the same anchor, so they stay aligned after resizing.
        setPivotPoint(-0.5f, 0.5f);
        mViewWrapper.setPosition(0, 0, -0.5f, 0.5f);
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mViewWrapper;
    }

    /**
     * Forward finger-follow visibility from transition finger following to sort mode listener.
     * @param visibilityFactor The visibility per cent.
     */
    public void notifyVisibilityChanged(float visibilityFactor) {
        if (mListener != null) {
            mListener.onAppTrayDrawerVisibilityChanged(visibilityFactor);
        }
    }

    /**
     * Forward drawer-opened from transition finger following to sort mode listener.
     */
    public void notifyOpened() {
        if (mListener != null) {
            mListener.onAppTrayDrawerOpened();
        }
    }

    /**
     * Forward drawer-closed from transition finger following to sort mode listener.
     */
    public void notifyClosed() {
        if (mListener != null) {
            mListener.onAppTrayDrawerClosed();
        }
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source, int activeGroup,
            Component focusComponent, int direction) {
        // The drawer never handles keyboard focus events itself.
        return false;
    }
}
