package com.velnenor.home.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.util.HomeDebug;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class contains utility methods that handle the associated functionality of the
 * User_Settings item.
 *
 */
public final class FunctionIconHandler {

    private static final String TAG = FunctionIconHandler.class.getSimpleName();

     /**
      * Add or remove an item matching the provided identifier according to the user setting.
      * NOTE not all identifiers have functionality associated with them.
      * @param desktopModel the model where an item may have to be added or removed.
      * @param identifier the ID of the item to be added or removed.
      * @param application the main Home application.
      * @param trackMissing if we should track (as non fatal exception) that the item is missing.
      * @param removeIcon if true will try to remove a functional icon.
      */
     public static void applyFunctionItemUserSettingOnModels(final DesktopModel desktopModel,
             final String identifier, final HomeApplication application, final boolean trackMissing,
             final boolean removeIcon) {
         // The body reads the stage model, so it runs through Model.waitForModelsToBeLoaded on the
         // models rather than straight away.
         Model.waitForModelsToBeLoaded(application.getModels(), () -> {
             StageModel stageModel = application.mStageModel;
             if (stageModel == null) {
                 throw new IllegalStateException("Stage model is null");
             }
             try {
                 if (removeIcon) {
                     removeIconIfExists(identifier, desktopModel, stageModel);
                 } else {
                     addIconIfNotExists(identifier, application, desktopModel, stageModel,
                             trackMissing);
                 }
             } catch (RuntimeException e) {
                 // Debug platform builds rethrow, so failures surface. Other builds log the
                 // failure and report it as non-fatal.
                 if (HomeDebug.DEBUG_PLATFORM) {
                     throw new RuntimeException(e);
                 }
                 Log.e(TAG, "Could not add apptray icon, exception thrown and caught: " +
                         Log.getStackTraceString(e));
                 TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
             }
         });
     }

     /**
      * Remove icon from models if it exists.
      *
      * @param identifier the identifier (type) of the item to remove.
      * @param desktopModel the desktop model to remove the item from.
      * @param stageModel the stage model to remove the item from.
      */
     public static void removeIconIfExists(String identifier, DesktopModel desktopModel,
             StageModel stageModel) {
         // At most one item matches the identifier, so only the first model containing it
         // is changed.
         if (containsFunctionItem(identifier, stageModel)) {
             stageModel.removeFunctionIcon(identifier);
         } else if (containsFunctionItem(identifier, desktopModel)) {
             desktopModel.removeFunctionIcon(identifier);
         }
     }

     public static void addIconIfNotExists(final String identifier, final HomeApplication homeApplication,
             final DesktopModel desktopModel, final StageModel stageModel, boolean trackMissing) {
         if (!containsFunctionItem(identifier, stageModel) &&
                 !containsFunctionItem(identifier, desktopModel)) {
             final ArrayList<Item> itemsRemovedFromStage = new ArrayList<>();
             // Items moved off the Stage by compression are collected so they are passed on to
             // writeModelToStorage together with the new item.
             if (stageModel.isFull()) {
                 // Try to compress the Stage
                 itemsRemovedFromStage.addAll(stageModel.compressModelForAddingApptrayIcon());
             }
             // The Stage is checked again because compression may not have freed a slot.
             if (stageModel.isFull()) {
                 // As a last resort, make room for the item, moving one of the items on Stage
                 // at the top-most location to the Desktop.
                 final Item stageItem = stageModel.getItemAtHighestLocation();
                 // A full Stage with no item at its highest location cannot be made room in.
                 if (stageItem == null) {
                     throw new IllegalStateException();
                 }
                 // The copy is asynchronous and its result is posted to the main looper. The stage
                 // item is removed, and the function item added, only inside onResult, after the
                 // copy is on the Desktop. If the copy fails or copy returns false, nothing is
                 // removed and no function item is added.
                 boolean success = desktopModel.getItemCreator().copy(stageItem,
                         new ItemCreator.ResultListener() {
                             @Override
                             public void onResult(Item item) {
                                 item.setPageViewName(desktopModel.getPageViewName());
                                 if (!desktopModel.addItemAtFirstVacantLocationOrNewPage(item,
                                         1, 1)) {
                                     // As a fail-safe, also if we, for any reason, do not have 1
                                     // vacant location (but the Desktop Model is not full), we
                                     // make room for the item, moving the top item from the
                                     // Desktop front page.
                                     Item item2 = desktopModel.getItemAtHighestLocation();
                                     if (item2 == null) {
                                         throw new IllegalStateException();
                                     }
                                     // The displaced front-page item is removed first so the copy
                                     // can take a place, then it is handed to updateModel.
                                     desktopModel.removeItemWithId(item2.mUniqueId);
                                     desktopModel.addItemAtFirstVacantLocationOrNewPage(item,
                                             1, 1);
                                     desktopModel.updateModel(Collections.singletonList(item2));
                                 }
                                 stageModel.removeItemWithId(stageItem.mUniqueId);
                                 itemsRemovedFromStage.add(stageItem);
                                 addInternalFunctionItem(identifier, homeApplication, stageModel,
                                         trackMissing, itemsRemovedFromStage);
                             }

                             @Override
                             public void onFailure(int messageResourceId) {
                                 // Creating the item has failed, only log it.
                                 String messageTxt = null;
                                 if (messageResourceId != 0) {
                                     messageTxt = homeApplication.getResources().getString(
                                             messageResourceId);
                                 }

                                 Log.w(TAG, "Copying item failed: " + messageTxt);
                             }
                         }, new Handler(Looper.getMainLooper()));
                 if (!success) {
                     Log.w(TAG, "Copying item failed");
                 }
             } else {
                 addInternalFunctionItem(identifier, homeApplication, stageModel, trackMissing,
                         itemsRemovedFromStage);
             }
         }
     }

