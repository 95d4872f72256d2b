/*
 * Builds the lock-screen variant of the wallpaper preview and hosts a clock widget on top of it.
 * The constructor starts RegisterClockWidgetTask on the application's single-thread executor. In
 * the background the task tries a fixed list of clock components for the main user and registers
 * the first installed one that yields a valid id. Then onPostExecute, on the main thread, stores
 * that id in mClockWidgetId and adds a scaled host view for it as a child. removeClockWidget
 * undoes both parts, and onCancelled calls it when a cancelled task had already obtained an id.
 */
package com.velnenor.home.desktop.preview;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.UserHandle;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * The wallpaper preview view shown in the wallpaper preview mode.
 */
public final class LockScreenWallpaperPreviewView extends WallpaperPreviewView {
    /**
     * The clock widget id.
     */
    public int mClockWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Async task which sets up and registers the clock widget.
     */
    public final RegisterClockWidgetTask mRegisterClockWidgetTask;

    /**
     * The package handler.
     */
    final PackageHandler mPackageHandler;

    /**
     * The clock widget view.
     */
    private ViewWrapper mClockWidgetView;

    /**
     * Creates a new wallpaper preview view.
     *
     * @param scene The scene.
     * @param packageHandler The package handler.
     */
    public LockScreenWallpaperPreviewView(Scene scene, PackageHandler packageHandler) {
        super(scene);
        setButtonId(R.id.lockscreen_wallpaper_preview_button_view);
        mPackageHandler = packageHandler;
        mButton.setDescription(R.string.home_wallpaper_preview_lock_screen);
        setLabel(R.string.home_wallpaper_preview_lock_screen);
        setOverlayBottom(R.drawable.lockscreen_wallpaper_preview_overlay_bottom);
        updateLayout();

        // The task's field initializers read this view's width and height now, so the widget size
        // is fixed at construction. A later resize does not change it.
        mRegisterClockWidgetTask = new RegisterClockWidgetTask();
        // The task runs on the shared single-thread executor, so it waits behind any other work
        // queued there.
        mRegisterClockWidgetTask.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    /**
     * Removes the clock widget view.
     *
     * @param clockWidgetId the clock widget id.
     */
    public void removeClockWidget(int clockWidgetId) {
        // An invalid id means nothing was registered, so neither the widget manager nor the child
        // list is touched.
        if (clockWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (appWidgetManager != null) {
                // If the static manager is not available, the id is not released here, but the
                // view is still removed.
                appWidgetManager.removeAppWidget(clockWidgetId);
            }
            if (mClockWidgetView != null) {
                removeChild(mClockWidgetView);
                mClockWidgetView = null;
            }
        }
    }

    /**
     * Task which registers the clock widget component. This involves binding
     * to the app widget id.
     */
    @SuppressLint("StaticFieldLeak")
    public final class RegisterClockWidgetTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Candidates are tried in this order and the first one that is installed and registers
         * wins, so the order sets the preference.
         */
        private final ComponentName[] CLOCK_WIDGET_COMPONENT_NAME_ARRAY = {
                new ComponentName(
                        "com.velnenor.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockThin"),
                new ComponentName(
                        "com.velnenor.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockPlain"),
                new ComponentName(
                        "com.sonyericsson.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteVerticalDigitalClock"),
                new ComponentName(
                        "com.sonyericsson.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockPlain")
        };

        /**
         * The widget is laid out at two-thirds of the preview size and drawn with a scaling of 1.5
         * in onPostExecute. For example, a 720x1280 preview gives a 480x853 widget that scales
         * back to about 720x1280.
         */
        private final int mWidgetWidth =
                Math.round(LockScreenWallpaperPreviewView.this.getWidth() / 1.5f);
        private final int mWidgetHeight =
                Math.round(LockScreenWallpaperPreviewView.this.getHeight() / 1.5f);

        RegisterClockWidgetTask() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (widgetManager != null) {
                UserHandle mainUser = mPackageHandler.mMainUser;
                for (ComponentName componentName : CLOCK_WIDGET_COMPONENT_NAME_ARRAY) {
                    // Checked before each candidate so that a cancel stops the search. Returning
                    // null here leaves onCancelled with nothing to remove.
                    if (isCancelled()) {
                        return null;
                    }
                    UserComponentName userComponentName =
                            new UserComponentName(componentName, mainUser);
                    // Only components installed for the main user are considered.
                    if (mPackageHandler.isWidgetInstalled(userComponentName)) {
                        int width = mWidgetWidth;
                        int height = mWidgetHeight;
                        // Converts the pixel size into the column and row span that registration
                        // needs.
                        GridSpan gridSpan =
                                widgetManager.mWidgetSizeCalculator.getCellSpan(width, height);
                        int id = widgetManager.registerAppWidgetIdSync(
                                componentName.getPackageName(), componentName.getClassName(),
                                mainUser, gridSpan.columns, gridSpan.rows);
                        // A failed registration falls through to the next candidate instead of
                        // ending the search.
                        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            return id;
                        }
                    }
                }
            }
            // Reached when there is no widget manager, or when no candidate is installed and
            // registers successfully.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A null result shows no widget and leaves mClockWidgetId at its invalid value.
            if (result != null) {
                mClockWidgetId = result;
                // The manager is read again here. If it is absent, the id is still recorded but no
                // view is created.
                HomeAppWidgetManager widgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (widgetManager != null) {
                    AppWidgetHostView widgetView = widgetManager.createAppWidgetHostView(mClockWidgetId);
                    mClockWidgetView =
                            new ViewWrapper(
                                    mScene,
                                    widgetView, mWidgetWidth, mWidgetHeight);
                    // The widget is only a picture in the preview, so touches must not reach it.
                    mClockWidgetView.setTouchEnabled(false);
                    float scale = 1.5f;
                    mClockWidgetView.setScaling(scale);
                    LockScreenWallpaperPreviewView.this.addChild(mClockWidgetView);
                    // The view is shifted on y by minus one sixth of the preview height, which is
                    // about 213 px for a 1280 px preview.
                    mClockWidgetView
                            .move(0, -LockScreenWallpaperPreviewView.this.getHeight() / 6.0f);
                    mClockWidgetView.setName("Wallpaper preview clock widget");
                }
            }
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled. An id registered in
         * doInBackground is released here, because otherwise nothing would remove it; no view
         * exists yet at that point.
         */
        @Override
        protected void onCancelled(Integer result) {
            if (result != null) {
                removeClockWidget(result);
            }
        }
    }
}
