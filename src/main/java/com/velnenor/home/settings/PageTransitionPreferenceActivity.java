/*
 * Hosts one PageTransitionFragment in the content view, and only that fragment's class name passes
 * isValidFragment. The fragment starts with an empty preference screen. On every resume it refills
 * the screen with one PageTransitionPreference per UserSettings.PageTransition value, checking the
 * row whose name equals the stored "user_settings_page_transition" string, or FLAT when nothing is
 * stored. A click stores the clicked row's key under that same key and tells every row whether it
 * is the selection, so one radio button is checked and only that row's preview runs. Each row's
 * preview is an AnimationDrawable behind its icon: it starts when the row is checked, and it stops
 * and rewinds to frame 0 when the row is not.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.sonyericsson.home.R;

/**
 * An Activity that shows settings for Page Transition.
 */
public class PageTransitionPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PageTransitionFragment pageTransitionFragment = new PageTransitionFragment();

        // replace removes any fragment already in the container, so a fragment restored after
        // recreation is swapped for a fresh one rather than stacked.
        getFragmentManager().beginTransaction().replace(android.R.id.content, pageTransitionFragment)
                .commit();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other name, including null, gives false and is refused.
        return PageTransitionFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                // Up behaves like back; returning true marks the item as handled.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A PreferenceFragment that shows settings for Page Transition.
     */
    public static class PageTransitionFragment extends PreferenceFragment {

        private PreferenceScreen mPreferenceScreen;

        /**
         * Holds the selected transition name; FLAT is the fallback when nothing is stored.
         */
        private String mCurrentPageTransition = UserSettings.PageTransition.FLAT.name();
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            ActionBar actionBar = getActivity().getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The screen starts empty; its rows are added in onResume, not here.
            mPreferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(mPreferenceScreen);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Rebuilding on each resume picks up a value that changed while this screen was
            // hidden.
            populatePageTransitions();
        }

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen preferenceScreen, Preference preference) {
            // Row keys are PageTransition names, so the key itself is the value to store.
            mCurrentPageTransition = preference.getKey();

            // apply writes to disk later, but the in-memory preferences change at once, so the
            // next populatePageTransitions reads the new name.
            getPreferenceManager().getSharedPreferences().edit()
                    .putString("user_settings_page_transition", mCurrentPageTransition)
                    .apply();

            onPageTransitionSelectionChanged(preference);

            return true;
        }

        private void onPageTransitionSelectionChanged(Preference preferenceSelectionCandidate) {
            if (preferenceSelectionCandidate instanceof PageTransitionPreference) {
                // The cast holds because populatePageTransitions adds only
                // PageTransitionPreference rows.
                for (int i = 0; i < mPreferenceScreen.getPreferenceCount(); i++) {
                    PageTransitionPreference preference = (PageTransitionPreference)
                            mPreferenceScreen.getPreference(i);
                    // Example: with three rows and the second clicked, rows 0 and 2 get false and
                    // stop their previews, and row 1 gets true and starts its own.
                    if (preference.equals(preferenceSelectionCandidate)) {
                        preference.preferenceSelectionChanged(true);
                    } else {
                        preference.preferenceSelectionChanged(false);
                    }
                }
            }
        }

        private void populatePageTransitions() {
            SharedPreferences preferences =
                    getPreferenceManager().getSharedPreferences();

            mCurrentPageTransition = preferences.getString("user_settings_page_transition",
                    UserSettings.PageTransition.FLAT.name());

            // Drops the rows from the previous resume so that repeated resumes do not duplicate
            // them.
            mPreferenceScreen.removeAll();

            // Row order follows the declaration order of the PageTransition values.
            for (UserSettings.PageTransition transition : UserSettings.PageTransition.values()) {
                addPageTransitionPreference(transition);
            }
        }

        private void addPageTransitionPreference(UserSettings.PageTransition transition) {
            String name = transition.name();

            // A stored name that matches no enum value leaves every row unchecked.
            PageTransitionPreference preference = new PageTransitionPreference(
                    getActivity(),
                    transition.getAnimationResId(),
                    transition.getTitleResId(),
                    name, name.equals(mCurrentPageTransition));

            mPreferenceScreen.addPreference(preference);
        }

        /**
         * A Preference for a item in the page transition settings, consists of a radio button with
         * a preview animation.
         */
        public static class PageTransitionPreference extends Preference {
            /**
             * Must name an AnimationDrawable, because updatePreviewAnimation casts the view
             * background to that type.
             */
            private final int mAnimationDrawableResId;
            /**
             * Selection is kept on the preference itself, so a row that has not been bound yet
             * still shows the right state at its next onBindView.
             */
            private boolean mChecked;

            /**
             * These come from the latest onBindView and are null before the first bind, which is
             * why the update methods check them.
             */
            private ImageView mImageView;
            private RadioButton mRadioButton;

            public PageTransitionPreference(Context context, int animationDrawable,
                    int title, String key, boolean isChecked) {
                super(context);
                setLayoutResource(R.layout.page_transition_preference);
                // An icon is set so that the layout's icon view is kept and can carry the preview
                // as its background.
                setIcon(R.drawable.ic_screen_loading_anim_00);
                setTitle(title);
                setKey(key);

                mAnimationDrawableResId = animationDrawable;
                mChecked = isChecked;
            }

            @Override
            protected void onBindView(View view) {
                super.onBindView(view);

                mImageView = (ImageView) view.findViewById(android.R.id.icon);
                mImageView.setBackgroundResource(mAnimationDrawableResId);
                mRadioButton = (RadioButton) view.findViewById(R.id.radio_button);

                mRadioButton.setChecked(mChecked);

                // run reads mChecked when it fires, not when it is posted, so a selection change
                // during the 400 ms is honoured.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviewAnimation(mChecked);
                    }

                }, 400); // Start the preview after a short delay.
            }

            /**
             * Called for every row after a click; an unbound row only records mChecked for its
             * next bind.
             */
            private void preferenceSelectionChanged(boolean checked) {
                mChecked = checked;
                if (mRadioButton != null) {
                    mRadioButton.setChecked(checked);
                }
                updatePreviewAnimation(checked);
            }

            private void updatePreviewAnimation(boolean isSelected) {
                if (mImageView != null) {
                    AnimationDrawable frameAnimation = (AnimationDrawable)
                            mImageView.getBackground();
                    // Skips starting a running animation or stopping a stopped one. stop leaves
                    // the current frame showing, so selectDrawable(0) rewinds the preview to its
                    // first frame.
                    if (isSelected && !frameAnimation.isRunning()) {
                        frameAnimation.start();
                    } else if (!isSelected && frameAnimation.isRunning()) {
                        frameAnimation.stop();
                        frameAnimation.selectDrawable(0);
                    }
                }
            }
        }
    }
}
