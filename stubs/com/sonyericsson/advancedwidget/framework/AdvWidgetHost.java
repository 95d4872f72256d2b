// Stand-in for the platform's advanced-widget framework library
// (com.sonyericsson.advancedwidget.framework), which Maven Central does not serve.
package com.sonyericsson.advancedwidget.framework;

import android.view.View;

import java.util.UUID;

/**
 * The host side of an advanced widget: what a widget may ask of the application that shows it.
 * A host may serve several widgets; {@link #getId()} names the widget of the current call.
 */
public abstract class AdvWidgetHost {

    /** The id of the widget that makes the current call. */
    protected UUID mId;

    /**
     * @return the id of the widget that makes the current call
     */
    public UUID getId() {
        return mId;
    }

    /**
     * Called when a widget has finished its configuration.
     *
     * @param result 1 when configured; any other value when canceled or failed
     */
    public abstract void onConfigured(int result);

    /**
     * Shows a view above all other content, for instance an animation that leaves the widget.
     *
     * @param view the view to show
     */
    public void addFullScreenEffect(View view) {
    }

    /**
     * Removes a view given to {@link #addFullScreenEffect(View)}.
     *
     * @param view the view to remove
     */
    public void removeFullScreenEffect(View view) {
    }

    /**
     * Asks the host to let the user pick one of the widget's variants; the pick goes back to
     * {@link AdvWidgetProxy#onWidgetPicked(int)}.
     *
     * @param packageName the widget's package
     * @param title the picker's title
     * @param subtitles one subtitle a variant, or null
     * @param descriptions one description a variant, or null
     */
    public void showWidgetPicker(String packageName, String title, String[] subtitles,
            String[] descriptions) {
    }
}
