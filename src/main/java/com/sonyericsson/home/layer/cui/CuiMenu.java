package com.sonyericsson.home.layer.cui;

/**
 * A menu in the colour user interface, or short CUI. Menus are kept in a stack by the
 * CuiController. When a new menu is added on top, the previous one is hidden; when the top
 * menu is removed (back button pressed), the previous menu is shown again.
 */
public interface CuiMenu {

    /**
     * Set up the menu. Any action that needs to start the menu goes here.
     * This will be triggered before show is called, so more intense setups may be
     * done here.
     */
    public void open();

    /**
     * Close the menu. This does not mean hidden, rather deallocated, ready to be
     * garbage collected.
     * This is triggered after hide, so if any actions should be done upon hide,
     * they do so before this stage.
     */
    public void close();

    /**
     * Check if the menu has been opened and is now in focus or if it is deallocated.
     *
     * @return True if the menu is open and in focus
     * @see com.sonyericsson.home.layer.cui.CuiMenu#open()
     * @see com.sonyericsson.home.layer.cui.CuiMenu#close()
     */
    public boolean isOpen();

    /**
     * Check if the menu is visible for the user or if hidden.
     *
     * @return True if the menu is visible
     */
    boolean isVisible();

    /**
     * Callback methods for changes in the CuiController.
     */
    public interface Callback {

        /**
         * Called when a widget in the CUI is dragged on top of a pane view.
         * Implementation may decide to do something to the dragged item
         *
         * @param appWidgetInfo The widget info of the dragged widget
         * @see #onItemPickedUp()
         */
        public void addWidget(WidgetInfo appWidgetInfo);

        /**
         * Called when a shortcut in the CUI is dragged on top of a pane view.
         * Implementation may decide to do something to the dragged item.
         *
         * @param shortcutInfo The shortcut info of the dragged shortcut
         * @see #onItemPickedUp()
         */
        public void addShortcut(ShortcutInfo shortcutInfo);

        /**
         * Called when an activity in the CUI is dragged on top of a pane view.
         * Implementation may decide to do something to the dragged item.
         *
         * @param activityInfo The activity info of the dragged activity
         * @see #onItemPickedUp()
         */
        public void addActivity(ShortcutInfo activityInfo);

        /**
         * Called when an item is dragged from this CUI menu. This method is called
         * in the beginning of the drag:ing process, compare with the callback methods which
         * are first called when the item is dropped.
         *
         * @see #addWidget(WidgetInfo)
         * @see #addShortcut(ShortcutInfo)
         * @see #addActivity(ShortcutInfo)
         */
        public void onItemPickedUp();

        /**
         * Called when another menu is added on top so that this menu is hidden and no interactions should occur.
         *
         * @param type The type of the new menu.
         */
        public void onMenuChanged(Type type);
    }

    /**
     * Sets callbacks for the CUI MenuHolder object.
     * It will receive different callbacks for changes so that it can inform the CuiController about this.
     *
     * @param callback The Callback to set.
     */
    void setCallback(Callback callback);

    /**
     * Called when the cui menu is going to be shown to the user or if already is hidden from view
     * and it is going to be in focus as the upper most layer in the cui menu stack.
     */
    void show(boolean animated);

    /**
     * Called before the new menu is being shown and this menu is removed from
     * the view hierarchy and animated out of view.
     */
    void hide(boolean animated);


    /**
     * Types of CUI menus.
     */
    public enum Type {
        /**
         * The main menu at the bottom of the controller's stack has none of these types and
         * reports null instead. Code that switches on a menu's type has to allow for null.
         */
        WIDGETS, WIDGETS_GROUP, APPS, SHORTCUTS, WALLPAPERS, THEMES
    }

    /**
     * Duration of the fade animations.
     */
    public static final long FADE_ANIMATION_DURATION = 200;


    /**
     * Returns the height of the CuiMenu.
     *
     * @return The height of the CuiMenu.
     */
    float getHeight();

    /**
     * Returns the Type of the CuiMenu.
     *
     * @return The Type of the CuiMenu.
     */
    Type getType();

    /**
     * Contains constant for the CuiMenu item view type.
     */
    interface ItemViewType {
        /**
         * These values run from 0 to 5 without gaps. If they are returned as adapter view types,
         * Android requires them to lie in 0 to getViewTypeCount() - 1, so a new type should take
         * the next number and raise the count.
         */
        int WALLPAPER_CATEGORIES = 0;

        int WALLPAPERS = 1;

        int WIDGETS_AND_WIDGET_GROUP = 2;

        int APPS_AND_SHORTCUTS = 3;

        int THEMES = 4;

        /**
         * Highest value, so six view types exist in total.
         */
        int LABEL_ONLY = 5;
    }
}
