/*
 * Applies the 5x5 grid layout to a ResourceManager in one pass. applyConfiguration pairs generic
 * dimension, integer and XML settings ids with their 5x5 counterparts through mapResource. It also
 * gives seven drawables one shared scale factor and a density derived from the screen's densityDpi
 * through setBitmapOptions. The class keeps no state of its own, so every effect lands on the
 * manager passed in.
 */
package com.velnenor.home.resources;

import com.sonyericsson.home.R;
import com.velnenor.home.bitmap.IconUtilities;

/**
 * Resource configuration for the 5x5 grid size.
 */
public class ResourceConfiguration5x5 implements ResourceConfiguration {

    /**
     * Makes only calls on resourceManager and returns nothing; since it reads densityDpi through
     * resourceManager.getResources().getDisplayMetrics(), that chain must return non-null objects
     * when this runs.
     */
    @Override
    public void applyConfiguration(ResourceManager resourceManager) {
        resourceManager
                .mapResource(R.dimen.icon_image_size, R.dimen.icon_image_size_5x5);
        resourceManager
                .mapResource(R.dimen.icon_label_text_size, R.dimen.icon_label_text_size_5x5);

        // One scale factor of 0.85 is shared by all seven setBitmapOptions calls below, so
        // changing it here changes the options for every one of those drawables together.
        float iconScaleFactor = 0.85f;
        int density = resourceManager.getResources().getDisplayMetrics().densityDpi;
        // The large-icon density is computed once from densityDpi and passed unchanged to each
        // setBitmapOptions call, so all seven drawables get the same density.
        int largeIconDensity = IconUtilities.getLargeIconDensity(density);
        resourceManager.setBitmapOptions(
                R.drawable.home_apptray_normal, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.home_folder_folder_v2, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.home_remove, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.cust_bar_apps, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.cust_bar_widgets, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.cust_bar_wallpapers, iconScaleFactor, largeIconDensity);
        resourceManager.setBitmapOptions(
                R.drawable.cust_bar_themes, iconScaleFactor , largeIconDensity);
        // The minimum cell width and height pairs are mapped apart from the per-area cell sizes
        // that follow for desktop, app tray and stage.
        resourceManager
                .mapResource(R.dimen.min_cell_width, R.dimen.min_cell_width_5x5);
        resourceManager
                .mapResource(R.dimen.min_cell_height, R.dimen.min_cell_height_5x5);


        // Desktop
        resourceManager
                .mapResource(R.integer.desktop_grid_columns, R.integer.desktop_grid_columns_5x5);
        resourceManager.mapResource(R.integer.desktop_grid_rows, R.integer.desktop_grid_rows_5x5);
        // Desktop cell width and height each come in portrait, landscape and orientation-free
        // variants, and every variant is paired with its own 5x5 id.
        resourceManager.mapResource(
                R.dimen.desktop_cell_width_port, R.dimen.desktop_cell_width_port_5x5);
        resourceManager.mapResource(
                R.dimen.desktop_cell_width_land, R.dimen.desktop_cell_width_land_5x5);
        resourceManager.mapResource(
                R.dimen.desktop_cell_height_port, R.dimen.desktop_cell_height_port_5x5);
        resourceManager.mapResource(
                R.dimen.desktop_cell_height_land, R.dimen.desktop_cell_height_land_5x5);
        resourceManager
                .mapResource(R.dimen.desktop_cell_width, R.dimen.desktop_cell_width_5x5);
        resourceManager
                .mapResource(R.dimen.desktop_cell_height, R.dimen.desktop_cell_height_5x5);

        // APPTRAY
        resourceManager
                .mapResource(R.integer.apptray_grid_columns, R.integer.apptray_grid_columns_5x5);
        // The app tray maps its rows alongside columns, plus one cell width and height, with no
        // portrait or landscape split as the desktop has.
        resourceManager
                .mapResource(R.integer.apptray_grid_rows, R.integer.apptray_grid_rows_5x5);
        resourceManager
                .mapResource(R.dimen.apptray_cell_width, R.dimen.apptray_cell_width_5x5);
        resourceManager
                .mapResource(R.dimen.apptray_cell_height, R.dimen.apptray_cell_height_5x5);

        // Stage
        resourceManager
                .mapResource(R.integer.stage_grid_columns, R.integer.stage_grid_columns_5x5);
        resourceManager.mapResource(R.integer.stage_grid_rows, R.integer.stage_grid_rows_5x5);
        // Besides grid columns and rows, the stage maps cell sizes, breadth, an item limit and
        // mirror size, all to 5x5 ids.
        resourceManager.mapResource(R.dimen.stage_cell_width, R.dimen.stage_cell_width_5x5);
        resourceManager.mapResource(R.dimen.stage_cell_height, R.dimen.stage_cell_height_5x5);
        resourceManager.mapResource(R.dimen.stage_breadth, R.dimen.stage_breadth_5x5);
        resourceManager.mapResource(R.integer.max_stage_items, R.integer.max_stage_items_5x5);
        resourceManager.mapResource(R.dimen.stage_mirror_size, R.dimen.stage_mirror_size_5x5);

        // Settings
        resourceManager
                .mapResource(R.xml.default_settings_desktop, R.xml.default_settings_desktop_5x5);
        // Settings are XML resources; each of desktop, app tray and stage has a default and a
        // custom file, and both are paired with 5x5 versions.
        resourceManager
                .mapResource(R.xml.custom_settings_desktop, R.xml.custom_settings_desktop_5x5);
        resourceManager
                .mapResource(R.xml.default_settings_apptray, R.xml.default_settings_apptray_5x5);
        resourceManager
                .mapResource(R.xml.custom_settings_apptray, R.xml.custom_settings_apptray_5x5);
        resourceManager
                .mapResource(R.xml.default_settings_stage, R.xml.default_settings_stage_5x5);
        resourceManager
                .mapResource(R.xml.custom_settings_stage, R.xml.custom_settings_stage_5x5);
    }
}
