package com.velnenor.home;

import android.view.View;

/**
 * A view wrapper told when keyboard focus leaves its view; it may keep the focus.
 */
public interface KeyboardViewDefocusedListener {

    /**
     * Called when keyboard focus is about to move away from the view.
     *
     * @param newFocused The view that would take the focus.
     * @return false to keep the focus where it is.
     */
    boolean onDefocused(View newFocused);
}
