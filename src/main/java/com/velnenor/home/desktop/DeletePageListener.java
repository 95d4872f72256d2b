package com.velnenor.home.desktop;

import com.velnenor.home.ui.pageview.PageView;

/**
 * Told when the delete button of a desktop page is clicked.
 */
public interface DeletePageListener {

    /**
     * @param pageView the page whose delete button was clicked
     */
    void onDeletePageClicked(PageView pageView);
}
