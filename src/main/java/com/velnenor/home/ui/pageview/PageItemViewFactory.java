/*
 * Maps each concrete Item class to a creator that builds and refreshes its PageItemView, all
 * through one shared instance reached by getFactory. A creator must be registered with
 * registerItemViewCreator before createPageItemView or updatePageItemView is called for that
 * class. Lookup uses the item's exact runtime class, so a subclass with no registration of its own
 * finds no creator.
 */
package com.velnenor.home.ui.pageview;

import android.util.ArrayMap;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;

import java.util.Map;

/**
 * Represents a factory for item views.
 */
public final class PageItemViewFactory {

    private static PageItemViewFactory sFactory;

    public final Map<Class<? extends Item>, ItemViewCreator> mCreators = new ArrayMap<>();

    private PageItemViewFactory() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same instance.
     */
    public static PageItemViewFactory getFactory() {
        if (sFactory == null) {
            sFactory = new PageItemViewFactory();
        }
        return sFactory;
    }

    public final void registerItemViewCreator(Class<? extends Item> clazz, ItemViewCreator itemViewCreator) {
        // Registering a second creator for the same class replaces the first.
        mCreators.put(clazz, itemViewCreator);
    }

    public final PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene,
            PageItemViewListener itemViewListener) {
        ItemViewCreator creator = mCreators.get(item.getClass());
        // With no creator for the class the method returns null, so callers must handle a missing
        // view.
        if (creator != null) {
            return creator.createPageItemView(item, resourceItem, scene, itemViewListener);
        }
        return null;
    }

    public final void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem) {
        ItemViewCreator creator = mCreators.get(item.getClass());
        // An item whose class has no creator leaves the view unchanged.
        if (creator != null) {
            creator.updatePageItemView(pageItemView, item, resourceItem);
        }
    }

    public interface ItemViewCreator {

        PageItemView createPageItemView(Item item, ResourceItem resourceItem, Scene scene, PageItemViewListener itemViewListener);

        void updatePageItemView(PageItemView pageItemView, Item item, ResourceItem resourceItem);
    }
}
