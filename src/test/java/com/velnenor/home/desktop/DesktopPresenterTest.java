/*
 * Runs the full home screen under Robolectric and drives DesktopPresenter through touches, long
 * presses, menu taps, dialogs and key events. It checks the desktop model, the customization menu
 * stack and the intents started. Setup finds the desktop view by id and takes the presenter from
 * its delete-page listener. Helpers open an app's context menu and list the loaded entries of the
 * top menu. Several tests first change platform state through Robolectric shadows or reflection: a
 * system app, an active device admin, extra providers or a search service.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.ShadowCamera3d;
import com.velnenor.home.cui.CuiGridHighlightItem;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.policy.HomeDeviceAdminReceiver;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = ShadowCamera3d.class)
public class DesktopPresenterTest {

    private SceneView mSceneView;
    private Scene mScene;
    private DesktopView mDesktopView;
    private DesktopPresenter mPresenter;

    @Before
    public void startHomeScreen() throws InterruptedException {
        mSceneView = HomeTestSupport.startHomeScreen();
        mScene = mSceneView.getScene();
        mDesktopView = (DesktopView) mScene.findById(R.id.desktop);
        mPresenter = (DesktopPresenter) mDesktopView.mDeletePageListener;
    }

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    /**
     * Sends onLongPress for the page view of the first desktop item of the package; with no such
     * item, no press happens. The context menu is a ViewWrapper component in the scene, and its
     * wrapped Android view is returned so tests can use findViewById.
     */
    private View openMenuOf(String packageName) {
        for (Item item : mPresenter.mDesktopModel.getItems()) {
            if (packageName.equals(item.getPackageName())) {
                // As the item view does when held: the menu opens and the item is picked up.
                mPresenter.onLongPress(mDesktopView.getPageItem(item.mUniqueId));
                break;
            }
        }
        ViewWrapper menu = (ViewWrapper) mScene.findById(R.id.app_context_menu_view_wrapper);
        return menu.getView();
    }

    @Test
    public void longPressingAnAppOpensItsMenuWithAppInfoAndUninstall() {
        View menu = openMenuOf("com.android.calendar");

        // Here the calendar's info lacks the FLAG_SYSTEM that the next test adds, and the
        // disable-app slot shows the uninstall label.
        assertEquals(View.VISIBLE,
                menu.findViewById(R.id.app_shortcut_action_app_info_expanded_mode).getVisibility());
        TextView uninstall =
                menu.findViewById(R.id.app_shortcut_action_disable_app_expanded_mode);
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        assertEquals(mSceneView.getContext().getString(
                R.string.home_app_shortcut_action_uninstall_app_label), uninstall.getText());
    }

    @Test
    public void disablingAPreinstalledAppAsksWithItsIconAndNameThenDisablesIt()
            throws InterruptedException {
        Context context = mSceneView.getContext();
        // Calendar came with the phone: a system app, which can be disabled but not uninstalled.
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        // The flag is set on the application info that LauncherApps returns, and the package is
        // then reported as added. After that, the same slot shows the disable label.
        launcherApps.getActivityList("com.android.calendar", Process.myUserHandle()).get(0)
                .getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(launcherApps).notifyPackageAdded("com.android.calendar");
        // Robolectric's package manager has no icon for an app unless one is set.
        Drawable calendarIcon = new ColorDrawable(Color.RED);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.android.calendar",
                calendarIcon);
        // Settling lets the work queued by the notice run before the menu is opened.
        HomeStartTest.settle();
        TextView disable = openMenuOf("com.android.calendar")
                .findViewById(R.id.app_shortcut_action_disable_app_expanded_mode);
        assertEquals(context.getString(R.string.home_app_shortcut_action_disable_app_label),
                disable.getText());

        disable.performClick();
        HomeStartTest.settle();
        // The click opens a dialog fragment tagged DISABLE_APP on the active HomeFragment.
        // assertSame checks that its icon is the very drawable set on the package manager.
        DialogFragment asked = (DialogFragment) HomeFragment.getActiveInstance()
                .getFragmentManager().findFragmentByTag(DialogFactory.Action.DISABLE_APP.mDialogTag);
        AlertDialog dialog = (AlertDialog) asked.getDialog();
        assertSame(calendarIcon, ((ImageView) dialog.findViewById(R.id.app_icon)).getDrawable());
        assertEquals("Calendar", ((TextView) dialog.findViewById(R.id.app_title)).getText());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeStartTest.settle();
        // After the positive button, the calendar is in COMPONENT_ENABLED_STATE_DISABLED_USER, the
        // state of an app disabled by the user.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                context.getPackageManager().getApplicationEnabledSetting("com.android.calendar"));
    }

    @Test
    public void holdingAnEmptySpotOpensTheCustomizationMenu() throws InterruptedException {
        HomeTestSupport.holdAnEmptySpot(mSceneView);

        // A hold on an empty spot puts the presenter into a customization-menu state and pushes a
        // menu onto the stack.
        assertTrue(DesktopPresenter.isCuiMenuState(mPresenter.mState));
        assertFalse(mPresenter.mCuiPresenter.mMenuStack.isEmpty());
    }

    @Test
    public void onlyThePageShownIsDeletedOrMadeHome() throws InterruptedException {
        DesktopModel model = mPresenter.mDesktopModel;
        int pages = model.getPageCount();
        // The last entry of getPagePositions is the page called empty here. The asserts below show
        // that it is not the shown page at first, and that home starts at 0.
        int empty = model.getPagePositions()[pages - 1];

        // A button of a page that is not shown deletes nothing.
        mPresenter.onDeletePageClicked(mDesktopView.findPage(empty));
        mPresenter.onSelectAsHomePageClicked(empty);
        assertEquals(pages, model.getPageCount());
        assertEquals(0, model.getHomePagePosition());

        // Once the view's current page is that page and the looper settles, the same two calls
        // take effect: the page becomes home and is then deleted, leaving one page fewer.
        mDesktopView.setCurrentPage(empty, null, 0);
        HomeStartTest.settle();
        mPresenter.onSelectAsHomePageClicked(empty);
        assertEquals(empty, model.getHomePagePosition());
        mPresenter.onDeletePageClicked(mDesktopView.findPage(empty));
        assertEquals(pages - 1, model.getPageCount());
    }

    @Test
    public void theDeleteButtonOfAnEmptyLastPageDeletesItInThePageOverview()
            throws InterruptedException {
        DesktopModel model = mPresenter.mDesktopModel;
        // appendPage gives the new page's position, which is the last. The hold then opens the
        // page overview, where the page's delete button is found.
        int last = model.appendPage();
        int pages = model.getPageCount();
        mDesktopView.setCurrentPage(last, null, 0);
        HomeStartTest.settle();
        HomeTestSupport.holdAnEmptySpot(mSceneView);

        HomeTestSupport.tap(mSceneView,
                mDesktopView.findPage(last).findById(R.id.delete_page_button));

        assertEquals(pages - 1, model.getPageCount());
        // The right-most page position moves back by one to the page before the deleted one, for
        // example from 4 to 3.
        assertEquals(last - 1, model.getRightPagePosition());
    }

    @Test
    public void doubleTappingAnEmptySpotLocksTheScreen() throws InterruptedException {
        KeyguardManager keyguard = mSceneView.getContext().getSystemService(KeyguardManager.class);
        // The launcher's HomeDeviceAdminReceiver is made an active admin before any tap.
        shadowOf(mSceneView.getContext().getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(mSceneView.getContext(),
                        HomeDeviceAdminReceiver.class));
        float x = mSceneView.getWidth() / 2f;
        float y = mSceneView.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        // Makes two taps at one point a third of the way down the screen. Each tap is a down at
        // time t and an up 50 ms later, and the second tap starts 100 ms after the first, giving
        // downs at t and t+100 and ups at t+50 and t+150. The main looper is advanced 100 ms after
        // each tap so timed gesture work runs.
        for (int tap = 0; tap < 2; tap++, time += 100) {
            mSceneView.dispatchTouchEvent(
                    MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            mSceneView.dispatchTouchEvent(
                    MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        HomeStartTest.settle();

        assertTrue(keyguard.isKeyguardLocked());
    }

    @Test
    public void theTipStaysUntilItsCloseButtonIsTapped() throws InterruptedException {
        DesktopModel model = mPresenter.mDesktopModel;
        // The loop does not stop at the first match, so it keeps the last TipItem it meets.
        TipItem tip = null;
        for (Item item : model.getItems()) {
            if (item instanceof TipItem) {
                tip = (TipItem) item;
            }
        }
        PageItemView tipView = mDesktopView.getPageItem(tip.mUniqueId);

        // A tap on the tip body, followed by a full second on the main looper, must not remove the
        // tip.
        HomeTestSupport.tap(mSceneView, tipView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(model.getItems().contains(tip));

        // The close button is the view's private mCloseButtonView field, read by reflection and
        // tapped as a component.
        HomeTestSupport.tap(mSceneView, ReflectionHelpers.<Component>getField(tipView,
                "mCloseButtonView"));
        assertFalse(model.getItems().contains(tip));
    }

    @Test
    public void aGridSizePickedAndAppliedInTheMenuResizesTheDesktop() throws InterruptedException {
        CuiPresenter cui = mPresenter.mCuiPresenter;
        DesktopModel model = mPresenter.mDesktopModel;
        GridSizeSetting before = model.getGridSizeSetting();
        HomeTestSupport.holdAnEmptySpot(mSceneView);

        // Tapping the entry of type 5 brings up the list called sizes here. The entry picked is
        // any highlight item whose id differs from the current setting's index, and fromIndex
        // turns that id into the expected setting.
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(cui.getGridViewAtTopOfMenuStack(),
                view -> view.getCuiGridItem().mGridItemType == 5));
        CuiGridView sizes = cui.getGridViewAtTopOfMenuStack();
        CuiGridItemView other = HomeTestSupport.findCuiItem(sizes, view -> view.getCuiGridItem()
                instanceof CuiGridHighlightItem && ((CuiGridHighlightItem) view.getCuiGridItem())
                .mHighlightId != before.mIndex);
        GridSizeSetting picked = GridSizeSetting.fromIndex(
                ((CuiGridHighlightItem) other.getCuiGridItem()).mHighlightId);
        HomeTestSupport.tap(mSceneView, other);
        // Picking only previews the size.
        assertEquals(before, model.getGridSizeSetting());

        // Only the apply button stores the choice. The model then holds the picked setting at
        // once, the column and row spans change later and are waited for, and the menu state has
        // ended.
        HomeTestSupport.tap(mSceneView, sizes.findById(R.id.cui_view_apply_button));

        assertEquals(picked, model.getGridSizeSetting());
        HomeTestSupport.waitFor(() -> model.getColumnSpan() == picked.mNumberOfColumns
                && model.getRowSpan() == picked.mNumberOfRows);
        assertFalse(DesktopPresenter.isCuiMenuState(mPresenter.mState));
    }

    @Test
    public void aTransitionPickedAndAppliedInTheMenuIsStoredAndUsed() throws InterruptedException {
        CuiPresenter cui = mPresenter.mCuiPresenter;
        HomeTestSupport.holdAnEmptySpot(mSceneView);

        // Tapping the entry of type 6 brings up the transitions list. Once its model is loaded,
        // the highlight whose id is WINDMILL's ordinal is tapped and then applied.
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(cui.getGridViewAtTopOfMenuStack(),
                view -> view.getCuiGridItem().mGridItemType == 6));
        CuiGridView transitions = cui.getGridViewAtTopOfMenuStack();
        HomeTestSupport.waitFor(() -> cui.mMenuStack.peek().model.isLoaded());
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(transitions, view ->
                view.getCuiGridItem() instanceof CuiGridHighlightItem && ((CuiGridHighlightItem)
                view.getCuiGridItem()).mHighlightId == UserSettings.PageTransition.WINDMILL.ordinal()));
        HomeTestSupport.tap(mSceneView, transitions.findById(R.id.cui_view_apply_button));

        // Applying sets the current transition in UserSettings, writes its enum name to the
        // PAGE_TRANSITION setting and hands it to the desktop view.
        assertEquals(UserSettings.PageTransition.WINDMILL, UserSettings.getPageTransition());
        assertEquals("WINDMILL", UserSettings.readValue(mSceneView.getContext(),
                UserSettings.Setting.PAGE_TRANSITION));
        assertEquals(UserSettings.PageTransition.WINDMILL, mDesktopView.mCurrentPageTransition);
        assertFalse(DesktopPresenter.isCuiMenuState(mPresenter.mState));
    }

    /** The entries of the menu on top whose type is the one asked for. */
    private List<CuiGridItem> shownEntries(int type) {
        // Waits for the top menu's model to load, then keeps its grid items of the given type in
        // model order, whether or not a view shows them.
        CuiPresenter cui = mPresenter.mCuiPresenter;
        HomeTestSupport.waitFor(() -> cui.mMenuStack.peek().model.isLoaded());
        List<CuiGridItem> entries = new ArrayList<>();
        for (CuiGridItem entry : cui.mMenuStack.peek().model.getGridItems()) {
            if (entry.mGridItemType == type) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Test
    public void theMenusWidgetsAndWallpapersListWhatThePhoneHas() throws InterruptedException {
        Context context = mSceneView.getContext();
        // A weather app with a home-screen widget, and an app that sets wallpapers.
        AppWidgetProviderInfo weather = new AppWidgetProviderInfo();
        weather.provider = new ComponentName("com.example.weather", "com.example.weather.Widget");
        weather.providerInfo = new ActivityInfo();
        weather.providerInfo.packageName = "com.example.weather";
        weather.providerInfo.name = weather.provider.getClassName();
        weather.providerInfo.nonLocalizedLabel = "Weather";
        weather.providerInfo.applicationInfo = new ApplicationInfo();
        weather.providerInfo.applicationInfo.packageName = "com.example.weather";
        weather.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        // The weather provider is installed for this user in the home-screen category, and the
        // wallpaper app answers ACTION_SET_WALLPAPER; each list below must hold exactly one entry
        // of the type checked.
        shadowOf(AppWidgetManager.getInstance(context))
                .addInstalledProvidersForProfile(Process.myUserHandle(), weather);
        ResolveInfo walls = new ResolveInfo();
        walls.activityInfo = new ActivityInfo();
        walls.activityInfo.packageName = "com.example.walls";
        walls.activityInfo.name = "com.example.walls.Pick";
        walls.activityInfo.nonLocalizedLabel = "Walls";
        walls.activityInfo.applicationInfo = new ApplicationInfo();
        walls.activityInfo.applicationInfo.packageName = "com.example.walls";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SET_WALLPAPER), walls);
        CuiPresenter cui = mPresenter.mCuiPresenter;
        HomeTestSupport.holdAnEmptySpot(mSceneView);

        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(
                cui.getGridViewAtTopOfMenuStack(), view -> view.getCuiGridItem().mGridItemType == 1));
        List<CuiGridItem> widgets = shownEntries(8);
        assertEquals(1, widgets.size());
        assertEquals(weather.provider.getClassName(), widgets.get(0).mItem.getClassName());

        // Back closes the widget list, so the top menu is on the stack again for the wallpaper
        // entry.
        HomeFragment.getActiveInstance().getActivity().onBackPressed();
        HomeStartTest.settle();
        HomeTestSupport.tap(mSceneView, HomeTestSupport.findCuiItem(
                cui.getGridViewAtTopOfMenuStack(), view -> view.getCuiGridItem().mGridItemType == 2));
        // The wallpaper menu shows as the desktop zooms out to the previews: the photo picker,
        // and a button that shows the other apps that set wallpapers.
        assertEquals(1, shownEntries(17).size());
        CuiGridItemView more = HomeTestSupport.findCuiItem(
                cui.getGridViewAtTopOfMenuStack(), view -> view.getCuiGridItem().mGridItemType == 16);
        // The entry of type 16 leads to a list whose single type 13 entry must be the app
        // registered above.
        HomeTestSupport.tap(mSceneView, more);
        List<CuiGridItem> setters = shownEntries(13);
        assertEquals(1, setters.size());
        assertEquals("com.example.walls", setters.get(0).mItem.getPackageName());
    }

    @Test
    public void theGoogleNowPageTakesTheLeftSide() throws InterruptedException {
        DesktopModel model = mPresenter.mDesktopModel;
        // A prepended page sits left of home. Turning on mGoogleNowPageOnDesktopEnabled, by
        // reflection and then a notify call, must make the left-most position equal the home
        // position.
        model.prependPage();
        assertTrue(model.getLeftPagePosition() < model.getHomePagePosition());

        // The user turns the Google Now page on.
        UserSettings settings = HomeApplication.from(mSceneView.getContext()).mUserSettings;
        ReflectionHelpers.setField(settings, "mGoogleNowPageOnDesktopEnabled", true);
        settings.notifyGoogleNowPageOnDesktopChanged(true, true);
        HomeStartTest.settle();

        assertEquals(model.getHomePagePosition(), model.getLeftPagePosition());
    }

    @Test
    public void theSearchKeyAndASearchRequestOpenGlobalSearch() throws Exception {
        Activity home = HomeFragment.getActiveInstance().getActivity();
        // The phone's global search app, as the system's search service names it.
        ComponentName search = new ComponentName("com.example.search", "com.example.search.Global");
        // ISearchManager is a hidden interface, so it is loaded by name. The proxy placed in the
        // search manager's mService field answers getGlobalSearchActivity with the component above
        // and every other call with null.
        Class<?> service = Class.forName("android.app.ISearchManager");
        ReflectionHelpers.setField(mPresenter.mHomeSearchManager.mSearchManager, "mService",
                Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                        (proxy, method, args) -> "getGlobalSearchActivity".equals(method.getName())
                                ? search : null));

        // Two requests are made, the search key press and onSearchRequested. The loop reads one
        // started intent for each in turn, and each must be aimed at the global search component
        // with app_data source launcher-search.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertTrue(home.onSearchRequested());
        for (int request = 0; request < 2; request++) {
            Intent started = shadowOf(home.getApplication()).getNextStartedActivity();
            assertEquals("android.search.action.GLOBAL_SEARCH", started.getAction());
            assertEquals(search, started.getComponent());
            Bundle data = started.getBundleExtra("app_data");
            assertEquals("launcher-search", data.getString("source"));
        }
    }
}
