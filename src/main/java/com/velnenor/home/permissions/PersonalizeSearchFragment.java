package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.globalsearch.GlobalSearchModule;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchModuleManager;
import com.velnenor.home.search.suggest.PrivacyConsentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The fragment in the Personalize Search view. It is responsible for initializing the search
 * modules and displaying the available modules with toggle switches allowing the user to choose
 * which types of data he wants Search to use for making personalized suggestions.
 */
public class PersonalizeSearchFragment extends Fragment {
    /**
     * Holds shared enum constants, not copies. Every change to them is visible to anything else
     * that uses PersonalizeSearchModule.
     */
    ArrayList<PersonalizeSearchModule> mModules = new ArrayList<>();

    PersonalizeSearchModuleAdapter mPersonalizeSearchModuleAdapter;

    SearchModuleManager mSearchModuleManager;

    Context mContext;

    GlobalSearchPermissionManager mGlobalSearchPermissionManager;

    /**
     * {@code true} if this fragment has been destroyed. This field is checked to determine if the
     * result of the initial module detection from the background task is allowed to be processed,
     * since the fragment may have been destroyed before the background detection finishes.
     */
    boolean mIsDestroyed = false;

    /**
     * Creates a new instance of the PersonalizeSearchFragment.
     * @return This fragment instance.
     */
    public static PersonalizeSearchFragment newInstance() {
        return new PersonalizeSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();
        View contentView = inflater.inflate(R.layout.search_personalize_screen, container, false);
        View listHeaderView = inflater.inflate(R.layout.search_personalize_screen_header, null);

        // Create an adapter to display the modules in a listview
        ListView listView = (ListView) contentView.findViewById(R.id.search_personalize_items);
        // The header is not selectable. The adapter stores its own positions in row tags, so the
        // header does not offset them.
        listView.addHeaderView(listHeaderView, null, false);

        mPersonalizeSearchModuleAdapter = new PersonalizeSearchModuleAdapter(inflater.getContext(), mModules);
        listView.setAdapter(mPersonalizeSearchModuleAdapter);

        // Load the search modules in the background and fill the list with them.
        (new AsyncTask<Void, Void, SearchModuleManager>() {
            @Override
            protected SearchModuleManager doInBackground(Void... params) {
                return new SearchModuleManager(mContext);
            }

            @Override
            protected final void onPostExecute(SearchModuleManager searchManager) {
                // The fragment may be destroyed before detection finishes. In that case the result
                // is dropped and no view is touched.
                if (!mIsDestroyed) {
                    // mModules is filled only after this is set, so showWelcomeScreenOrExit never
                    // reaches the manager through a module while it is still null.
                    mSearchModuleManager = searchManager;
                    // Set the uninitialized modules
                    for (GlobalSearchModule module : searchManager.getNewModules()) {
                        // Throws IllegalArgumentException for an id the enum does not declare.
                        PersonalizeSearchModule personalizeSearchModule = PersonalizeSearchModule.getFromId(module.getModuleId());
                        personalizeSearchModule.mEnabled = true;

                        // The enum constant keeps its permissions from earlier loads, so they are
                        // cleared before refilling.
                        personalizeSearchModule.mPermissions.clear();
                        personalizeSearchModule.mPermissions.addAll(Arrays.asList(module.getAllPermissions()));
                        String[] requiredPermissions = module.getRequiredPermissions();
                        // Copied so the constant holds its own array, separate from the one the
                        // module returned.
                        personalizeSearchModule.mRequiredPermissions = Arrays.copyOf(
                                requiredPermissions, requiredPermissions.length);

                        mModules.add(personalizeSearchModule);
                    }
                    // Set the modules that are missing permissions. The user is allowed to
                    // toggle them on, but if their required permissions are not granted
                    // they will be disabled when leaving this view.
                    for (GlobalSearchModule module : searchManager.getMissingPermissionModules()) {
                        PersonalizeSearchModule personalizeSearchModule = PersonalizeSearchModule.getFromId(module.getModuleId());
                        personalizeSearchModule.mEnabled = true;

                        personalizeSearchModule.mPermissions.clear();
                        personalizeSearchModule.mPermissions.addAll(Arrays.asList(module.getAllPermissions()));
                        String[] requiredPermissions = module.getRequiredPermissions();
                        personalizeSearchModule.mRequiredPermissions = Arrays.copyOf(
                                requiredPermissions, requiredPermissions.length);
                        mModules.add(personalizeSearchModule);
                    }
                    // Set the disabled modules
                    for (GlobalSearchModule module : searchManager.getDisabledModules()) {
                        PersonalizeSearchModule personalizeSearchModule = PersonalizeSearchModule.getFromId(module.getModuleId());
                        personalizeSearchModule.mEnabled = false;

                        personalizeSearchModule.mPermissions.clear();
                        personalizeSearchModule.mPermissions.addAll(Arrays.asList(module.getAllPermissions()));
                        String[] requiredPermissions = module.getRequiredPermissions();
                        personalizeSearchModule.mRequiredPermissions = Arrays.copyOf(
                                requiredPermissions, requiredPermissions.length);
                        mModules.add(personalizeSearchModule);
                    }
                    // Set the enabled modules
                    for (GlobalSearchModule module : searchManager.getActiveModules()) {
                        PersonalizeSearchModule personalizeSearchModule = PersonalizeSearchModule.getFromId(module.getModuleId());
                        personalizeSearchModule.mEnabled = true;

                        personalizeSearchModule.mPermissions.clear();
                        personalizeSearchModule.mPermissions.addAll(Arrays.asList(module.getAllPermissions()));
                        String[] requiredPermissions = module.getRequiredPermissions();
                        personalizeSearchModule.mRequiredPermissions = Arrays.copyOf(
                                requiredPermissions, requiredPermissions.length);
                        mModules.add(personalizeSearchModule);
                    }

                    mPersonalizeSearchModuleAdapter.notifyDataSetChanged();
                }
            }
        }).executeOnExecutor(HomeApplication.getSingleThreadExecutor());

        TextView continueView = (TextView) contentView.findViewById(R.id.search_personalize_card_continue);
        continueView.setOnClickListener(view -> {
            // A set, so a permission shared by several enabled modules is requested only once.
            Set<String> enabledPermissions = new HashSet<>();
            PrivacyPreferenceManager privacyPreferences = PrivacyPreferenceManager.getInstance(mContext);

            for (PersonalizeSearchModule module : mModules) {
                // Add permissions of the module if it is enabled, and update its state in preferences
                if (module.mEnabled) {
                    enabledPermissions.addAll(module.mPermissions.isEmpty() ?
                            Collections.emptyList() : new ArrayList<>(module.mPermissions));

                    // Every module's state is saved before any permission request. A later step
                    // may overwrite it with disabled.
                    privacyPreferences.setSearchModuleState(module.mId, "enabled");
                } else {
                    privacyPreferences.setSearchModuleState(module.mId, "disabled");
                }
            }

            String[] permissionsToRequest = enabledPermissions.toArray(
                    new String[enabledPermissions.size()]);
            // Runtime permissions exist only from API 23. With no manager, or no permissions to
            // ask for, the flow goes straight on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    mGlobalSearchPermissionManager != null && permissionsToRequest.length > 0) {
                Activity activity = getActivity();
                // Both outcomes lead to the same next step. The activity reads this listener when
                // the result arrives.
                mGlobalSearchPermissionManager.mPermissionsRequestListener =
                        new GlobalSearchPermissionManager.PermissionsRequestListener() {
                            @Override
                            public void onRequestCompleted() {
                                showWelcomeScreenOrExit();
                            }

                            @Override
                            public void onPermanentlyDeniedPermissionsDialogClosed() {
                                showWelcomeScreenOrExit();
                            }
                        };
                // The result is delivered to PersonalizeSearchActivity.onRequestPermissionsResult
                ActivityCompat.requestPermissions(activity, permissionsToRequest, 225883);
            } else {
                showWelcomeScreenOrExit();
            }
        });

