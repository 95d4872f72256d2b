/*
 * Builds and runs the app tray's action bar: a search bar view wrapper, holding a search EditText
 * and an options menu button, is added to the inherited container. The constructor wires the
 * views. On Oreo or newer it sets drawables and text colours, and it attaches click, typing and
 * focus listeners that report to a SearchEditTextListener and record focus time and keyboard
 * state. Focus requests go through the KeyboardFocusManager, and showing the soft keyboard is
 * posted to a main-looper Handler. clearSearchBarFocus, also called from hide, undoes focus and
 * hides the keyboard, while the layout methods size the search bar to the bar width minus side
 * margins.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.sonyericsson.home.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.Grid;
import com.velnenor.home.KeyboardViewDefocusedListener;
import com.velnenor.home.presenter.HomeActionBar;
import com.velnenor.home.presenter.view.HasViewWrapper;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;

/**
 * The AppTray action bar.
 */
public final class AppTrayActionBar extends HomeActionBar {

    /**
     * Listener interface for the search edit text views.
     */
    public interface SearchEditTextListener {
        /**
         * Called when the edit text has been clicked by user.
         */
        boolean onSearchEditTextClicked();

        /**
         * Called when the edit text is typed in, supplies the text length
         * so that we don't have to ask with getText().length()
         */
        void onSearchEditTextTyped(int textLength);
    }

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread whichever
     * thread posts it.
     */
    final Handler mHandler;
    /**
     * Does nothing unless the search text still has focus when it runs. If the input method
     * manager is active it asks for the keyboard. Otherwise it goes back through showSoftKeyboard,
     * which reposts this runnable after 100 ms, so it keeps retrying while focus holds and the
     * manager stays inactive.
     */
    final Runnable mShowSoftInputRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchEditText.hasFocus()) {
                InputMethodManager imm = getInputMethodManager();
                if (imm.isActive()) {
                    imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    AppTrayActionBar.this.showSoftKeyboard();
                }
            }
        }
    };

    public final ViewWrapper mSearchBarViewWrapper;
    public EditText mSearchEditText;
    /**
     * Set false each time the search text gains focus and true after clearSearchBarFocus hides the
     * keyboard. This lets a later clear still hide the keyboard when focus has already moved away
     * from the text.
     */
    boolean mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus;
    /**
     * Wall-clock milliseconds of the last focus gain of the search text, read by onDefocused.
     */
    long mSearchFocusTextTimestamp;
    SearchEditTextListener mSearchEditTextListener;
    /**
     * Gate for requestSearchBarFocus and clearSearchBarFocus: when false, both return at once
     * without touching focus or the keyboard.
     */
    boolean mAllowSearchBarFocusChange;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final UserSettings mUserSettings;

    /**
     * View wrapper for the search bar.
     */
    public final class SearchBarViewWrapper extends ViewWrapper
            implements KeyboardFocusManager.Focusable, KeyboardViewDefocusedListener, HasViewWrapper {

        public SearchBarViewWrapper(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager focusManager,
                int event, Component target, int direction) {
            return false; // let super handle all keyboard navigation
        }

        /**
         * Returns false, so the defocus is ignored, only when the new focused view is the search
         * text and under 200 ms have passed since it gained focus. Example: focus at 1000 ms and a
         * defocus at 1150 ms gives 1200 <= 1150, which is false, so it is ignored; at 1200 ms it
         * returns true.
         */
        @Override
        public boolean onDefocused(View newFocusedView) {
            // if we have just tapped the search bar text, ignore this defocused event
            return newFocusedView != mSearchEditText
                    || mSearchFocusTextTimestamp + 200 <= System.currentTimeMillis();
        }

        /**
         * The wrapper is its own view wrapper for callers that see it as HasViewWrapper.
         */
        @Override
        public ViewWrapper getViewWrapper() {
            return this;
        }
    }

    /**
     * Creates a new AppTrayActionBar.
     *
     * @param scene  the scene context.
     * @param keyboardFocusManager the Keyboard focus manager.
     * @param userSettings the UserSettings, to be able to check the grid size.
     */
    public AppTrayActionBar(Scene scene, KeyboardFocusManager keyboardFocusManager,
                            UserSettings userSettings) {
        super(scene);

        mAllowSearchBarFocusChange = true;
        // Starts true because no focus gain has happened yet, so an early clear has no keyboard to
        // hide unless the text is focused.
        mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = true;
        mHandler = new Handler(Looper.getMainLooper());
        mUserSettings = userSettings;
        mKeyboardFocusManager = keyboardFocusManager;

        mShowAnimationDelay = 250;

        // Setup Search bar.
        mSearchBarViewWrapper = new SearchBarViewWrapper(scene);
        // The class is final, so the name is always ViewWrapper_AppTrayActionBar.
        mSearchBarViewWrapper.setName("ViewWrapper_" + getClass().getSimpleName());

        View searchBarView = mSearchBarViewWrapper.getView();
        // The cast assumes the wrapper's view contains this EditText; everything below uses it.
        mSearchEditText = (EditText) searchBarView.findViewById(R.id.home_search_apps_search_edit_text);

        // The two-argument getDrawable and getColor calls pass a null theme, and the same colour
        // set is applied to both edit texts in the bar.
        if (CompatUtils.hasOreoOrHigher()) {
            Context context = getScene().getContext();
            Resources resources = context.getResources();
            ImageView backgroundImageview = (ImageView) searchBarView.findViewById(R.id.search_box_bg_v2);
            backgroundImageview.setImageDrawable(resources.getDrawable(R.drawable.search_box_bg_v2, null));
            ImageView searchIcon = (ImageView) searchBarView.findViewById(R.id.search_icon);
            searchIcon.setImageDrawable(resources.getDrawable(R.drawable.search_icon, null));
            ImageView moreIcon = (ImageView) searchBarView.findViewById(R.id.home_search_options_menu_icon);
            moreIcon.setImageDrawable(resources.getDrawable(R.drawable.actionbar_more, null));
            ImageView closeIcon = (ImageView) searchBarView.findViewById(R.id.home_search_suggestion_close_icon);
            closeIcon.setImageDrawable(resources.getDrawable(R.drawable.search_close, null));

            EditText searchAutoCompleteEditText = (EditText)searchBarView.findViewById(R.id.home_search_apps_auto_complete_edit_text);
            searchAutoCompleteEditText.setTextColor(resources.getColor(R.color.search_activity_hint_text_color, null));
            searchAutoCompleteEditText.setHintTextColor(resources.getColor(R.color.search_activity_hint_text_color, null));
            searchAutoCompleteEditText.setLinkTextColor(resources.getColor(R.color.search_activity_input_text_color_link, null));
            searchAutoCompleteEditText.setHighlightColor(resources.getColor(R.color.search_activity_input_text_color_highlight, null));
            mSearchEditText.setTextColor(resources.getColor(R.color.search_activity_text_color, null));
            mSearchEditText.setHintTextColor(resources.getColor(R.color.search_activity_hint_text_color, null));
            mSearchEditText.setLinkTextColor(resources.getColor(R.color.search_activity_input_text_color_link, null));
            mSearchEditText.setHighlightColor(resources.getColor(R.color.search_activity_input_text_color_highlight, null));
        }

        // The listener is told first and its boolean result is ignored; focus and the soft
        // keyboard are then always requested, subject to the focus gate.
        mSearchEditText.setOnClickListener(v -> {
            if (mSearchEditTextListener != null) {
                mSearchEditTextListener.onSearchEditTextClicked();
            }
            requestSearchBarFocus(true);
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSearchEditTextListener != null) {
                    // Reports the length after the change, read from the EditText rather than from
                    // the callback arguments.
                    mSearchEditTextListener.onSearchEditTextTyped(mSearchEditText.length());
                }
            }
        });

        mSearchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Stores the timestamp that onDefocused compares against, and marks the keyboard
                // as possibly shown, so the next clear will hide it.
                mSearchFocusTextTimestamp = System.currentTimeMillis();
                mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = false;
            } else {
                // user cleared focus before we had time to show the soft keyboard,
                // we should not show it after timeout!
                mHandler.removeCallbacks(mShowSoftInputRunnable);
            }
        });

        ImageButton optionsMenuIcon =
                (ImageButton) searchBarView.findViewById(R.id.home_search_options_menu_icon);
        // Clicks are forwarded only if the inherited options listener is set; otherwise they do
        // nothing.
        optionsMenuIcon.setOnClickListener(v -> {
            if (mOptionsButtonListener != null) {
                mOptionsButtonListener.onClick();
            }
        });
        // The menu resource and anchor are stored for the inherited showOptionsMenu, which builds
        // the popup from them.
        mOptionsMenuId = R.menu.apptray_options_menu;
        mOptionsMenuAnchorView = optionsMenuIcon;

        // Adding the wrapper to the container makes it part of the bar's component tree, so layout
        // can place it.
        mSearchBarViewWrapper.setAutoUpdateViewBounds(true);
        mContainer.addChild(mSearchBarViewWrapper);
    }

    /**
     * Clears search bar focus.
     */
    public void clearSearchBarFocus() {
        if (!mAllowSearchBarFocusChange) {
            return;
        }

        boolean textHasFocus = mSearchEditText.hasFocus();
        // The keyboard is hidden either when the text is focused now or when it gained focus since
        // the last hide. For example, focus moved to another view while the keyboard stayed open.
        boolean needToHideKeyboard = textHasFocus || !mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus;
        if (textHasFocus) {
            // The focus manager is cleared first, then focus on the whole view wrapper root, so
            // the EditText loses focus too.
            mKeyboardFocusManager.clearFocus();

            // unfocus the search bar EditText, search bar view and all views
            getScene().getViewWrappersRoot().clearFocus();
        }
        if (needToHideKeyboard) {
            // always hide soft keyboard when search bar implicitly loses focus
            InputMethodManager imm = getInputMethodManager();
            // Resetting the flag means repeated clears with no new focus gain skip hiding.
            imm.hideSoftInputFromWindow(mScene.getView().getWindowToken(), 0);
            mHasHiddenKeyboardSinceLastTimeSearchBarGainedFocus = true;
        }
    }

    /**
     * Focuses the search bar.
     * @param showSoftKeyboard if true, also show the soft keyboard.
     */
    public void requestSearchBarFocus(boolean showSoftKeyboard) {
        if (!mAllowSearchBarFocusChange) {
            return;
        }

        // The focus manager moves focus to the search bar wrapper, and the wrapper is then
        // recorded as last focused, so the focus manager can return to it later.
        mKeyboardFocusManager.handleEvent(2, mSearchBarViewWrapper, 33);
        // set last focused
        mKeyboardFocusManager.setLastFocused(mSearchBarViewWrapper);

        if (showSoftKeyboard) {
            showSoftKeyboard();
        }
    }

    /**
     * Opens the keyboard.
     */
    void showSoftKeyboard() {
        // Removing any pending runnable keeps at most one queued. It runs on the next loop pass if
        // the manager is active, or after 100 ms otherwise.
        mHandler.removeCallbacks(mShowSoftInputRunnable);
        if (getInputMethodManager().isActive()) {
            mHandler.post(mShowSoftInputRunnable);
        } else {
            mHandler.postDelayed(mShowSoftInputRunnable, 100);
        }
    }

    /**
     * Gets the input method manager.
     */
    InputMethodManager getInputMethodManager() {
        // Looked up from the scene context on each call rather than cached.
        return (InputMethodManager) mScene.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        // Update search bar text size.
        Context context = getScene().getContext();
        Resources res = context.getResources();
        GridSizeSetting gridSize = mUserSettings.getGridSize();
        boolean isLandscape = LayoutUtils.isLandscapeScene(getScene());
        // The size comes from the app tray icon label calculation for the current grid, grid size
        // setting and orientation.
        int iconLabelTextSize = AppTrayIconLabelViewValueCalculator.getTextSize(grid, gridSize,
                res.getDimensionPixelSize(R.dimen.apptray_icon_label_text_size), res, isLandscape);
        int minSearchTextSize = res.getDimensionPixelSize(R.dimen.search_input_default_text_size);
        // Floors the size at the default search text size. For example, a label size of 30 px with
        // a minimum of 36 px gives 36 px.
        iconLabelTextSize = Math.max(iconLabelTextSize, minSearchTextSize);
        View view = mSearchBarViewWrapper.getView();
        ((EditText) view.findViewById(R.id.home_search_apps_auto_complete_edit_text)).
                setTextSize(TypedValue.COMPLEX_UNIT_PX, iconLabelTextSize);
        // Both edit texts get the same pixel size, so the auto-complete text lines up with the
        // typed text.
        mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, iconLabelTextSize);
    }

    @Override
    public void updateResourceValues() {
        super.updateResourceValues();
        Resources res = mScene.getContext().getResources();
        // These values replace the inherited ones and are used by layout and the size methods
        // below.
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.apptray_actionbar_height);
        mSideMargin = res.getDimensionPixelSize(R.dimen.apptray_actionbar_side_margin);
    }

    /**
     * @see HomeActionBar#showOptionsMenu(Context, PopupMenu.OnMenuItemClickListener)
     */
    public void showOptionsMenu(Context context, PopupMenu.OnMenuItemClickListener listener,
            boolean isShortcutSectionEmpty) {
        // The inherited method returns the shown PopupMenu, and the sort mode item is taken out
        // when the shortcut section is empty.
        PopupMenu popupMenu = super.showOptionsMenu(context, listener);
        if (isShortcutSectionEmpty) {
            popupMenu.getMenu().
                    removeItem(R.id.app_tray_menu_option_sort_mode); // Remove sort mode item.
        }
    }

    /**
     * Sets side margins on the container, places the search bar with Layouter, and then runs the
     * inherited layout last.
     */
    @Override
    public void layout() {
        // Container.
        mContainer.setInnerMargin(mSideMargin, 0, mSideMargin, 0);

        // Search bar.
        Layouter.place(mSearchBarViewWrapper, 0.5f, 1.0f, this, 0.5f, 1.0f);

        super.layout();
    }

    @Override
    public void layoutHorizontalActionBar(float topLevelUiWidth) {
        // Bar width is the scene width minus the top-level UI width. The search bar loses two side
        // margins, so a 1080 width with a 24 margin gives 1032, and its height is kept.
        float actionBarWidth = mScene.getWidth() - topLevelUiWidth;

        // ActionBar.
        setSize(actionBarWidth, mActionBarHeight);
        // Container.
        mContainer.setSizeToParent();
        // Search bar.
        float searchBarSideMargin = mSideMargin * 2;
        mSearchBarViewWrapper.setSize(actionBarWidth - searchBarSideMargin, mSearchBarViewWrapper.getHeight());
    }

    @Override
    public void layoutVerticalActionBar(float topLevelUiWidth) {
        // ActionBar.
        setSize(mScene.getWidth() - topLevelUiWidth, mActionBarHeight);
        // Container.
        mContainer.setSizeToParent();
        // Search bar.
        float searchBarSideMargin = mSideMargin * 2;
        // The same width arithmetic as the horizontal case, computed inline from the scene width.
        mSearchBarViewWrapper.setSize(mScene.getWidth() - topLevelUiWidth - searchBarSideMargin, mSearchBarViewWrapper.getHeight());
    }

    @Override
    public void hide(boolean animate) {
        super.hide(animate);
        // After the inherited hide, focus is cleared and the keyboard hidden, unless the focus
        // gate is off.
        clearSearchBarFocus();
    }
}
