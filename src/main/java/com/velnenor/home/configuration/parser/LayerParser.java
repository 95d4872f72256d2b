package com.velnenor.home.configuration.parser;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract layer parser.
 */
public abstract class LayerParser {

    /**
     * Tag for logging.
     */
    private static final String TAG = "LayerParser";

    /**
     * Creates a layer config for a certain layer.
     *
     * @param name The name of the layer to create.
     * @param layers The Layers object to which add items and layer config.
     * @return The created config for the layer.
     * @throws ConfigException If the layer is invalid in some way.
     */
    public abstract Config createConfig(String name, Layers layers) throws ConfigException;


    /**
     * Verifies that the locations are within bounds based on the supplied
     * {@link Config}.
     *
     * @param location
     *            The location to verify
     * @param config
     *            the bounds of the page
     * @throws ConfigException
     *             if the locations are out of bounds
     */
    protected abstract void verifyBounds(ItemLocation location, Config config) throws ConfigException;

    /**
     * Verifies that no features of the provided layer overlap.
     *
     * @param items
     *            the items of the layer to parse
     * @throws ConfigException
     *             if the layer contains overlapping items
     */
    protected static void verifyOverlap(List<Item> items) throws ConfigException {
        // All overlapping items are collected rather than stopping at the first, so the report
        // lists every offender. Both members of an overlapping pair end up in the list.
        List<Item> overlappingItems = new ArrayList<Item>();
        for (Item item : items) {
            // Each item is checked against the whole list, giving n² location comparisons.
            if (overlaps(items, item)) {
                overlappingItems.add(item);
            }
        }
        if (!overlappingItems.isEmpty()) {
            ConfigExceptionHandler.logAndThrowException(
                    ConfigExceptionReason.OVERLAP.mExceptionReason, TAG, overlappingItems);
        }
    }

    /**
     * Checks whether an item overlaps any other item in the supplied list.
     *
     * @param items the list of items
     * @param item the item to check for collision
     * @return true if the item overlaps any item in the grid, false if not
     */
    private static boolean overlaps(List<Item> items, Item item) {
        boolean overlaps = false;
        for (Item item2 : items) {
            ItemLocation location = item2.mLocation;
            // Self-exclusion uses equals, not identity, so two equal items are never reported as
            // overlapping each other.
            if (!item2.equals(item) && location.overlaps(item.mLocation)) {
                overlaps = true;
                break;
            }
        }
        return overlaps;
    }

}
