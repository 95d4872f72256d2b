package com.sonyericsson.paneview;

import android.view.View;
import android.widget.ListAdapter;

/**
 * A ListAdapter adds extra methods that define how the Views in the
 * adapter should be distributed on the different panes.
 */
public interface PaneAdapter extends ListAdapter {

    /**
     * @return The number of panes for this rendering engine
     */
    int getNumberOfPanes();

    /**
     * Gets the location of the item in question.
     *
     * @param position  Position of the item
     * @param outLocation The object that will store and return the position of the
     *            item
     */
    void getLocation(int position, PaneLocation outLocation);

    /**
     * Finds and returns a reference to the TextView in the view provided by
     * getView(), like the text part of an icon with a label.
     *
     * @param view clean view from getView
     * @return A TextView or null, if the view contains no TextView
     */
    View findTextView(View view);

    /**
     * Returns the preferred layer type for the icons of this view.
     *
     * @param item The index of the item
     * @return The preferred layer type.
     */
    int getPreferredLayerType(int item);

    /**
     * Returns the preferred layer type for the text of this view.
     *
     * @return The preferred layer type.
     */
    int getPreferredTextLayerType();

    /**
     * Returns true if a given item is interactive. Interactive items can be
     * clicked by the user.
     *
     * @param position Index of the item
     *
     * @return Whether or not the item is interactive.
     */
    boolean isInteractive(int position);
}
