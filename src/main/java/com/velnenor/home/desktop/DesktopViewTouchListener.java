/*
 * Callbacks for desktop view touches: plain and secondary clicks carry x and y, while double click
 * and long press return a boolean.
 */
package com.velnenor.home.desktop;

public interface DesktopViewTouchListener {
    boolean onDoubleClick();

    boolean onLongPress();

    void onSecondaryClick(float x, float y);

    void onClick(float x, float y);
}
