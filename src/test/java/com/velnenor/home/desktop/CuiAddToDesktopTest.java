/*
 * Drives the customization menu of a running home screen to add widgets and a shortcut, answers
 * each screen the launcher starts for a result, then checks the desktop model. Setup clears the
 * static widget manager and LauncherApps wrapper, installs a clock widget and a weather widget
 * with a configure component, and unlocks the user. It also makes the widget host allocate id 7.
 * The pick helper holds an empty spot and taps two menu entries, and startedForResult takes the
 * next intent started for a result.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.widget.ShadowUserAppWidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * A widget or shortcut picked in the customization menu ends on the desktop, after the
 * bind, configure or shortcut screen that it starts has answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi",
        shadows = {ShadowCamera3d.class, ShadowUserAppWidgetManager.class,
                CuiAddToDesktopTest.ShadowConfiguringAppWidgetHost.class,
                CuiAddToDesktopTest.ShadowShortcutConfigLauncherApps.class})
public class CuiAddToDesktopTest {

    /**
     * Host fix, tests only: Robolectric has no app widget service, so a host starts no configure
     * screen. As the service does, this starts the provider's configure activity for a result.
     */
    @Implements(AppWidgetHost.class)
    public static class ShadowConfiguringAppWidgetHost extends ShadowAppWidgetHost {
        /**
         * Looks up the provider info for the id through AppWidgetManager. A missing info, or one
         * with no configure component, throws ActivityNotFoundException and starts nothing.
         * Otherwise the home activity is started for a result with ACTION_APPWIDGET_CONFIGURE
         * aimed at info.configure, carrying the caller's flags and the widget id as an extra. The
         * request code the launcher passed in is kept.
         */
        @Implementation
        protected void startAppWidgetConfigureActivityForResult(Activity activity, int appWidgetId,
                int intentFlags, int requestCode, Bundle options) {
            AppWidgetProviderInfo info =
                    AppWidgetManager.getInstance(activity).getAppWidgetInfo(appWidgetId);
            if (info == null || info.configure == null) {
                throw new ActivityNotFoundException();
            }
            activity.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(info.configure).addFlags(intentFlags)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId), requestCode, options);
        }
    }

    /**
     * Host fix, tests only: Robolectric's LauncherApps throws for a shortcut configure screen.
     * As the system does, this gives a sender that starts the app's CREATE_SHORTCUT activity.
     */
    @Implements(LauncherApps.class)
    public static class ShadowShortcutConfigLauncherApps extends ShadowLauncherApps {
        /**
         * Wraps an immutable PendingIntent with request code 0 for ACTION_CREATE_SHORTCUT on the
         * info's component. The shortcut test sees this sender start as an intent sender request
         * on the home activity.
         */
        @Implementation
        protected IntentSender getShortcutConfigActivityIntent(LauncherActivityInfo info) {
            return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.getComponentName()),
                    PendingIntent.FLAG_IMMUTABLE).getIntentSender();
        }
    }

    private HomeApplication mApp;
    private SceneView mSceneView;
    private DesktopPresenter mPresenter;
    private Activity mHome;
    private AppWidgetProviderInfo mClock;
    private AppWidgetProviderInfo mWeather;

    @Before
    public void startHomeScreen() throws InterruptedException {
        mApp = (HomeApplication) RuntimeEnvironment.getApplication();
        // The widget manager outlives an earlier test's application; this one gets its own.
        HomeWidgetManagerFactory.sHomeAppWidgetManager = null;
        // So is the LauncherApps wrapper; this one must reach this test's shadow.
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
        // The phone has a clock widget, and a weather widget with a screen that sets it up.
        mClock = HomeTestSupport.installClockWidget(mApp);
        // The weather info comes from a second clock install and then gets its own provider, class
        // name, label and configure component. Of the two widgets, only mWeather has configure set
        // here, and that is what makes its pick start a configure screen.
        mWeather = HomeTestSupport.installClockWidget(mApp);
        mWeather.provider = new ComponentName(mApp.getPackageName(), "com.example.WeatherWidget");
        mWeather.providerInfo.name = mWeather.provider.getClassName();
        mWeather.providerInfo.nonLocalizedLabel = "Weather";
        mWeather.configure = new ComponentName(mApp.getPackageName(), "com.example.WeatherSetup");
        // Widgets are read only once the user is unlocked, as on a device.
        shadowOf(mApp.getSystemService(UserManager.class)).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        mSceneView = HomeTestSupport.startHomeScreen();
        DesktopView desktop = (DesktopView) mSceneView.getScene().findById(R.id.desktop);
        // The presenter is read from the desktop view's delete-page listener field. mHome is the
        // activity that receives every started-for-result intent and every result below.
        mPresenter = (DesktopPresenter) desktop.mDeletePageListener;
        mHome = HomeFragment.getActiveInstance().getActivity();
        // The launcher's widget host is made to allocate id 7, which the third test expects
        // without reading it from any intent.
        shadowOf(HomeWidgetManagerFactory.sHomeAppWidgetManager.mHomeAppWidgetHost)
                .setAppWidgetIdToAllocate(7);
    }

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /** Holds an empty spot and taps the menu's entry of the type, then the entry picked. */
    private void pick(int menuType, int type, String className) throws InterruptedException {
        // Both taps match entries by grid item type, and the second also by the item's class name.
        // Between the taps it waits for the model of the submenu on top of the stack to load,
        // because the submenu's entries cannot be found before then.
        CuiPresenter cui = mPresenter.mCuiPresenter;
        HomeTestSupport.holdAnEmptySpot(mSceneView);
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(
                cui.getGridViewAtTopOfMenuStack(), view -> view.getCuiGridItem().mGridItemType
                        == menuType));
        HomeTestSupport.waitFor(() -> cui.mMenuStack.peek().model.isLoaded());
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(
                cui.getGridViewAtTopOfMenuStack(), view -> view.getCuiGridItem().mGridItemType
                        == type && className.equals(view.getCuiGridItem().mItem.getClassName())));
    }

    /** Waits for the launcher to start a screen for a result, and gives it. */
    private ShadowActivity.IntentForResult startedForResult() {
        // getNextStartedActivityForResult removes the intent it returns, so successive calls walk
        // the bind and configure requests in the order the launcher made them.
        ShadowActivity home = shadowOf(mHome);
        HomeTestSupport.waitFor(() -> home.peekNextStartedActivityForResult() != null);
        return home.getNextStartedActivityForResult();
    }

    // True when any WidgetItem in the desktop model carries the id.
    private boolean widgetOnDesktop(int appWidgetId) {
        for (Item item : mPresenter.mDesktopModel.getItems()) {
            if (item instanceof WidgetItem && ((WidgetItem) item).mAppWidgetId == appWidgetId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aWidgetAllowedOnTheBindScreenLandsOnTheDesktop() throws InterruptedException {
        // This test does not allow binding, so the pick starts the ACTION_APPWIDGET_BIND screen.
        // The id that intent carries is read back, and would be 0 if it were missing.
        pick(1, 8, mClock.provider.getClassName());

        ShadowActivity.IntentForResult bind = startedForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // The user allows it: the system binds the id and answers.
        shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(id, mClock.provider);
        // Passing bind.intent lets the shadow find the request code the launcher used. The result
        // carries the id back as the system's answer does.
        shadowOf(mHome).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HomeStartTest.settle();

        assertTrue(widgetOnDesktop(id));
    }

    @Test
    public void aWidgetAllowedOnTheBindScreenIsConfiguredBeforeItLands()
            throws InterruptedException {
        pick(1, 8, mWeather.provider.getClassName());

        ShadowActivity.IntentForResult bind = startedForResult();
        int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(id, mWeather.provider);
        shadowOf(mHome).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        // Because mWeather names a configure component, a RESULT_OK from the bind screen leads to
        // a second request for the configure activity. The widget is not on the desktop until that
        // screen answers too.
        ShadowActivity.IntentForResult configure = startedForResult();
        assertEquals(mWeather.configure, configure.intent.getComponent());
        assertTrue(!widgetOnDesktop(id));
        shadowOf(mHome).receiveResult(configure.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        HomeStartTest.settle();

        assertTrue(widgetOnDesktop(id));
    }

    @Test
    public void aWidgetLandsOnTheDesktopOnceItsConfigureScreenAnswers()
            throws InterruptedException {
        // With binding allowed, no bind screen is started, so the first request is already the
        // configure screen, and the widget id is the 7 set up before.
        shadowOf(AppWidgetManager.getInstance(mApp)).setAllowedToBindAppWidgets(true);
        pick(1, 8, mWeather.provider.getClassName());

        ShadowActivity.IntentForResult configure = startedForResult();
        assertEquals(mWeather.configure, configure.intent.getComponent());
        assertTrue(!widgetOnDesktop(7));
        shadowOf(mHome).receiveResult(configure.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        HomeStartTest.settle();

        assertTrue(widgetOnDesktop(7));
    }

    @Test
    public void aShortcutMadeByAnAppsShortcutScreenLandsOnTheDesktop()
            throws InterruptedException {
        // The contacts app has a screen that makes a shortcut to one contact.
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = "com.android.contacts";
        screen.name = "com.android.contacts.ContactShortcut";
        screen.nonLocalizedLabel = "Contact";
        screen.applicationInfo = new ApplicationInfo();
        screen.applicationInfo.packageName = screen.packageName;
        // The screen is registered as a shortcut config activity for this user, the launcher gets
        // shortcut host permission, and the contacts package is enabled, so the menu can offer the
        // screen for the pick below.
        ShadowLauncherApps launcherApps = shadowOf(mApp.getSystemService(LauncherApps.class));
        launcherApps.addShortcutConfigActivity(Process.myUserHandle(),
                HomeStartTest.launcherActivityInfo(mApp, screen, Process.myUserHandle()));
        launcherApps.setHasShortcutHostPermission(true);
        launcherApps.addEnabledPackage(Process.myUserHandle(), screen.packageName);
        pick(18, 10, screen.name);

        ShadowActivity home = shadowOf(mHome);
        // The shortcut screen is started through the sender from ShadowShortcutConfigLauncherApps,
        // so it shows up as an intent sender request rather than a started activity, and its
        // request code routes the answer.
        HomeTestSupport.waitFor(() -> home.getLastIntentSenderRequest() != null);
        Intent contact = new Intent(Intent.ACTION_VIEW).setClassName(screen.packageName,
                "com.android.contacts.activities.PeopleActivity");
        // The answer holds the contact intent and the name Anna, as a shortcut screen returns
        // them. The loop below then looks for a ShortcutItem with that label.
        home.callOnActivityResult(home.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, contact)
                        .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Anna"));
        HomeStartTest.settle();

        boolean placed = false;
        for (Item item : mPresenter.mDesktopModel.getItems()) {
            placed |= item instanceof ShortcutItem && "Anna".equals(((ShortcutItem) item).mLabel);
        }
        assertTrue(placed);
    }
}
