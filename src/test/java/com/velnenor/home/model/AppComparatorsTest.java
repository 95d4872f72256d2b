/*
 * Checks the launcher's item comparators with plain ActivityItem objects, through a helper that
 * sorts a copy of the given items. Alphabetical order uses labels from a resource map; the
 * location, page and install-time comparators use the item fields and the map of install times.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppComparatorsTest {

    /**
     * Creates an item with package "pkg." plus the name and class name equal to the name, placed
     * at the given page and position.
     */
    private static ActivityItem app(String name, int page, int position) {
        ActivityItem item = new ActivityItem("pkg." + name, name, null);
        item.mLocation = new ItemLocation(page, position);
        return item;
    }

    /**
     * Returns a resource stub that is never the default and gives the same text for label and
     * content description.
     */
    private static ResourceItem label(final String label) {
        return new ResourceItem() {
            public boolean isDefault() { return false; }
            public String getLabel() { return label; }
            public String getContentDescription() { return label; }
        };
    }

    /**
     * Collections.sort is stable, so items that compare equal keep the order in which they were
     * passed.
     */
    private static List<Item> sorted(Comparator<Item> comparator, Item... items) {
        List<Item> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, comparator);
        return list;
    }

    @Test
    public void alphabeticalOrdersByLabelAndUnlabelledFirst() {
        ActivityItem maps = app("maps", 0, 0), camera = app("camera", 0, 1), bare = app("bare", 0, 2);
        Map<Item, ResourceItem> resources = new HashMap<>();
        resources.put(maps, label("Maps"));
        resources.put(camera, label("camera"));
        // bare has no entry in the map and sorts first, and "camera" before "Maps" shows that
        // capitals do not sort first as they would with plain String.compareTo.
        assertEquals(Arrays.asList(bare, camera, maps),
                sorted(AppComparators.getAlphabeticalComparator(resources), maps, camera, bare));
    }

    @Test
    public void locationAndPageComparators() {
        ActivityItem a = app("a", 1, 0), b = app("b", 0, 3), c = app("c", 0, 1), d = app("d", 0, 0);
        // Page first, then position: d (0,0), c (0,1), b (0,3), a (1,0).
        assertEquals(Arrays.asList(d, c, b, a),
                sorted(new AppComparators.LocationComparator(), a, b, c, d));
        // Page order only: items on one page keep their order.
        assertEquals(Arrays.asList(b, c, d, a),
                sorted(new AppComparators.PageComparator(), a, b, c, d));
    }

    @Test
    public void installTimeNewestFirstThenFallback() {
        ActivityItem old = app("old", 0, 0), recent = app("recent", 0, 1);
        ActivityItem tieB = app("b", 0, 2), tieA = app("a", 0, 3), installing = app("new", 0, 4);
        Map<ActivityItem, Long> times = new HashMap<>();
        times.put(old, 10L);
        times.put(recent, 30L);
        times.put(tieA, 20L);
        times.put(tieB, 20L);
        Comparator<Item> byName = (i1, i2) ->
                ((ActivityItem) i1).mClassName.compareTo(((ActivityItem) i2).mClassName);
        assertEquals(Arrays.asList(installing, recent, tieA, tieB, old),
                sorted(new InstallTimeComparator(times, byName), old, tieB, recent, installing, tieA));
    }
}
