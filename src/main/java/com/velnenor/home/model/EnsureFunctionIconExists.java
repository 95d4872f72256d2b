package com.velnenor.home.model;

import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.settings.HomeSettingsPreferenceManager;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.List;

/**
 * Contains the means to ensure that the home application internal function icons are in place.
 */
public class EnsureFunctionIconExists {

    private static final String TAG = EnsureFunctionIconExists.class.getSimpleName();

    /**
     * Ensures that the function icon is present. If not, it is added at the approximate
     * center of the stage model, or, if the stage is full, at the first vacant location of
     * the desktop home page. An icon that was added before and is now missing is tracked
     * as an error. Waits until the model objects are loaded before checking.
     *
     * @param desktopModel The desktop model.
     * @param functionType The function for the item type.
     * @param homeApplication Interface to the application context.
     */
    public static void ensureExistOnceModelIsLoaded(final DesktopModel desktopModel,
            final String functionType, final HomeApplication homeApplication) {

        final List<Model> models = homeApplication.getModels();

        // The check is deferred until every model is loaded; it then runs once for each model
        // equal to the desktop model, and not at all if none is.
        Model.waitForModelsToBeLoaded(models, new Runnable() {
            @Override
            public void run() {
                for (Model model : models) {
                    if (model.equals(desktopModel)) {
                        addIconIfMissing(functionType, homeApplication, desktopModel);
                    }
                }
            }
        });
    }

    private static void addIconIfMissing(String functionType, HomeApplication homeApplication,
            DesktopModel desktopModel) {
        boolean functionItemAdded = false;
        InternalFunctionItem functionItem = new InternalFunctionItem(functionType, homeApplication);
        functionItem.setLocation(new ItemLocation(0, 0));

        Model model = homeApplication.getModel(desktopModel.getStagePageViewName());

        // A missing stage model also fails here, since instanceof is false for null.
        if (!(model instanceof StageModel)) {
            throw new IllegalStateException("Stage model is invalid");
        }
        StageModel stageModel = (StageModel) model;

        // The icon counts as present if either the stage or the desktop already holds one of this
        // type.
        if (!containsFunctionItem(functionType, stageModel)
                && !containsFunctionItem(functionType, desktopModel)) {
            boolean previouslyAdded = HomeSettingsPreferenceManager
                    .getInternalFunctionButtonAdded(homeApplication, functionType);

            // An icon that was added before but is now in neither model is logged and tracked as
            // an error.
            if (previouslyAdded) {
                trackMissingFunctionIconError(functionType);
            }

            // When the stage is full the icon goes to the first vacant 1x1 cell of the desktop
            // home page, and functionItemAdded stays false.
            if (stageModel.isFull()) {
                functionItem.setPageViewName(desktopModel.getPageViewName());
                desktopModel.addItemAtFirstVacantLocation(functionItem, 1, 1,
                        desktopModel.getHomePageId());
            } else {
                functionItem.setPageViewName(stageModel.getPageViewName());
                functionItemAdded = stageModel.addInternalFunctionAtCenterPosition(
                        functionItem, !previouslyAdded);
                // functionItemAdded stays false here too, even if this fallback places the item.
                if (!functionItemAdded) {
                    stageModel.addItemInNextAvailablePosition(functionItem);
                }
            }

            // The flag is set after any placement attempt, so a later absence is reported as an
            // error.
            HomeSettingsPreferenceManager.updateInternalFunctionButtonAdded(homeApplication,
                    functionType, true);
        }

        // This also runs when the icon was already present, so the stage is packed on every check;
        // storage is written only when packing reports a change.
        if (!functionItemAdded) {
            if (stageModel.packItems()) {
                stageModel.writeModelToStorage();
            }
        }
    }

    private static boolean containsFunctionItem(String functionType, Model model) {
        return getFunctionItemPosition(functionType, model) != -1;
    }

    private static int getFunctionItemPosition(String functionType, Model model) {
        int result = -1;

        List<Item> items = model.getItems();

        for (int i = 0; i < items.size(); ++i) {
            Item curItem = items.get(i);
            if (curItem instanceof InternalFunctionItem) {
                InternalFunctionItem searchItem = (InternalFunctionItem) curItem;
                if (functionType.equals(searchItem.getType())) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    private static void trackMissingFunctionIconError(String functionTypeName) {
        String msg = "Function item " + functionTypeName + " missing!";
        Log.e(TAG, msg);
        TrackingUtil.trackException(new IllegalStateException(msg));
    }
}
