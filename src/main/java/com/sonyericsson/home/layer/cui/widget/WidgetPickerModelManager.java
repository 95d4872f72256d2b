package com.sonyericsson.home.layer.cui.widget;

import com.sonyericsson.home.layer.cui.CategoryInfo;
import com.sonyericsson.home.layer.cui.PickerModelManager;
import com.sonyericsson.home.layer.cui.WidgetInfo;

/**
 * Model manager for CUI widget data.
 */
public class WidgetPickerModelManager extends PickerModelManager<WidgetInfo> {

    private int mColor;

    /**
     * Sets color defined by theme.
     * @param color The current theme color.
     */
    public void setThemeColor(int color) {
        // Marks the model changed so observers pick up the new color.
        mColor = color;
        setChanged();
    }


    /**
     * @return Current theme color.
     */
    public int getThemeColor() {
        return mColor;
    }

    /**
     * whether the widget info is a category or not
     * @param widget the widget info to check
     */
    public boolean isCategoried(WidgetInfo widget) {
        // True only for CategoryInfo items; a null widget gives false.
        return widget instanceof CategoryInfo;
    }
}
