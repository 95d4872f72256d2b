package com.velnenor.home.search;

import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.model.Model;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.ui.pageview.PageViewGroup;

/**
 * A class which decides whether the stage or the desktop presenter is the active one
 * for a given item.
 */
public class DesktopAndStageSearchHandler {

    /**
     * Held as a Model even though the constructor takes a StageModel; only
     * existsInItemListOrInFolder is used on it.
     */
    private final Model mStageModel;
    private final DesktopPresenter mDesktopPresenter;
    private final StagePresenter mStagePresenter;


    /**
     * Constructs a DesktopAndStageSearchHandler
     *
     * @param stageModel The model of StageModel including all shortcuts on the stage
     * @param desktopPresenter Presenter used for items that are not on the stage.
     * @param stagePresenter Presenter used for items on the stage.
     */
    public DesktopAndStageSearchHandler(StageModel stageModel,
            DesktopPresenter desktopPresenter, StagePresenter stagePresenter) {

        mStageModel = stageModel;
        mDesktopPresenter = desktopPresenter;
        mStagePresenter = stagePresenter;
    }

    /**
     * A folder opens on the page view group of whichever presenter holds the item.
     */
    public PageViewGroup getPageViewGroupToOpenFolderOn(Item item) {
        PageViewPresenter activePresenter = getActivePresenter(item);
        return activePresenter.mPageViewGroup;
    }

    private PageViewPresenter getActivePresenter(Item item) {
        PageViewPresenter activePresenter;
        // Items on the stage, including those inside a stage folder, go to the stage. Anything the
        // stage model does not contain falls back to the desktop presenter, even if it is on no
        // page.
        if (mStageModel.existsInItemListOrInFolder(item)) {
            activePresenter = mStagePresenter;
        } else {
            activePresenter = mDesktopPresenter;
        }
        return activePresenter;
    }

}