     private static void addInternalFunctionItem(final String identifier,
             final HomeApplication application, final StageModel stageModel, boolean trackMissing,
             ArrayList<Item> itemsRemovedFromStage) {
         InternalFunctionItem internalFunctionItem = new InternalFunctionItem(identifier,
                 application);
         internalFunctionItem.setLocation(new ItemLocation(0, 0));
         internalFunctionItem.setPageViewName(stageModel.getPageViewName());
         boolean success = stageModel.addInternalFunctionAtCenterPosition(internalFunctionItem);
         if (success) {
             stageModel.notifyOnModelChanged();
             stageModel.writeModelToStorage(itemsRemovedFromStage,
                     new OnWriteCompletedCallback() {
                         @Override
                         public void onWriteCompleted() {
                             // The flag is set only after the stage write completes, so it records
                             // an add that reached storage.
                             String key = getItemAddedPrefsKey(identifier);
                             if (key != null) {
                                 SharedPreferences s = PreferenceManager
                                         .getDefaultSharedPreferences(application);
                                 s.edit().putBoolean(key, true).apply();
                             }
                         }
                     });
         }
         // This read does not wait for the write callback above, so it sees the flag only from an
         // earlier completed write.
         String key = getItemAddedPrefsKey(identifier);
         boolean wasEverAdded = key != null
                 && PreferenceManager.getDefaultSharedPreferences(application).getBoolean(key,
                 false);
         // A missing-item report is raised when the add failed, or when the caller asked for
         // tracking and the preference shows the item was added before. Example: trackMissing true
         // with the flag false raises nothing, while a failed add always raises one.
         if ((trackMissing && wasEverAdded) || !success) {
             String msg = "Function item " + identifier + " missing!";
             Log.e(TAG, msg);
             IllegalStateException t = new IllegalStateException(msg);
             TrackingUtil.trackNonFatalException(Thread.currentThread(),
                     t);
         }
     }

     /**
      * The identifier must be non-null because equals is called on it. Only InternalFunctionItem
      * entries are compared, by their mType.
      */
     private static boolean containsFunctionItem(String identifier, Model model) {
         for (Item item : model.getItems()) {
             if (item instanceof InternalFunctionItem) {
                 String type = ((InternalFunctionItem) item).mType;
                 if (identifier.equals(type)) {
                     return true;
                 }
             }
         }
         return false;
     }

     /**
      * @param identifier the identifier of the item
      * @return the preference key, or null if the identifier is not set to be handled
      */
     static String getItemAddedPrefsKey(String identifier) {
         // Only "apptray" has a preference key. For any other identifier no flag is stored, and
         // the missing-item report then depends only on the add result.
         if (identifier.equals("apptray")) {
             return "user_settings_app_tray_button_added";
         }
         return null;
     }
}
