package com.sonyericsson.home.layer.cornerbutton;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sonyericsson.cornerbutton.Action;
import com.sonyericsson.cornerbutton.CornerButton;
import com.sonyericsson.cornerbutton.CornerButtonController;
import com.sonyericsson.home.R;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.SyncHelper;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.Controller;
import com.sonyericsson.home.resourceload.PackageLoader;
import com.sonyericsson.home.resourceload.ResourceLoader;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.storage.Node;
import com.sonyericsson.storage.NodeManager;
import com.sonyericsson.storage.Root;
import com.sonyericsson.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A helper class that manages the 4 corner buttons that are used in Home.
 */
public class CornerButtonsController implements Controller {

    /**
     * Index value used if no index is valid, such as -1.
     */
    public static final int INVALID_INDEX = -1;
    /**
     * Index value for the top left corner button.
     */
    public static final int TOP_LEFT = 0;

    /**
     * Index value for the top right corner button.
     */
    public static final int TOP_RIGHT = 1;

    /**
     * Index value for the bottom left corner button.
     */
    public static final int BOTTOM_LEFT = 2;

    /**
     * Index value for the bottom right corner button.
     */
    public static final int BOTTOM_RIGHT = 3;

    /**
     * Vibration length in milliseconds for moving between actions.
     */
    protected static final long NORMAL_VIBRATE_DURATION = 15L;

    private static final String STORAGE_ENTITY_NAME = "corners";
    private static final String STORAGE_VERSION_KEY = "version";
    /**
     * Written into the root on every save.
     */
    private static final int STORAGE_VERSION_VALUE = 1;

    /**
     * Corner constants double as list indices. Controllers are created in mCornerButtonsIDs order,
     * so every per-corner array here must keep the order TL, TR, BL, BR.
     */
    private static final int[] CORNERS = { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT };
    private static final int[] mCornerButtonsIDs = {R.id.topleft_corner, R.id.topright_corner,
            R.id.bottomleft_corner, R.id.bottomright_corner};
    private static final int[] mCornerButtonConfigResources = {
            R.xml.default_settings_topleftcornerbutton,
            R.xml.default_settings_toprightcornerbutton,
            R.xml.default_settings_bottomleftcornerbutton,
            R.xml.default_settings_bottomrightcornerbutton
    };

