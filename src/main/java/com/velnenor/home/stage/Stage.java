package com.velnenor.home.stage;

import android.content.Context;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.dynamic.DynamicStageAdapter;
import com.velnenor.home.stage.dynamic.DynamicStageHintPositionCalculator;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.transfer.TransferView;

/**
 * The stage, the row of items below the desktop pages: the application's stage model with the
 * presenter, view, adapter and drop target made for it and joined together.
 */
public final class Stage {

    public final StageModel mStageModel;

    public final StagePresenter mStagePresenter;

    public final DynamicStageView mStageView;

    public final StageAdapter mStageAdapter;

    private final Scene mScene;

    private final UserSettings mUserSettings;

    public Stage(Scene scene, Context context, PackageHandler packageHandler,
            ResourceHandler resourceHandler, StatisticsManager statisticsManager, Grid grid,
            TransferView transferView, ItemCreator itemCreator, FolderOpener folderOpener,
            UserSettings userSettings, IntentHandler intentHandler, DialogHandler dialogHandler,
            FragmentHandler fragmentHandler,
            DownUpSwipeGestureDetector downUpSwipeGestureDetector,
            AppContextMenuManager appContextMenuManager) {
        mScene = scene;
        mUserSettings = userSettings;
        HomeApplication application = (HomeApplication) context;
        application.createStageModels();
        mStageModel = application.mStageModel;
        mStageModel.setResourceHandler(resourceHandler);

        mStagePresenter = new StagePresenter(scene, mStageModel, statisticsManager, grid,
                transferView, itemCreator, packageHandler, intentHandler, dialogHandler,
                fragmentHandler, userSettings, appContextMenuManager);
        mStagePresenter.mFolderOpener = folderOpener;

        mStageView = new DynamicStageView(scene, grid, userSettings, downUpSwipeGestureDetector);
        mStageAdapter = new DynamicStageAdapter(userSettings, mStageModel, scene, mStagePresenter,
                grid);
        mStageModel.addModelObserver(mStageAdapter);
        mStageView.setAdapter(mStageAdapter);

        mStagePresenter.mStageView = mStageView;
        mStagePresenter.mAdapter = mStageAdapter;
        mStagePresenter.mPageViewGroup = mStageView;

        // The drop target works on this view and adapter, follows the stage's size and place,
        // and is found by its id.
        StageDropTarget dropTarget = mStagePresenter.mDropTarget;
        dropTarget.mStageView = mStageView;
        dropTarget.mAdapter = mStageAdapter;
        dropTarget.mStageHintPositionCalculator = new DynamicStageHintPositionCalculator(mStageAdapter);
        mStageView.addChild(dropTarget);
        mStageView.getListeners().addListener(new StagePresenterBoundsListener(mStagePresenter));
    }

    /**
     * @return the stage model
     */
    public StageModel getModel() {
        return mStageModel;
    }

    /**
     * @return the stage view
     */
    public DynamicStageView getView() {
        return mStageView;
    }

    /**
     * Sizes the stage to the desktop's grid. Folders opened from the stage use the desktop grid.
     *
     * @param desktopGrid the desktop grid
     * @param gridData the desktop's grid data
     */
    public void updateConfiguration(Grid desktopGrid, GridData gridData) {
        mStageView.mDesktopGrid = gridData;
        Grid stageGrid = StageGridHandler.getDefaultStageGrid(mScene, gridData);
        mStageView.updateConfiguration(stageGrid);
        mStageAdapter.updateConfiguration(stageGrid);
        mStagePresenter.updateConfiguration(stageGrid);
        mStagePresenter.mOpenFolderGrid = desktopGrid;
    }

    /**
     * Releases the item views, for instance when the activity goes.
     */
    public void onDetach() {
        mStageView.onDetach();
    }

    /**
     * Parts the presenter, view and adapter from the model and the settings.
     */
    public void onDestroy() {
        mStageModel.removeModelObserver(mStageAdapter);
        mUserSettings.removeUserSettingsListener(mStageAdapter.mUserSettingsListener);
        mStagePresenter.onDestroy();
        mStageView.setAdapter(null);
    }
}
