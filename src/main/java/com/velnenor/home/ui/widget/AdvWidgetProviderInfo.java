/*
 * A mutable holder for an advanced widget's provider, label, minimum and minimum-resize spans,
 * resize mode and rendering flags; isScrollable defaults to true.
 */
package com.velnenor.home.ui.widget;

import android.content.ComponentName;

public final class AdvWidgetProviderInfo {
    public ComponentName provider;
    public String label;
    public int minSpanX;
    public int minSpanY;
    public int minResizeSpanX;
    public int minResizeSpanY;
    public int resizeMode;
    public boolean isScrollable = true;
    public boolean useHardwareLayer;
}
