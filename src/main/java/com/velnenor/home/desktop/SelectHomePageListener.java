package com.velnenor.home.desktop;

/**
 * Told when a desktop page is chosen as the home page.
 */
public interface SelectHomePageListener {

    /**
     * @param pagePosition the position of the chosen page
     */
    void onSelectAsHomePageClicked(int pagePosition);
}
