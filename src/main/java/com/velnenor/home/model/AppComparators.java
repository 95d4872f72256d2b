package com.velnenor.home.model;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * Comparators that order items by their label or by their location.
 */
public final class AppComparators {

    private AppComparators() {
    }

    /**
     * Orders items by their labels, by the rules of the default locale. An item without a
     * resource counts as an empty label.
     *
     * @param resources the resources that hold the labels of the items
     * @return the comparator
     */
    public static Comparator<Item> getAlphabeticalComparator(final Map<Item, ResourceItem> resources) {
        final Collator collator = Collator.getInstance();
        return new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                return collator.compare(getLabel(resources.get(item1)),
                        getLabel(resources.get(item2)));
            }
        };
    }

    private static String getLabel(ResourceItem resource) {
        String label = resource != null ? resource.getLabel() : null;
        return label != null ? label : "";
    }

    /**
     * Orders items by location: page, then position, then grid column and row.
     */
    public static final class LocationComparator implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
            ItemLocation location1 = item1.mLocation;
            ItemLocation location2 = item2.mLocation;
            int result = Integer.compare(location1.page, location2.page);
            if (result == 0) {
                result = Integer.compare(location1.position, location2.position);
            }
            if (result == 0) {
                result = Integer.compare(location1.grid.col, location2.grid.col);
            }
            if (result == 0) {
                result = Integer.compare(location1.grid.row, location2.grid.row);
            }
            return result;
        }
    }

    /**
     * Orders items by their page only, so that a stable sort keeps the order within a page.
     */
    public static final class PageComparator implements Comparator<Item> {
        @Override
        public int compare(Item item1, Item item2) {
            return Integer.compare(item1.mLocation.page, item2.mLocation.page);
        }
    }
}