    // Customization provider for the Corner Button Settings
    private static final Uri[] CUSTOM_SETTINGS_PROVIDER = {
            Uri.parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/"
                    + "custom_settings_topleftcornerbutton.xml"),
            Uri.parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/"
                    + "custom_settings_toprightcornerbutton.xml"),
            Uri.parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/"
                    + "custom_settings_bottomleftcornerbutton.xml"),
            Uri.parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.home/"
                    + "custom_settings_bottomrightcornerbutton.xml")
    };

    /**
     * Tried before the built-in XML resource of the same index. The resource is used only when
     * this file is not applied.
     */
    private static final String[] PRODUCT_DEFAULT_SETTINGS_FILES = {
            "/etc/customization/settings/com/sonyericsson/home/default_settings_topleftcornerbutton.xml",
            "/etc/customization/settings/com/sonyericsson/home/default_settings_toprightcornerbutton.xml",
            "/etc/customization/settings/com/sonyericsson/home/default_settings_bottomleftcornerbutton.xml",
            "/etc/customization/settings/com/sonyericsson/home/default_settings_bottomrightcornerbutton.xml"
    };

    /**
     * Listener used to notify {@link HomeCornerButtonController}s changes.
     */
    public interface CornerButtonsControllerListener {

        /**
         * Corner buttons was closed.
         */
        void onClosed();

        /**
         * Corner buttons was opened.
         */
        void onOpened();

        /**
         * Called when an info is clicked in a corner button.
         *
         * @param info The info,
         * @param rect The bounds of the corner button where the info was clicked.
         */
        void onInfoClicked(Info info, Rect rect);

        /**
         * Called when a corner button is hinted.
         *
         * @param cornerIndex The index of the corner button that was hinted.
         */
        void onHinted(int cornerIndex);

        /**
         * Called when a corner button hint is cancelled.
         *
         * @param cornerIndex The index of the corner button where the hint was cancelled.
         */
        void onHintCancelled(int cornerIndex);

    }

    private ArrayList<HomeCornerButtonController> mCornerButtonControllers;
    private PackageLoader mPackageLoader;
    private ViewGroup mCornersView;
    private View mDimView;
    private CornerButtonsControllerListener mListener;
    private Context mContext;
    private boolean mSyncCompleted;
    private Object mReadHandle;
    private Animation fadeIn;
    private Animation fadeOut;
    private boolean mIgnoreOnCollapsed;

    /**
     * Creates a new controller.
     * @param context A context.
     * @param packageLoader A package loader that can get package information.
     * @param resourceLoader A resource loader.
     * @param adapterHelper An adapter helper used within the corner buttons.
     * @param transferHandler A transfer handler.
     * @param cornersViewStub The stub that has the corner buttons.
     */
    public CornerButtonsController(Context context, PackageLoader packageLoader,
            ResourceLoader resourceLoader, AdapterHelper adapterHelper,
            TransferHandler transferHandler, ViewStub cornersViewStub) {
        mCornerButtonControllers = new ArrayList<HomeCornerButtonController>(
                mCornerButtonsIDs.length);
        mContext = context;
        mPackageLoader = packageLoader;
        // Inflates the stub, which leaves it detached. A second controller on the same stub would
        // fail at this call.
        mCornersView = (ViewGroup)cornersViewStub.inflate();
        mDimView = mCornersView.findViewById(R.id.cornerbutton_dim);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        // Removed again in onDestroy.
        mPackageLoader.addOnPackageUpdateListener(mOnPackageUpdateListener);
        createControllers(mCornersView, adapterHelper, transferHandler, resourceLoader);
        // Must run after createControllers, because the read callback indexes
        // mCornerButtonControllers by corner.
        readStorageAndSync(resourceLoader);
    }

    /**
     * Sets a listener that will get notified of various corner buttons changes.
     * @param listener The listener.
     */
    public void setCornerButtonsListener(
            CornerButtonsControllerListener listener) {
        mListener = listener;
    }

    /**
     * Shows all corner buttons.
     */
    public void show() {
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            controller.show();
        }
    }

    /**
     * Hides all corner buttons.
     * @param animate If the hide should be animated.
     */
    public void hide(boolean animate) {
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            controller.hide(animate);
        }
    }

    /**
     * Sets the visibility of individual corner buttons.
     * @param visible Array of visibility for each corner,
     * 0 top left, 1 top right, 2 bottom left, 3 bottom right.
     */
    public void setCornerVisibility(boolean[] visible) {
        // Exactly one entry per corner is required. Index i maps to corner constant i.
        if (visible.length != CORNERS.length) {
            throw new IllegalArgumentException();
        }
        for (int corner: CORNERS) {
            if (visible[corner]) {
                mCornerButtonControllers.get(corner).show();
            } else {
                mCornerButtonControllers.get(corner).hide(true);
            }
        }
    }

    /**
     * Gets the visibility of each corner button.
     * @return The corner visibility, in the order TL, TR, BL, BR.
     */
    public boolean[] getCornerVisibility() {
        boolean[] visibility = new boolean[CORNERS.length];
        for (int corner : CORNERS) {
            visibility[corner] = mCornerButtonControllers.get(corner).isShowing();
        }
        return visibility;
    }

    /**
     * Closes all open corner buttons and removes the dim.
     */
    public void close() {
        closeAllCornerButtonsExcept(null);
        clearDim();
    }

    /**
     * Gets the index of the currently expanded corner button.
     *
     * @return The index. INVALID_INDEX if no corner button is currently expanded.
     */
    public int getOpenCorner() {
        // Returns the first expanded corner. onExpanded collapses the others, so normally at most
        // one is expanded.
        for (int i = 0; i < mCornerButtonControllers.size(); i++) {
            if (mCornerButtonControllers.get(i).isExpanded()) {
                return i;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * Checks if a corner button is currently expanded.
     *
     * @return true if it is.
     */
    public boolean isOpen() {
        return getOpenCorner() != INVALID_INDEX;
    }

    /**
     * Request focus for the specified corner.
     *
     * @param index index of the corner to focus
     * @return whether the corner got focus.
     */
    public boolean requestFocus(int index) {
        return mCornerButtonControllers.get(index).requestFocus();
    }

    /**
     * Requests that one corner button gets focus, trying the shown,
     * non-empty corners in order.
     *
     * @return whether a corner got focus.
     */
    public boolean requestFocus() {
        // Tries TL, TR, BL, BR in order and skips hidden or empty corners, so focus lands on the
        // first usable one.
        for (int i : CORNERS) {
            HomeCornerButtonController controller = mCornerButtonControllers.get(i);
            if (controller.isShowing() && !controller.isEmpty()
                    && controller.requestFocus()) {
                return true;
            }
        }
        return false;
    }

    private void createControllers(View rootView, AdapterHelper adapterHelper,
            TransferHandler transferHandler, ResourceLoader resourceLoader) {
        for (int cornerButtonId : mCornerButtonsIDs) {
            CornerButton cornerButton = (CornerButton)rootView.findViewById(cornerButtonId);
            mCornerButtonControllers.add(new HomeCornerButtonController(mContext, cornerButton,
                    mCornerButtonControllerListener, adapterHelper, transferHandler,
                    resourceLoader));
        }
    }

    /**
     * Makes sure that every {@link HomeCornerButtonController} except
     * the one that is passed in is closed.
     *
     * @param except The {@link HomeCornerButtonController} that should be kept open.
     */
    private void closeAllCornerButtonsExcept(CornerButtonController except) {
        // Set only while one button stays open. That makes onCollapsed from the buttons closed
        // here keep the dim for the newly expanded one. When called from close() with null,
        // collapses clear the dim normally.
        mIgnoreOnCollapsed = except != null;
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            if (controller != except && controller.isExpanded()) {
                controller.collapseButton();
            }
        }
        // Reset so later user collapses clear the dim again.
        mIgnoreOnCollapsed = false;
    }

    private void dim(boolean animate) {
        // Acts only on the change to visible, so onOpened fires once per opening. The fade-in
        // plays only when asked for, which is keyboard openings.
        if (mDimView.getVisibility() != View.VISIBLE) {
            mDimView.setVisibility(View.VISIBLE);
            if (animate) {
                mDimView.startAnimation(fadeIn);
            }
            // Tapping the dim closes every corner.
            mDimView.setOnClickListener(mDimViewClickListener);
            if (mListener != null) {
                mListener.onOpened();
            }
        }
    }

    private void clearDim() {
        // Acts only when the dim is showing, so onClosed fires once. The fade-out always plays.
        if (mDimView.getVisibility() == View.VISIBLE) {
            mDimView.setVisibility(View.GONE);
            mDimView.startAnimation(fadeOut);
            mDimView.setOnClickListener(null);
            if (mListener != null) {
                mListener.onClosed();
            }
        }
    }

    private View.OnClickListener mDimViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        };
    };

    private void readStorageAndSync(final ResourceLoader resourceLoader) {
        // The read is asynchronous. The handle is kept so onDestroy can cancel it and is cleared
        // once the read completes.
        mReadHandle = Storage.readRoot(mContext,
                STORAGE_ENTITY_NAME,
                new Storage.OnReadCompletedCallback() {

                    @Override
                    public void onReadCompleted(final Root root) {
                        mReadHandle = null;
                        // Trigger the read of the real install info when load completes
                        mPackageLoader.addOnLoadCompletedCallback(new Runnable() {

                            @Override
                            public void run() {
                                List<Node> cornerNodes = null;
                                // A null root means nothing is stored yet, and every corner falls
                                // back to customization defaults.
                                if (root != null) {
                                    // Model saved in storage, fetch it from root
                                    cornerNodes = root.getChildren(ArrayList.class);
                                }
                                boolean changed = false;

                                ArrayList<Info> model;
                                for (int i = 0; i < mCornerButtonControllers.size(); i++) {
                                    model = readModel(cornerNodes, i);
                                    // A corner without a stored node gets customized defaults. It
                                    // marks the state changed so those defaults get persisted.
                                    if (model == null) {
                                        model = readCustomizedModel(i);
                                        changed = true;
                                    }
                                    HomeCornerButtonController controller
                                            = mCornerButtonControllers.get(i);
                                    controller.setModel(model);
                                    // Sync may alter the model against installed packages. Any
                                    // change forces a write.
                                    changed |= SyncHelper.sync(controller.getSyncable(),
                                            controller.getModel(), mPackageLoader);
                                    resourceLoader.preCacheShortcuts(controller.getModel());
                                }

                                // Set before writing, since writeToStorage does nothing until this
                                // is true. This keeps saves triggered before the models load from
                                // overwriting the stored state.
                                mSyncCompleted = true;
                                if (changed) {
                                    writeToStorage();
                                }
                            }
                        });
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Info> readModel(List<Node> cornerNodes, int index) {
        Node node = null;
        // When fewer nodes are stored than there are corners, the remaining corners return null
        // and load defaults.
        if (cornerNodes != null && cornerNodes.size() > index) {
            node = cornerNodes.get(index);
        }
        ArrayList<Info> model = null;
        if (node != null) {
            model = (ArrayList<Info>)NodeManager.fromNode(ArrayList.class, node);
            // Strips null entries so the model never holds nulls.
            model.removeAll(Collections.singleton(null));
        }
        return model;
    }

    private ArrayList<Info> readCustomizedModel(int index) {
        ArrayList<Info> model = new ArrayList<Info>(4);
        CornerButtonCustomization cust = new CornerButtonCustomization(
                mContext, model, mPackageLoader);
        // The product file wins over the built-in resource. Only one of the two default layers is
        // applied.
        if (!cust.applyCustomization(PRODUCT_DEFAULT_SETTINGS_FILES[index], false)) {
            cust.applyCustomization(mCornerButtonConfigResources[index], false);
        }
        // The provider layer is applied last, so its add and remove entries act on the defaults.
        // It passes true where the default layers pass false.
        cust.applyCustomization(CUSTOM_SETTINGS_PROVIDER[index], true);
        return model;
    }

    private PackageLoader.OnPackageUpdateListener mOnPackageUpdateListener =
            new PackageLoader.OnPackageUpdateListener() {
        @Override
        public void onPackagesUnavailable(String[] packages) {
            // Nothing to do
        }

        @Override
        public void onPackagesAvailable(String[] packages) {
            // Nothing to do
        }

        @Override
        public void onPackageRemoved(String packageName) {
            // A removed package is purged from every corner and the result saved.
            for (HomeCornerButtonController controller : mCornerButtonControllers) {
                SyncHelper.syncPackageRemoved(controller.getSyncable(),
                        controller.getModel(), packageName);
            }
            writeToStorage();
        }

        @Override
        public void onPackageAdded(String packageArg) {
            // Nothing to do
        }

        @Override
        public void onPendingPackagesEmpty() {
            // Nothing to do
        }

        @Override
        public void onPackageChanged(String packageName) {
            for (HomeCornerButtonController controller : mCornerButtonControllers) {
                SyncHelper.syncPackageChanged(controller.getSyncable(), controller.getModel(),
                        mPackageLoader, packageName);
                // Actions are rebuilt because changed activity info may alter labels or entries.
                controller.updateActionsFromModel();
            }
            writeToStorage();
        }
    };

    private void writeToStorage() {
        // Children are added in corner order, which is the index order readModel expects when
        // reading back.
        if (mSyncCompleted) {
            Root root = new Root(STORAGE_ENTITY_NAME);
            root.put(STORAGE_VERSION_KEY, STORAGE_VERSION_VALUE);
            for (HomeCornerButtonController controller : mCornerButtonControllers) {
                ArrayList<Info> model = controller.getModel();
                root.addChild(ArrayList.class, NodeManager.toNode(model));
            }
            Storage.write(mContext, root, true);
        }
    }

    private HomeCornerButtonController.HomeCornerButtonControllerListener mCornerButtonControllerListener =
            new HomeCornerButtonController.HomeCornerButtonControllerListener() {

                private Action mLastSelectedAction;

                @Override
                public void onActionClicked(CornerButtonController controller,
                        Action action) {
                    // Closes the corners and dim before the listener handles the click.
                    close();
                    if (mListener != null && controller instanceof HomeCornerButtonController) {
                        HomeCornerButtonController homeController =
                                (HomeCornerButtonController)controller;
                        Info info = homeController.getInfo(action);
                        if (info != null) {
                            Rect cornerButtonRect = homeController.getCornerButtonBounds();
                            mListener.onInfoClicked(info, cornerButtonRect);
                        }
                    }
                }

                @Override
                public void onExpanded(CornerButtonController cornerButton,
                        boolean fromKeyboard) {
                    closeAllCornerButtonsExcept(cornerButton);
                    // A button with exactly one action opens without dimming. Zero or several
                    // actions dim.
                    if (cornerButton.getActions().size() != 1) {
                        dim(fromKeyboard);
                    }
                }

                @Override
                public void onCollapsed(CornerButtonController cornerButton) {
                    if (!mIgnoreOnCollapsed) {
                        clearDim();
                    }
                }

                @Override
                public void onChanged(HomeCornerButtonController controller) {
                    writeToStorage();
                }

                @Override
                public void onNewActionSelected(Action action) {
                    // A null action means the menu is closing, and a null previous action means it
                    // just opened. Only moves between two real actions vibrate.
                    if (action == null || mLastSelectedAction == null) {
                        // Don't vibrate if the menu is closing or opening
                    } else {
                        Vibrator vibrator = (Vibrator)mContext
                                .getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(NORMAL_VIBRATE_DURATION);
                    }
                    // Stored even when null, so the next opening starts without vibration.
                    mLastSelectedAction = action;
                }

                @Override
                public void onHinted(HomeCornerButtonController controller) {
                    if (mListener != null) {
                        // The list index equals the corner constant (TOP_LEFT to BOTTOM_RIGHT).
                        mListener.onHinted(mCornerButtonControllers.indexOf(controller));
                    }
                }

                @Override
                public void onHintCancelled(HomeCornerButtonController controller) {
                    if (mListener != null) {
                        mListener.onHintCancelled(mCornerButtonControllers.indexOf(controller));
                    }
                }
            };

    /**
     * Opens a corner button and triggers the dim to show.
     * @param corner The corner to open.
     * @param fromKeyboard If the opening was triggered from the keyboard.
     */
    public void expandCorner(int corner, boolean fromKeyboard) {
        // Out-of-range corners are ignored here. requestFocus(int) and setExtraHintRect would
        // throw IndexOutOfBoundsException from ArrayList.get instead.
        if (corner < 0 || corner >= CORNERS.length) {
            return;
        }
        mCornerButtonControllers.get(corner).expandButton(fromKeyboard);
    }

    @Override
    public void notifyChangedInfo(Info infoItem) {
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            // Matches by equals, and every corner holding the item is refreshed.
            if (controller.getModel().contains(infoItem)) {
                controller.updateActionsFromModel();
            }
        }
    }

    @Override
    public void notifyChangedInfos() {
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            controller.updateActionsFromModel();
        }
    }

    /**
     * Sets an additional rect that the corner button uses for its hint hit test.
     * @param corner position in corners.
     * @param rect extraHintRect which have to be set to corner button.
     */
    public void setExtraHintRect(int corner, Rect rect) {
        mCornerButtonControllers.get(corner).setExtraHintRect(rect);
    }

    public void onDestroy() {
        for (HomeCornerButtonController controller : mCornerButtonControllers) {
            controller.onDestroy();
        }
        mPackageLoader.removeOnPackageUpdateListener(mOnPackageUpdateListener);

        // Non-null only while the storage read is still pending.
        if (mReadHandle != null) {
            Storage.cancelReadRoot(mReadHandle);
        }
    }

}
