/*
 * Installs four apps whose labels, install times and later start counts give three different
 * orders. It starts the launcher activity and switches the tray presenter between sort modes.
 * After each switch it compares the package order across all adapter pages with the expected one.
 * The unlock broadcast and settles come before the activity is built, and the start counts are
 * recorded before most-used is chosen, because each mode's order is read right after its click.
 */
package com.velnenor.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStartTest;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app tray of the started launcher shows the installed apps in the order each sort mode names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class AppTraySorterTest {

    @Test
    public void eachSortModeOrdersTheInstalledApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Package, label and install time: installed in another order than the labels run.
        String[][] apps = {{"com.a.notes", "Notes", "3"}, {"com.b.camera", "Camera", "1"},
                {"com.c.maps", "Maps", "4"}, {"com.d.clock", "Clock", "2"}};
        // firstInstallTime is the third column times 1000. The values 1 to 4 give camera, clock,
        // notes, maps from oldest to newest.
        for (String[] app : apps) {
            HomeStartTest.install(context, app[0], app[0] + ".Main", app[1]);
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(app[0])
                    .firstInstallTime = Long.parseLong(app[2]) * 1000L;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStartTest.settle();
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeStartTest.settle();
        HomeFragment fragment = (HomeFragment) activity.getFragmentManager().getFragments().get(0);
        // mAppTray is read by name through reflection, so renaming that field breaks this test at
        // run time, not at compile time.
        AppTray tray = ReflectionHelpers.getField(fragment.mMainView, "mAppTray");
        AppTrayPresenter presenter = tray.getMAppTrayPresenter();

        presenter.handleSortModeItemClicked(SortMode.ALPHABETICAL);
        // Alphabetical by label: Camera, Clock, Maps, Notes, whatever the package prefixes a to d
        // suggest.
        assertEquals(Arrays.asList("com.b.camera", "com.d.clock", "com.c.maps", "com.a.notes"),
                shown(presenter));

        presenter.handleSortModeItemClicked(SortMode.RECENTLY_INSTALLED);
        // Newest first: maps (4), notes (3), clock (2), camera (1).
        assertEquals(Arrays.asList("com.c.maps", "com.a.notes", "com.d.clock", "com.b.camera"),
                shown(presenter));

        HomeApplication app = (HomeApplication) context;
        List<Item> items = tray.mAppTrayModel.getItems();
        for (Item item : items) {
            String pkg = ((ActivityItem) item).mPackageName;
            // Maps gets three starts, clock one, the others none.
            int starts = pkg.equals("com.c.maps") ? 3 : pkg.equals("com.d.clock") ? 1 : 0;
            for (int i = 0; i < starts; i++) {
                StorageManager.getStatistics(context, app.mPackageHandler).incrementStartCount(item);
            }
        }
        presenter.handleSortModeItemClicked(SortMode.MOST_USED);
        // Most used: maps (3), then clock (1), then the two unstarted apps, camera and notes.
        // Their relative order matches label order, and this assertion fixes it.
        assertEquals(Arrays.asList("com.c.maps", "com.d.clock", "com.b.camera", "com.a.notes"),
                shown(presenter));

        // Own order is the model's page and position order; the work filter keeps work apps only.
        presenter.handleSortModeItemClicked(SortMode.OWN_ORDER);
        // Copies the model's list before sorting, so the model's own list is not reordered.
        List<Item> own = new ArrayList<>(items);
        // The expected own order is computed with the app's location comparator rather than
        // written out, because it depends on where the model placed the apps.
        own.sort(new com.velnenor.home.model.AppComparators.LocationComparator());
        assertEquals(packages(own), shown(presenter));
        presenter.handleSortModeItemClicked(SortMode.WORK);
        // None of the installed apps belongs to a work profile, so the work filter shows an empty
        // list.
        assertEquals(new ArrayList<String>(), shown(presenter));
        // The work filter is also a sort mode; the sorter reports it after the click.
        assertEquals(SortMode.WORK, presenter.mAppTraySorter.getSortMode());
    }

    @Rule
    public final ExternalResource mStorage = HomeTestSupport.freshStorage();

    /**
     * Flattens every adapter page in order, so the list covers all pages, not only the first.
     */
    private static List<String> shown(AppTrayPresenter presenter) {
        List<Item> items = new ArrayList<>();
        for (List<Item> page : presenter.mAdapter.mPagedList.mPages) {
            items.addAll(page);
        }
        return packages(items);
    }

    /**
     * Casts each item to ActivityItem; any other item type in the tray fails here with a
     * ClassCastException.
     */
    private static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<>();
        for (Item item : items) {
            packages.add(((ActivityItem) item).mPackageName);
        }
        return packages;
    }
}