        return contentView;
    }

    /**
     * Disables the enabled modules whose required permissions are not granted and, if there were
     * none, marks the personalize search screen as seen. Then starts the privacy consent screen
     * if the recommendations card should be shown, and exits the personalize search view otherwise.
     */
    final void showWelcomeScreenOrExit() {
        boolean hasRequiredPermissions = true;
        // Below API 23 nothing is checked, so the screen is always marked as seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PrivacyPreferenceManager privacyPrefs = PrivacyPreferenceManager.getInstance(mContext);
            for (PersonalizeSearchModule module : mModules) {
                // Each module that is switched on but lacks a required permission is saved as
                // disabled, even though it was saved as enabled on continue.
                if (module.mEnabled && !mSearchModuleManager.hasRequiredPermissions(
                        Arrays.copyOf(module.mRequiredPermissions, module.mRequiredPermissions.length))) {
                    hasRequiredPermissions = false;
                    privacyPrefs.setSearchModuleState(module.mId, "disabled");
                }
            }
        }
        // Only mark the screen as seen if all enabled modules have their required permissions
        if (hasRequiredPermissions) {
            PrivacyPreferenceManager.getInstance(mContext).getPreferences().edit()
                    .putBoolean("has_seen_personalization_screen", true)
                    .apply();
        }
        // If the modules have not loaded yet, the manager is null and the view simply exits.
        if (mSearchModuleManager != null && mSearchModuleManager.mShowRecommendationsCard.get()) {
            PrivacyConsentActivity.showPrivacyConsentActivity(getActivity());
        } else {
            // Leaves through the back path rather than calling finish().
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroyed = true;
    }
}
