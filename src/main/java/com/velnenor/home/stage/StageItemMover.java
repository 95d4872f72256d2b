package com.velnenor.home.stage;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * This enum is used to move an item in specified direction.
 */
public enum StageItemMover {
    /**
     * Moves an item downwards.
     */
    DOWN {

        @Override
        protected boolean performMove(final ItemLocation location, final StageModel model) {
            // The stage is a single line of positions, so DOWN and LEFT both step backwards.
            return decrementPosition(location, model);
        }
    },

    /**
     * Moves an item upwards.
     */
    UP {

        @Override
        protected boolean performMove(final ItemLocation location, final StageModel model) {
            // UP and RIGHT both step forwards.
            return incrementPosition(location, model);
        }
    },

    /**
     * Moves an item to the right.
     */
    RIGHT {

        @Override
        protected boolean performMove(final ItemLocation location, final StageModel model) {
            return incrementPosition(location, model);
        }
    },

    /**
     * Moves an item to the left.
     */
    LEFT {

        @Override
        protected boolean performMove(final ItemLocation location, final StageModel model) {
            return decrementPosition(location, model);
        }
    };

    /**
     * Does an item move, performMove must use
     * {@link #decrementPosition(ItemLocation, StageModel)} or
     * {@link #incrementPosition(ItemLocation, StageModel)} to change
     * the position.
     *
     * @param location The location.
     * @param model The stage model.
     * @return True if moved, false otherwise.
     */
    protected abstract boolean performMove(ItemLocation location, StageModel model);

    /**
     * Moves back one position only if it is above 0 and the target is free. Returns true exactly
     * when the location changed. Example: at 3 with 2 free, the location becomes 2 and the result
     * is true; if 2 is blocked, it stays 3 and the result is false.
     */
    static boolean decrementPosition(final ItemLocation location, final StageModel model) {
        ItemLocation toLocation = ItemLocation.copy(location);
        toLocation.position--;
        if (location.position > 0 && isLocationFree(toLocation, model)) {
            location.position--;
        }
        return toLocation.position == location.position;
    }

    static boolean incrementPosition(final ItemLocation location, final StageModel model) {
        ItemLocation toLocation = ItemLocation.copy(location);
        toLocation.position++;
        // The upper bound is the model's maximum movement range. Starting below it, the position
        // can reach that value but not pass it.
        if (location.position < model.getMaximumMovementRange()
                && isLocationFree(toLocation, model)) {
            location.position++;
        }
        return toLocation.position == location.position;
    }

    /**
     * Moves a page view item in the direction represented by this enum.
     *
     * @param item The item.
     * @param model The stage model.
     * @return True if item can move in this direction, false otherwise.
     */
    public boolean move(Item item, final StageModel model) {
        // Changes the item's location in place; nothing is stored here.
        return performMove(item.mLocation, model);
    }

    private static boolean isLocationFree(ItemLocation location, StageModel model) {
        Item itemAtLocation = model.getItemAtLocation(location);
        // A position counts as free when no item occupies it.
        return itemAtLocation == null;
    }
}
