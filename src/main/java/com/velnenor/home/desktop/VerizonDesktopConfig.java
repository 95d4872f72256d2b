package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;

import java.util.Collections;
import java.util.List;

/**
 * Class representation of a desktop configuration file.
 *
 */
public class VerizonDesktopConfig {

    private final List<Item> mItems;
    private final int mNumberOfPages;

    /**
     * Creates a DesktopConfig.
     *
     * @param items the desktop items.
     * @param numberOfPages the number of desktop pages.
     */
    public VerizonDesktopConfig(List<Item> items, int numberOfPages) {
        // Callers of getItems() get an unmodifiable view. Changes made later through the list
        // passed in still show through it.
        mItems = Collections.unmodifiableList(items);
        mNumberOfPages = numberOfPages;
    }

    /**
     * @return the desktop items.
     */
    public List<Item> getItems() {
        return mItems;
    }

    /**
     * @return the number of desktop pages.
     */
    public int getNumberOfPages() {
        return mNumberOfPages;
    }

    /**
     * Produces, for example, "DesktopConfig [numberOfPages=3, items=[...]]".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("DesktopConfig");
        str.append(" [");
        str.append("numberOfPages=");
        str.append(mNumberOfPages);
        str.append(", items=");
        str.append(mItems);
        str.append("]");
        return str.toString();
    }
}
