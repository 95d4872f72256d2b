package com.velnenor.home.search;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.globalsearch.GlobalSearchModule;
import com.velnenor.globalsearch.contacts.ContactsModule;
import com.velnenor.globalsearch.sms.SmsModule;
import com.velnenor.home.permissions.PersonalizeSearchModule;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of all search module related functionality.
 */
public final class SearchModuleManager {
    /**
     * The registered list is only changed during construction. The state lists are synchronized
     * wrappers, so iterating or copying them must hold the list's own lock, as update and the
     * getters do.
     */
    private final ArrayList<GlobalSearchModule> mRegisteredModules
            = new ArrayList<GlobalSearchModule>();
    private final List<GlobalSearchModule> mActiveModules
            = Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mDisabledModules
            = Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mMissingRequiredPermissionModules
            = Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private final List<GlobalSearchModule> mNewModules
            = Collections.synchronizedList(new ArrayList<GlobalSearchModule>());
    private AtomicBoolean mShowPersonalizeCard = new AtomicBoolean(false);
    public AtomicBoolean mShowRecommendationsCard = new AtomicBoolean(false);

    private final Context mContext;

    /**
     * Creates the search modules.
     *
     * @param context the context for creating the modules.
     */
    public SearchModuleManager(Context context) {
        mContext = context;

        // Registration order decides the order of modules within each state list.
        mRegisteredModules.add(new ContactsModule(context));
        mRegisteredModules.add(new SmsModule(context));

        init();
    }

