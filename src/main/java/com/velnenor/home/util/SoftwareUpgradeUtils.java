/*
 * Runs a one-time upgrade step after a model has loaded. It acts only when both the desktop and
 * stage models report loaded. If a resource flag allows it, desktop items are copied to the stage
 * and synced. It then writes false to a preference flag and tells the single registered listener
 * through the lazily created singleton. A static flag keeps the step from running twice in the
 * process.
 */
package com.velnenor.home.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.Model;
import com.velnenor.home.stage.StageModel;

import java.util.ArrayList;

/**
 * Handles software upgrades.
 */
public class SoftwareUpgradeUtils {

    /**
     * Created only by getInstance(), so if it was never requested, no listener is notified.
     */
    private static SoftwareUpgradeUtils sInstance;
    /**
     * Stays false if the models were not loaded, so a later load callback can retry.
     */
    private static boolean sIsStageUpdated;

    private SoftwareUpgradeListener mSoftwareUpgradeListener;

    private SoftwareUpgradeUtils() {
    }

    /**
     * Gets an instance of the softwareUpgradeUtils, might create a new one.
     * @return the instance
     */
    public static synchronized SoftwareUpgradeUtils getInstance() {
        if (sInstance == null) {
            sInstance = new SoftwareUpgradeUtils();
        }
        return sInstance;
    }

    public void setSoftwareUpgradeListener(SoftwareUpgradeListener softwareUpgradeListener) {
        mSoftwareUpgradeListener = softwareUpgradeListener;
    }

    public void removeSoftwareUpgradeListener(SoftwareUpgradeListener softwareUpgradeListener) {
        // Clears only a matching listener, so an old listener removing itself does not drop a
        // newer one.
        if (mSoftwareUpgradeListener == softwareUpgradeListener) {
            mSoftwareUpgradeListener = null;
        }
    }

    private void notifyStageAdded() {
        if (mSoftwareUpgradeListener != null) {
            mSoftwareUpgradeListener.onStageAdded();
        }
    }

    private static void updateStageIfNeeded(Context context,
            final DesktopModel desktopModel, final StageModel stageModel) {
        // Any null or unloaded model, or an earlier completed run, makes this a no-op.
        if (sIsStageUpdated || desktopModel == null || !desktopModel.isLoaded() || stageModel == null || !stageModel.isLoaded()) {
            return;
        }

        boolean moveDesktopItemsToStage = context.getResources().getBoolean(R.bool.allow_importing_desktop_items_to_stage);
        ArrayList<Item> itemsToPutOnStage = desktopModel.getItemsToPutOnStage();
        // A null item list skips the copy but still marks the upgrade as done.
        if (moveDesktopItemsToStage && itemsToPutOnStage != null) {
            stageModel.addItems(itemsToPutOnStage);
            stageModel.syncItems();
        }

        SharedPreferences customPreferences = context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = customPreferences.edit();
        prefsEdit.putBoolean("stage_added_during_upgrade", false).apply();

        // Uses the class lock, the same one getInstance() holds, so the instance check cannot
        // interleave with lazy creation.
        synchronized (SoftwareUpgradeUtils.class) {
            if (sInstance != null) {
                sInstance.notifyStageAdded();
            }
        }

        sIsStageUpdated = true;
    }

    public static void registerForUpgrades(final Context context, Model model,
            final DesktopModel desktopModel, final StageModel stageModel) {
        // The update runs from the model's loaded callback, not immediately.
        model.addOnLoadedRunnable(new Runnable() {
            @Override
            public void run() {
                updateStageIfNeeded(context, desktopModel, stageModel);
            }
        });
    }

    public interface SoftwareUpgradeListener {
        void onStageAdded();
    }
}
