package com.sonyericsson.home.layer.cui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.sonyericsson.home.R;
import com.sonyericsson.home.data.Info;
import com.sonyericsson.home.data.ThemeInfo;
import com.sonyericsson.home.layer.AdapterHelper;
import com.sonyericsson.home.layer.cui.theme.ThemePickerController;
import com.sonyericsson.home.layer.cui.wallpaper.WallpaperPickerController;
import com.sonyericsson.home.transfer.TransferHandler;
import com.sonyericsson.home.widget.WidgetManager;
import com.sonyericsson.util.LogUtil;

import java.util.Stack;

/**
 * This class holds all logic for the CUI layer. All menus in CUI are controlled by this class.
 */
public class CuiController {

    private static final String LOG_TAG = "CuiController";

    /**
     * Duration of the pane translation in adaptPaneHeight, in milliseconds.
     */
    private static final long PANE_HEIGHT_ADAPT_DURATION = 100;

    /**
     * Custom listener for drop events on UI elements.
     */
    public interface OnDropInfoListener {
        /**
         * Triggered after the info has been dropped on a drop zone.
         *
         * @param info The info to drop.
         */
        void onInfoDropped(Info info);
    }

    /**
     * Milliseconds the background task sleeps before it applies a theme.
     */
    private static final int APPLY_THEME_DELAY = 500;

    /**
     * View for the root view of full CUI layer including menus and pane.
     */
    View mCuiLayer;

    AdapterHelper mAdapterHelper;

    private Context mContext;

    private TransferHandler mTransferHandler;

    private WidgetManager mWidgetManager;

    private boolean mIsOpen;

    private boolean mIsVisible;

    private MainMenu mMainMenu;

    private ThemeInfo mCurrentThemeInfo;

    private ThemeInfo mDefaultThemeInfo;

    private Stack<CuiMenu> mMenuStack;

    private CuiMenuFactory mMenuFactory;

    private boolean mOrientationLandscape;

    private Animation mFadeIn;

    private Animation mFadeOut;

    private CuiMenu.Callback mCallback;