    /**
     * Checks which modules should be running and which ones that should not.
     */
    private void init() {
        ArrayList<GlobalSearchModule> modules = mRegisteredModules;
        PrivacyPreferenceManager prefs = PrivacyPreferenceManager.getInstance(mContext);

        for (GlobalSearchModule module : modules) {
            // The preference key is "module_state_" followed by the lower-cased
            // PersonalizeSearchModule name.
            String id = PersonalizeSearchModule.getFromId(module.getModuleId()).name()
                    .toLowerCase(Locale.getDefault());
            // A module with no stored state reads as "default" and is treated as new.
            String state = prefs.getPreferences().getString("module_state_" + id, "default");

            switch (state) {
                case "default":
                    // Any new module clears has_seen_personalization_screen, so the personalize
                    // card is shown again.
                    mNewModules.add(module);
                    prefs.getPreferences().edit()
                            .putBoolean("has_seen_personalization_screen", false)
                            .apply();
                    break;

                case "enabled":
                    // Below M, permissions are granted at install time, so an enabled module is
                    // always active there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || hasRequiredPermissions(module)) {
                        mActiveModules.add(module);
                    } else {
                        mMissingRequiredPermissionModules.add(module);
                        // The stored state is downgraded so later runs start from the
                        // missing-permission state.
                        prefs.setSearchModuleState(module.getModuleId(), "enabled_no_permission");
                    }
                    break;

                case "enabled_no_permission":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !hasRequiredPermissions(module)) {
                        mMissingRequiredPermissionModules.add(module);
                    } else {
                        mActiveModules.add(module);
                        // The stored state is restored once the permissions are granted.
                        prefs.setSearchModuleState(module.getModuleId(), "enabled");
                    }
                    break;

                default:
                    // Any other stored value counts as disabled.
                    mDisabledModules.add(module);
            }
        }

        AtomicBoolean showRecommendationsCard = mShowRecommendationsCard;
        SharedPreferences preferences = prefs.getPreferences();

        // The recommendations card is shown only when the feature is enabled, the welcome screen
        // has not been seen, and neither privacy notice has been accepted.
        showRecommendationsCard.set(OnlineSuggestionsModel.isFeatureEnabled(prefs.mApplicationContext)
                && !preferences.getBoolean("has_seen_welcome_screen", false)
                && !PrivacyPreferenceManager.hasAcceptedHomeSearchPrivacy(preferences)
                && !PrivacyPreferenceManager.hasAcceptedXperiaServicesSearchPrivacy(preferences));

        // This must follow the loop, which may have just cleared has_seen_personalization_screen.
        mShowPersonalizeCard.set(!prefs.getPreferences().getBoolean(
                "has_seen_personalization_screen", false));
    }

    /**
     * Re-evaluate the state of all modules. Active modules that are missing permissions they
     * need to run are moved to the modules missing permissions, and modules that have been
     * granted the permissions they need are made active again.
     *
     * @return true if any module changed state.
     */
    @SuppressLint("StaticFieldLeak")
    public final boolean update() {
        // Below M, permissions cannot change at runtime, so no module can change state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        ArrayList<GlobalSearchModule> newProblemModules = new ArrayList<GlobalSearchModule>();
        ArrayList<GlobalSearchModule> resolvedProblems = new ArrayList<GlobalSearchModule>();
        boolean result = false;

        // The list's lock is held while iterating, since the synchronized wrapper does not lock
        // iteration itself.
        synchronized (mActiveModules) {
            Iterator<GlobalSearchModule> it = mActiveModules.iterator();
            while (it.hasNext()) {
                GlobalSearchModule module = it.next();
                if (!hasRequiredPermissions(module)) {
                    it.remove();
                    newProblemModules.add(module);
                    result = true;
                }
            }
        }

        synchronized (mMissingRequiredPermissionModules) {
            Iterator<GlobalSearchModule> it = mMissingRequiredPermissionModules.iterator();
            while (it.hasNext()) {
                GlobalSearchModule module = it.next();
                if (hasRequiredPermissions(module)) {
                    it.remove();
                    resolvedProblems.add(module);
                    result = true;
                }
            }
        }

        // Moves are applied only after both scans. This way a module demoted in the first scan is
        // not checked again in the second during the same call.
        if (result) {
            mMissingRequiredPermissionModules.addAll(newProblemModules);
            mActiveModules.addAll(resolvedProblems);
            PrivacyPreferenceManager prefs = PrivacyPreferenceManager.getInstance(mContext);

            // New states are persisted so the next init sorts modules the same way.
            for (GlobalSearchModule module : newProblemModules) {
                prefs.setSearchModuleState(module.getModuleId(), "enabled_no_permission");
            }

            for (GlobalSearchModule module : resolvedProblems) {
                prefs.setSearchModuleState(module.getModuleId(), "enabled");
            }
        }

        return result;
    }

    /**
     * Returns whether this object has all of the permissions required by {@code module} in order to
     * be able to run it correctly. Must only be used on API level
     * {@link android.os.Build.VERSION_CODES#M} and above, as runtime permissions were introduced
     * in that API level.
     *
     * @param module the module to satisfy the required permissions for.
     * @return {@code true} if this object satisfies the required permissions, {@code false}
     * otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasRequiredPermissions(GlobalSearchModule module) {
        return hasRequiredPermissions(module.getRequiredPermissions());
    }

    /**
     * Checks if the provided permissions are all granted.
     *
     * @param permissions the permissions to check for.
     * @return True if the application has been granted all of the provided permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final boolean hasRequiredPermissions(String[] permissions) {
        // An empty array counts as all granted.
        for (String permission : permissions) {
            if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the personalize card should be shown.
     *
     * @return Whether the personalize card should be shown.
     */
    public final boolean shouldShowPersonalizeCard() {
        return mShowPersonalizeCard.get();
    }

    /**
     * Checks if the recommendations card should be shown.
     *
     * @return Whether the recommendations card should be shown.
     */
    public final boolean shouldShowRecommendationsCard() {
        return mShowRecommendationsCard.get();
    }

    /**
     * Returns a list of all active modules.
     *
     * @return a list of all active modules.
     */
    public final List<GlobalSearchModule> getActiveModules() {
        synchronized (mActiveModules) {
            // Callers get a snapshot. An empty result is the shared immutable empty list and must
            // not be modified.
            return mActiveModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<GlobalSearchModule>(mActiveModules);
        }
    }

    /**
     * Returns a list of all modules that are missing required permissions.
     *
     * @return a list of all modules that are missing required permissions.
     */
    public final List<GlobalSearchModule> getMissingPermissionModules() {
        synchronized (mMissingRequiredPermissionModules) {
            return mMissingRequiredPermissionModules.isEmpty()
                    ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<GlobalSearchModule>(mMissingRequiredPermissionModules);
        }
    }

    /**
     * Returns a list of all the disabled modules.
     *
     * @return a list of all the disabled modules.
     */
    public final List<GlobalSearchModule> getDisabledModules() {
        synchronized (mDisabledModules) {
            return mDisabledModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<GlobalSearchModule>(mDisabledModules);
        }
    }

    /**
     * Returns a list of all the new modules that have not yet been disabled or enabled by the user.
     *
     * @return a list of all the new modules.
     */
    public final List<GlobalSearchModule> getNewModules() {
        synchronized (mNewModules) {
            return mNewModules.isEmpty() ? Collections.<GlobalSearchModule>emptyList()
                    : new ArrayList<GlobalSearchModule>(mNewModules);
        }
    }
}
