package com.velnenor.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.apptray.AppTrayPresenter;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.storage.StorageManager;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the launcher's application for a test as a device does: the user is unlocked, the first
 * customization runs and the desktop model loads.
 */
public final class HomeTestSupport {

    private HomeTestSupport() {
    }

    public static HomeApplication startHome() {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        // Package loading waits for the unlock, as after a boot.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        runFirstCustomization(app);
        waitFor(app.getDesktopModel()::isLoaded);
        return app;
    }

    /** Runs the launcher's first customization, as a device's first start does, to its end. */
    public static void runFirstCustomization(HomeApplication app) {
        boolean[] customized = {false};
        app.customize(() -> customized[0] = true);
        waitFor(() -> customized[0]);
    }

    /**
     * Starts the home screen on a phone with HomeStartTest's apps, as HomeStartTest does.
     *
     * @return the view that shows the launcher's scene
     */
    public static SceneView startHomeScreen() throws InterruptedException {
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        for (String[] phoneApp : HomeStartTest.APPS) {
            HomeStartTest.install(app, phoneApp[0], phoneApp[1], phoneApp[2]);
        }
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        return HomeStartTest.findSceneView(home.getWindow().getDecorView());
    }

    /**
     * Draws the screen once, as a frame does: the scene places its components only when drawn.
     */
    public static void draw(View view) {
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    /** Taps the middle of the component where it shows on the screen. */
    public static void tap(SceneView sceneView, Component component) throws InterruptedException {
        draw(sceneView);
        RectF bounds = ComponentTransform.calculateComponentBoundingRectOnScreen(component);
        HomeStartTest.tap(sceneView, bounds.centerX(), bounds.centerY());
        HomeStartTest.settle();
    }

    /**
     * Holds a finger on the component until it is picked up, moves it to the point in steps and
     * lets go, as a user drags an item.
     */
    public static void drag(SceneView sceneView, Component component, float toX, float toY)
            throws InterruptedException {
        drag(sceneView, component, null, toX, toY);
    }

    /**
     * Drags the component onto another, found where it shows once the drag has begun (the
     * desktop zooms out for it).
     */
    public static void drag(SceneView sceneView, Component component, Component onto)
            throws InterruptedException {
        drag(sceneView, component, onto, 0, 0);
    }

    private static void drag(SceneView sceneView, Component component, Component onto, float toX,
            float toY) throws InterruptedException {
        draw(sceneView);
        RectF bounds = ComponentTransform.calculateComponentBoundingRectOnScreen(component);
        float x = bounds.centerX();
        float y = bounds.centerY();
        long time = SystemClock.uptimeMillis();
        sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        draw(sceneView);
        if (onto != null) {
            RectF target = ComponentTransform.calculateComponentBoundingRectOnScreen(onto);
            toX = target.centerX();
            toY = target.centerY();
        }
        for (int step = 1; step <= 10; step++) {
            time += 100;
            sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            draw(sceneView);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        draw(sceneView);
        sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP,
                toX, toY, 0));
        HomeStartTest.settle();
    }

    /** Holds a finger on an empty spot of the desktop, which opens the customization menu. */
    public static void holdAnEmptySpot(SceneView sceneView) throws InterruptedException {
        float x = sceneView.getWidth() / 2f;
        float y = sceneView.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        sceneView.dispatchTouchEvent(
                MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        sceneView.dispatchTouchEvent(
                MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
        HomeStartTest.settle();
    }

    /** Finds the first shown customization-menu entry under the component that is wanted. */
    public static CuiGridItemView findCuiItem(Component component,
            Predicate<CuiGridItemView> wanted) {
        if (component instanceof CuiGridItemView && wanted.test((CuiGridItemView) component)) {
            return (CuiGridItemView) component;
        }
        for (int i = 0; i < component.getNbrChildren(); i++) {
            CuiGridItemView found = findCuiItem(component.getChild(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Drops the storage and preference singletons, which outlive a test's application, so the
     * next started launcher opens its own database and preferences.
     */
    public static void forgetStorage() {
        for (String field : new String[] {"sWrapper", "sStatisticsManager", "sBadgeManager",
                "sDismissedAppManager", "sFolderManager", "sGenreManager", "sShortcutManager"}) {
            ReflectionHelpers.setStaticField(StorageManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(PrivacyPreferenceManager.class, "sSharedInstance", null);
    }

    /** A rule that runs each test between two {@link #forgetStorage()} calls. */
    public static ExternalResource freshStorage() {
        return new ExternalResource() {
            @Override
            protected void before() {
                forgetStorage();
            }

            @Override
            protected void after() {
                forgetStorage();
            }
        };
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        try {
            HomeApplicationTest.idleUntil(condition);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Installs a home-screen clock widget in the app's own package, for the user and profile. */
    public static AppWidgetProviderInfo installClockWidget(HomeApplication app) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.getPackageName(), "com.example.ClockWidget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = app.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = "Clock";
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        shadowOf(widgets).addInstalledProvider(info);
        shadowOf(widgets).addInstalledProvidersForProfile(Process.myUserHandle(), info);
        return info;
    }

    /** Opens the app tray on the started home screen, as its button does; gives its presenter. */
    public static AppTrayPresenter openAppTray(Activity home) throws InterruptedException {
        HomeFragment fragment = (HomeFragment) home.getFragmentManager().getFragments().get(0);
        fragment.showAppTray();
        HomeStartTest.settle();
        AppTray tray = ReflectionHelpers.getField(fragment.mMainView, "mAppTray");
        return tray.getMAppTrayPresenter();
    }

    /** Opens the app tray and then its search page, as the search button does; gives its presenter. */
    public static AppTrayPresenter openSearchPage(Activity home) throws InterruptedException {
        AppTrayPresenter presenter = openAppTray(home);
        ReflectionHelpers.callInstanceMethod(presenter, "startSearchPage");
        HomeStartTest.settle();
        return presenter;
    }

    /**
     * A pin request as the system hands it to the launcher, answering for the requesting app:
     * valid or stale, the shortcut or widget to pin, and what to run when it is accepted.
     */
    public static LauncherApps.PinItemRequest pinItemRequest(int requestType, boolean valid,
            Object item, Runnable onAccept) throws ClassNotFoundException {
        Class<?> inner = Class.forName("android.content.pm.IPinItemRequest");
        Object request = Proxy.newProxyInstance(inner.getClassLoader(), new Class<?>[] {inner},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isValid":
                            return valid;
                        case "accept":
                            onAccept.run();
                            return true;
                        case "getShortcutInfo":
                        case "getAppWidgetProviderInfo":
                            return item;
                        default:
                            return null;
                    }
                });
        return ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest.class,
                ReflectionHelpers.ClassParameter.from(inner, request),
                ReflectionHelpers.ClassParameter.from(int.class, requestType));
    }
}