    /**
     * Constructor, creates a new CuiController
     *
     * @param context the context to create the CuiController from
     * @param cuiLayer the main layout of the Cui
     * @param adapterHelper a helper to load adapters
     * @param transferHandler the handler that does the transfer
     * @param widgetManager a widget manager to retrieve all widgets available
     */
    public CuiController(final Context context, final View cuiLayer,
            final AdapterHelper adapterHelper, final TransferHandler transferHandler,
            final WidgetManager widgetManager) {
        mContext = context;
        mAdapterHelper = adapterHelper;
        mTransferHandler = transferHandler;
        mWidgetManager = widgetManager;
        mCuiLayer = cuiLayer;

        mFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.cui_menu_fadein);
        mFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.cui_menu_fadeout);
        // Both hide and close start this fade-out, so the end handler reads the flags when the
        // fade ends. If show or open ran during the fade, the layer stays visible and the menus
        // are kept.
        mFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                if (!mIsVisible) {
                    mCuiLayer.setVisibility(View.GONE);
                }
                if (!mIsOpen) {
                    releaseAllMenus();
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
                // Do nothing
            }
        });
        int orientation = mContext.getResources().getConfiguration().orientation;
        // The orientation is read here first. createMenuFactory refreshes it on each open.
        mOrientationLandscape = Configuration.ORIENTATION_LANDSCAPE == orientation;
    }

    private MainMenu setupMainMenu() {
        View mainMenu = mCuiLayer.findViewById(R.id.main_menu);
        // On first use the stub is inflated. If the lookup already returns the inflated view, that
        // view is used as is.
        if (mainMenu instanceof ViewStub) {
            mainMenu = ((ViewStub)mainMenu).inflate();
        }
        return new MainMenu(mainMenu);
    }

    /**
     * Apply/stage new theme to the lower level menu.
     *
     * @param themeInfo the theme to apply to the lower level menu
     */
    public void stageThemeChange(final ThemeInfo themeInfo) {
        // This needs an open controller, because the stack is null after close. It acts only when
        // the theme picker is on top and the theme is non-null and new; otherwise it logs an
        // error.
        CuiMenu lowerMenu = mMenuStack.peek();
        if (lowerMenu instanceof ThemePickerController && themeInfo != null
                && !themeInfo.equals(mCurrentThemeInfo)) {
            ((ThemePickerController)lowerMenu).setTheme(themeInfo);
            mCurrentThemeInfo = themeInfo;
        } else {
            LogUtil.reportError(LOG_TAG, "Can't find theme picker to perform operation.");
        }
    }

    /**
     * Keep track of the originally selected theme. Used when exiting menu to restore theme if it
     * hasn't been changed.
     *
     * @param themeInfo the default theme info, ie the theme applied before CUI was opened
     */
    public void saveDefaultTheme(final ThemeInfo themeInfo) {
        mDefaultThemeInfo = themeInfo;
    }

    /**
     * Set the currently selected wallpaper.
     *
     * @param wallpaperInfo the information about the new wallpaper
     */
    public void setWallpaper(final StaticWallpaperInfo wallpaperInfo) {
        ((WallpaperPickerController)mMenuStack.peek()).setWallpaper(wallpaperInfo);
    }

    /**
     * Shows the CUI layer. This includes menus and panes, not the background.
     *
     * @param animated set to true if this should be animated
     */
    public void show(final boolean animated) {
        // This only makes an open layer visible again. It does not create menus.
        if (!mIsVisible) {
            mIsVisible = true;
            mCuiLayer.setVisibility(View.VISIBLE);
            mCuiLayer.startAnimation(mFadeIn);
        }
    }

    /**
     * Opens the controller, which will do some setups.
     *
     * @param fromBottom if true will be animated from bottom
     */
    public void open(final boolean fromBottom) {
        // Every open builds a new factory, main menu and stack, which releaseAllMenus later
        // discards. Repeated calls while already open do nothing.
        if (!mIsOpen) {
            mIsOpen = true;
            releaseAllMenus();
            mMenuFactory = createMenuFactory();
            mMainMenu = setupMainMenu();
            mMainMenu.open();
            mMenuStack = new Stack<CuiMenu>();
            mMenuStack.push(mMainMenu);
            mIsVisible = true;
            mMainMenu.show(false);
            // Clears any offset left by adaptPaneHeight, so the layer starts at its rest position.
            mCuiLayer.setTranslationY(0);
            mCuiLayer.setVisibility(View.VISIBLE);
            mCuiLayer.startAnimation(mFadeIn);
        }
    }

    /**
     * Hides the CUI layer. This includes menus and panes, not the background.
     *
     * @param animated set to true if this should be animated
     */
    public void hide(final boolean animated) {
        if (mIsVisible) {
            mIsVisible = false;
            mCuiLayer.startAnimation(mFadeOut);
        }
    }

    /**
     * Closes the controller, which will do some teardown.
     * The actual closing of layouts for this controller is done in the AnimationListener of @{#mFadeOut}.
     *
     * @param toBottom if true will be animated to bottom
     */
    public void close(final boolean toBottom) {
        if (mIsOpen) {
            mIsOpen = false;
            // If the layer is visible, the top menu and layer fade out, and the menus are released
            // when the fade ends. Otherwise they are released right away.
            if (mIsVisible) {
                mIsVisible = false;
                CuiMenu currentMenu = mMenuStack.peek();
                currentMenu.hide(true);
                mCuiLayer.startAnimation(mFadeOut);
            } else {
                // Release menus if the whole CUI is hidden.
                // If there is visible CUI at this point,
                // the menu releasing will happen once the hide animation ends.
                releaseAllMenus();
            }
            if (mCallback != null) {
                // A null type tells the callback that no menu is active any more.
                mCallback.onMenuChanged(null);
            }
            // The last staged theme is applied only if it differs from the one saved by
            // saveDefaultTheme.
            applyTheme(mCurrentThemeInfo);
            mMainMenu = null;
        }
    }

    /**
     * Close all active menus and clean up references.
     */
    void releaseAllMenus() {
        // Menus are closed top first. The null checks let this run again after an earlier release
        // without error.
        if (mMenuStack != null) {
            while (!mMenuStack.isEmpty()) {
                CuiMenu menu = mMenuStack.pop();
                menu.close();
            }
            mMenuStack = null;
        }
        if (mMenuFactory != null) {
            mMenuFactory.recycleAll();
            mMenuFactory = null;
        }
    }

    /**
     * Retrieves current status of the controller, if it already has started up or closed.
     *
     * @return true if the controller has been opened, and not yet closed
     */
    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Checks if the CUI layer is visible. This includes menus and panes, but not the background.
     *
     * @return true if the layer is visible
     */
    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Set callbacks for changes in the controller.
     *
     * @param callback the callback to trigger.
     */
    public void setCallback(final CuiMenu.Callback callback) {
        mCallback = callback;
    }

    /**
     * Intercept back button.
     *
     * @return False if back was not intercepted or a lower menu was removed.
     *         <b>True</b> if it was intercepted and the caller shouldn't do anything.
     */
    public boolean onBackPressed() {
        // Returns true only when the layer is visible, no transfer is in progress and the main
        // menu is the only one left. Returns false when a lower menu was removed, or when the
        // layer is hidden or a transfer is running.
        boolean retValue = true;
        if (isVisible() && !mTransferHandler.isInTransferMode()) {
            if (mMenuStack.size() > 1) {
                // Back pressed in a lower menu.
                removeMenuAtTop();
                retValue = false;
            }
        } else {
            retValue = false;
        }
        return retValue;
    }

    /**
     * Apply a theme to the runtime.
     *
     * @param themeInfo the theme to apply.
     */
    private void applyTheme(final ThemeInfo themeInfo) {
        // Not valid theme -> do nothing
        // Theme identical to default -> do nothing
        if (themeInfo != null && !themeInfo.equals(mDefaultThemeInfo)) {
            new ApplyThemeTask(mContext).execute(themeInfo);
        }
    }

    /**
     * Adds a new menu on top.
     *
     * @see CuiMenuFactory#createMenu(com.sonyericsson.home.layer.cui.CuiMenu.Type, Object...)
     *
     * @param type the type of the menu
     * @param initArgs the init arguments for the Menu
     */
    public void addMenuAtTop(final CuiMenu.Type type, final Object... initArgs) {
        // The controller must be open here, because the factory is null after release.
        CuiMenu menu = mMenuFactory.createMenu(type, initArgs);
        // add menu on top and hide the CUI pane below
        menu.setCallback(mCallback);
        boolean isAnimated = true;
        if (!mMenuStack.isEmpty()) {
            CuiMenu currentMenu = mMenuStack.peek();
            if (!mOrientationLandscape) {
                // In portrait, a height change is handled by sliding the layer instead of fading.
                // For example, a 200 px menu replaced by a 300 px one gives -100.
                float heightDiff = currentMenu.getHeight() - menu.getHeight();
                if (heightDiff != 0) {
                    adaptPaneHeight(heightDiff);
                    isAnimated = false;
                }
            }
            // The lower menu stays on the stack while hidden, so removeMenuAtTop can show it
            // again.
            currentMenu.hide(isAnimated);
        }
        menu.open();
        mMenuStack.push(menu);
        menu.show(true);
        mIsVisible = true;
        if (mCallback != null) {
            mCallback.onMenuChanged(type);
        }
    }

    /**
     * Removes the menu on top, the lower menu will be shown.
     */
    public void removeMenuAtTop() {
        boolean isAnimated = true;
        // At least two menus must be on the stack. With only the main menu, peek on the empty
        // stack throws EmptyStackException.
        CuiMenu currentMenu = mMenuStack.pop();
        CuiMenu lowerMenu = mMenuStack.peek();
        CuiMenu.Type type = lowerMenu.getType();
        if (!mOrientationLandscape) {
            float heightDiff = currentMenu.getHeight() - lowerMenu.getHeight();
            if (heightDiff != 0) {
                adaptPaneHeight(heightDiff);
                isAnimated = false;
            }
        }
        // A menu that is already hidden is not hidden a second time.
        if (currentMenu.isVisible()) {
            currentMenu.hide(isAnimated);
        }
        // The callback is detached before close, so the closing menu cannot report to the
        // controller.
        currentMenu.setCallback(null);
        currentMenu.close();
        lowerMenu.show(true);
        if (mCallback != null) {
            mCallback.onMenuChanged(type);
        }
    }

    /**
     * Adapt the main pane to the height of the CUI menu to have all menu items visible.
     *
     * @param heightDifference The height difference to apply
     */
    private void adaptPaneHeight(final float heightDifference) {
        // The layer starts offset and then moves by the difference. At -100 it starts at 100 and
        // slides up to 0; at +100 it starts at 0 and slides down to 100.
        if (heightDifference < 0) {
            mCuiLayer.setTranslationY(-heightDifference);
        } else {
            mCuiLayer.setTranslationY(0);
        }
        mCuiLayer.animate()
                .translationYBy(heightDifference)
                .setDuration(PANE_HEIGHT_ADAPT_DURATION)
                .start();
    }

    /**
     * Reads the orientation and then creates a functional instance of the CuiMenuFactory
     *
     * @return the menu factory matching the current orientation
     */
    private CuiMenuFactory createMenuFactory() {
        // The orientation is read again here, so a reopen after rotation builds the matching
        // factory.
        int orientation = mContext.getResources().getConfiguration().orientation;
        boolean orientationLandscape = Configuration.ORIENTATION_LANDSCAPE == orientation;
        mOrientationLandscape = orientationLandscape;
        return new CuiMenuFactory(mContext, this, orientationLandscape,
                mTransferHandler, mWidgetManager, mAdapterHelper, mCuiLayer);
    }

    /**
     * Creates a menu through CuiMenuFactory
     * @see CuiMenuFactory#createMenu(com.sonyericsson.home.layer.cui.CuiMenu.Type, Object...)
     */
    public CuiMenu createMenu(final CuiMenu.Type type, final Object... initArgs) {
        return mMenuFactory.createMenu(type, initArgs);
    }

    /**
     * Retrieves a menu view from the menu factory
     *
     * @param type the type of the menu to get, the type decides what view to retrieve
     * @return the view of that type
     */
    public View obtainMenuView(final CuiMenu.Type type) {
        return mMenuFactory.obtainMenuView(type);
    }

    /**
     * Recycle menu view used for pane items.
     *
     * @param view The view to recycle
     * @see CuiMenuFactory#recycleMenuView(View)
     */
    public void recycleMenuView(final View view) {
        // After release the factory is null, and views handed back are ignored.
        if (mMenuFactory != null) {
            mMenuFactory.recycleMenuView(view);
        }
    }

    /**
     * The menu listing all different menus, also handles clicks and flows for these menus
     */
    private final class MainMenu implements CuiMenu {
        final View mMenuView;

        private boolean mIsOpen;

        private boolean mIsVisible;

        /**
         * All four entries share one click listener, which picks the menu by view id.
         */
        MainMenu(final View menuView) {
            mMenuView = menuView;
            mMenuView.animate().setInterpolator(new DecelerateInterpolator());
            View view = menuView.findViewById(R.id.menu_widgets);
            view.setOnClickListener(mMenuClickListener);
            view = menuView.findViewById(R.id.menu_apps);
            view.setOnClickListener(mMenuClickListener);
            view = menuView.findViewById(R.id.menu_wallpapers);
            view.setOnClickListener(mMenuClickListener);
            view = menuView.findViewById(R.id.menu_theme);
            view.setOnClickListener(mMenuClickListener);
        }

        @Override
        public void open() {
            if (!mIsOpen) {
                mIsOpen = true;
            }
        }

        @Override
        public void close() {
            if (mIsOpen) {
                mIsOpen = false;
            }
        }

        @Override
        public boolean isOpen() {
            return mIsOpen;
        }

        @Override
        public boolean isVisible() {
            return mIsVisible;
        }

        @Override
        public void setCallback(final Callback callback) {
            // Nothing should be done since main menu doesn't handle any items itself.
        }

        @Override
        public void show(final boolean animated) {
            // The menu is shown only while open and hidden. Repeated calls do nothing.
            if (!mIsVisible && mIsOpen) {
                mIsVisible = true;
                mMenuView.setVisibility(View.VISIBLE);
                if (animated) {
                    mMenuView.setAlpha(0.2f);
                    // Clearing the listener stops a fade-out listener set earlier from hiding the
                    // view when this fade-in ends.
                    mMenuView.animate().setDuration(FADE_ANIMATION_DURATION).setListener(null)
                            .alpha(1f).start();
                } else {
                    mMenuView.setAlpha(1.0f);
                }
            }

        }

        @Override
        public void hide(final boolean animated) {
            if (mIsVisible && mIsOpen) {
                mIsVisible = false;
                if (animated) {
                    // start the animation
                    mMenuView.setAlpha(1.0f);
                    // The view is set to GONE by mAnimatorLitener when the fade ends, and only if
                    // the menu is still hidden then.
                    mMenuView.animate().setDuration(FADE_ANIMATION_DURATION)
                            .setListener(mAnimatorLitener).alpha(0.0f)
                            .start();
                } else {
                    mMenuView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public Type getType() {
            // The main menu has no Type. Returning to it therefore reports a null type to
            // onMenuChanged.
            return null;
        }

        @Override
        public float getHeight() {
            // The main menu always uses the small pane height, which feeds the height difference
            // in add and remove.
            return mContext.getResources().getDimension(R.dimen.cui_pane_height_small);
        }


        /**
         * The standard button listener for the main menu.
         */
        private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks are ignored while the main menu is hidden, for example during its
                // fade-out.
                if (mIsVisible) {
                    switch (v.getId()) {
                        case R.id.menu_widgets:
                            addMenuAtTop(Type.WIDGETS);
                            break;
                        case R.id.menu_apps:
                            addMenuAtTop(Type.APPS);
                            break;
                        case R.id.menu_wallpapers:
                            addMenuAtTop(Type.WALLPAPERS);
                            break;
                        case R.id.menu_theme:
                            // The themes menu gets the current staged theme as its init argument.
                            addMenuAtTop(Type.THEMES, mCurrentThemeInfo);
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        };

        /**
         * Animation listener for the main menu.
         */
        private Animator.AnimatorListener mAnimatorLitener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                if (!MainMenu.this.mIsVisible) {
                    mMenuView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animator) {

            }

            @Override
            public void onAnimationRepeat(final Animator animator) {

            }
        };
    }

    /**
     * A static class, so a running task keeps no reference to the controller.
     */
    private static class ApplyThemeTask extends AsyncTask<ThemeInfo, Void, Void> {

        private final Context context;

        ApplyThemeTask(final Context context) {
            // The application context is kept so the task, which can outlive its caller, holds no
            // reference to the context passed in.
            this.context = context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the delay, so the toast appears at once.
            Toast toast = Toast.makeText(context,
                    context.getResources().getString(R.string.home_cui_apply_theme_txt),
                    Toast.LENGTH_SHORT);
            toast.show();
        }

        @Override
        protected Void doInBackground(final ThemeInfo... params) {
            // Short delay before the theme change is performed.
            SystemClock.sleep(APPLY_THEME_DELAY);
            // Only the first theme passed to execute is applied.
            ThemeInfo themeInfo = params[0];
            ThemeAndWallpaperManager wallpaperManager = new ThemeAndWallpaperManager(context);
            wallpaperManager.setSkinPackagePart(themeInfo.getRuntimeThemeInfo());
            return null;
        }
    }
}
