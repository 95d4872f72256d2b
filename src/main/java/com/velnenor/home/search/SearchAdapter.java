package com.velnenor.home.search;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.home.R;
import com.velnenor.home.search.binding.BinderFactory;
import com.velnenor.home.search.binding.ContactBinder;
import com.velnenor.home.search.binding.GenericSearchButtonBinder;
import com.velnenor.home.search.binding.LoadingBinder;
import com.velnenor.home.search.binding.LocalAppBinder;
import com.velnenor.home.search.binding.LocalOutOfBoxBinder;
import com.velnenor.home.search.binding.PersonalizeCardViewBinder;
import com.velnenor.home.search.binding.SearchEntryBinder;
import com.velnenor.home.search.binding.SmsBinder;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.search.suggest.SuggestionEntryViewDataBinder;
import com.velnenor.home.settings.UserSettings;

import java.security.InvalidParameterException;

/**
 * Adapter that holds the search entries shown in the search list.
 */
public class SearchAdapter extends RecyclerView.Adapter {

    private static final String TAG = "SearchAdapter";

    /**
     * Listener for the clicks on the suggestion views of the older search binders.
     */
    public interface SearchSuggestionEventListener {
        /**
         * An online suggestion or the Google Play search is clicked.
         *
         * @param query the query to search for
         * @param entry the clicked suggestion, or null
         * @param position the position in the list
         */
        void onSuggestionActivate(String query, SuggestionEntry entry, int position);

        /**
         * A local suggestion is clicked.
         *
         * @param id the id of the suggestion
         * @param position the position in the list
         */
        void onSuggestionActivate(int id, int position);

        /**
         * A local suggestion is long-clicked.
         *
         * @param id the id of the suggestion
         * @param view the clicked view
         */
        void onSuggestionLongClick(int id, View view);

        /**
         * The user declines online suggestions.
         */
        void onOnlineSuggestionsNoThanksButtonClick();

        /**
         * The user turns online suggestions on.
         */
        void onOnlineSuggestionsEnableButtonClick();
    }

    /**
     * The search entries to add to the recycler view.
     */
    public final SearchEntryContainer mSearchEntries = new SearchEntryContainer();

    /**
     * The single listener for all entries in this list.
     */
    SearchEntryEventListener mSearchEntryEventListener;

    /**
     * The number of columns the host grid can hold.
     */
    private final int mNbrOfSearchColumns;

    /**
     * The number of rows the host grid can hold.
     */
    private final int mNbrOfSearchRows;

    /**
     * The recycler view host.
     */
    private final RecyclerView mRecyclerView;

    /**
     * Factory for the view binders.
     */
    private final BinderFactory mViewBinderFactory;

    /**
     * To access user settings.
     */
    protected final UserSettings mUserSettings;

    /**
     * Wrapper around the searchable classes.
     */
    final SearchableModelsWrapper mSearchableModelsWrapper;

    /**
     * The size (both width and height) of search result icons.
     */
    private final int mIconSize;

    /**
     * The size of search result text.
     */
    private final int mTextSize;

    /**
     * Decides how many columns each entry spans.
     */
    final SpanSizeLookup mSpanSizeLookup;

    /**
     * Creates the search adapter.
     *
     * @param columns             The number of columns.
     * @param rows                The number of rows.
     * @param userSettings        User settings interface.
     * @param wrapper             The wrapper over the searchable classes.
     * @param recyclerView        The host.
     * @param iconSize            Size of the search result icons.
     * @param textSize            Size of the search result text.
     */
    SearchAdapter(int columns, int rows, UserSettings userSettings,
            SearchableModelsWrapper wrapper, RecyclerView recyclerView, int iconSize,
            int textSize) {
        // Stable ids must be switched on before any observer registers, because RecyclerView
        // rejects the change after that. In a constructor nothing can have registered yet.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has "
                    + "stable IDs while the adapter has registered observers.");
        } else {
            // Ids come from getItemId, so each entry's mUniqueId must be unique within the list.
            // Duplicate ids break RecyclerView's matching of views to entries.
            setHasStableIds(true);
        }

        mSpanSizeLookup = new SpanSizeLookup();
        mNbrOfSearchColumns = columns;
        mNbrOfSearchRows = rows;
        mViewBinderFactory = new BinderFactory();
        mUserSettings = userSettings;
        mSearchableModelsWrapper = wrapper;
        mRecyclerView = recyclerView;
        // With no item animator, inserted, removed and rebound entries appear at once, with no
        // change animations.
        mRecyclerView.setItemAnimator(null);
        mIconSize = iconSize;
        mTextSize = textSize;
    }

    @Override
    public final long getItemId(int position) {
        // Unlike getItemViewType, this does not check the position first. An out-of-range position
        // throws from the list.
        return mSearchEntries.get(position).mUniqueId;
    }

    /**
     * Should be called when the adapter is no longer used.
     */
    public void onDestroy() {
        mSearchEntryEventListener = null;
    }

    /**
     * Returns the id of the first search suggestion in the list.
     *
     * @return The id.
     */
    final int getFirstSearchSuggestionId() {
        LocalAppEntry entry = mSearchEntries.getFirstLocalSearchEntry();
        // Integer.MIN_VALUE means the list holds no local app result.
        return entry != null ? entry.suggestionId : Integer.MIN_VALUE;
    }

    /**
     * Checks if the entry for the provided position is an online search entry.
     *
     * @param position The position to check.
     * @return True if the provided position exists and holds an online search entry, otherwise
     * false.
     */
    public final boolean isOnlineSearchEntry(int position) {
        // The position is checked first because the list's get throws for a position outside
        // 0..count-1.
        SearchEntry entry = isPositionLegal(position) ? mSearchEntries.get(position) : null;
        return entry != null && entry.mType == SearchEntry.Type.ONLINE_SEARCH_RESULT;
    }

    /**
     * @return the number of columns in the grid
     */
    public final int getNumberOfColumns() {
        return mNbrOfSearchColumns;
    }

    @Override
    public final int getItemCount() {
        return mSearchEntries.getCount();
    }

    @Override
    public final int getItemViewType(int position) {
        SearchEntry entry = isPositionLegal(position) ? mSearchEntries.get(position) : null;
        // The view type is the Type ordinal, and onCreateViewHolder turns it back with
        // values()[viewType]. An illegal position gives -1, which onCreateViewHolder rejects.
        return entry == null ? -1 : entry.mType.ordinal();
    }

    /**
     * Checks that the provided position is a valid position inside the adapter.
     *
     * @param position The position to check.
     * @return True if the position is inside the adapter, else false.
     */
    public final boolean isPositionLegal(int position) {
        return position >= 0 && position < getItemCount();
    }

    /**
     * Manages the layout of the items in the recycler view. The layout of the items will be
     * different depending on the type of search entry that is being shown.
     */
    private final class SpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        /**
         * App and contact results take one cell each, and every other type fills a whole row. For
         * example, with 4 columns, four app results share a row and a heading takes a row of its
         * own.
         */
        @Override
        public final int getSpanSize(int position) {
            if (isPositionLegal(position)) {
                SearchEntry.Type type = mSearchEntries.get(position).mType;

                switch (type) {
                    case LOCAL_APP_SEARCH_RESULT:
                    case CONTACTS:
                        return 1;

                    case SMS:
                    case LOCAL_HEADING:
                    case LOCAL_OUT_OF_BOX:
                    case ONLINE_HEADING:
                    case SMS_HEADING:
                    case CONTACTS_HEADING:
                    case ONLINE_SEARCH_RESULT:
                    case FACEBOOK_PROMOTED_RESULT:
                    case SEARCH_ON_WEB_BUTTON:
                    case SEARCH_ON_GOOGLE_PLAY_BUTTON:
                    case LOADING_INDICATOR:
                    case RECOMMENDATIONS_CARD:
                    case PERSONALIZE_CARD_SMALL:
                    case PERSONALIZE_CARD_LARGE:
                        return mNbrOfSearchColumns;

                    default:
                        break;
                }
            }

            // An illegal position, or a type with no case above, falls back to a single cell.
            return 1;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchEntryBinder viewBinder = null;

        // Check that the view type is legal
        if (viewType < 0 || viewType >= SearchEntry.Type.values().length) {
            Log.e(TAG, "Tried to instantiate illegal type: " + viewType);
            return null;
        }

        SearchEntry.Type type = SearchEntry.Type.values()[viewType];
        // The listener is handed to each binder when it is created. A later change to
        // mSearchEntryEventListener, including clearing it in onDestroy, does not reach holders
        // that already exist. Holders created while it is null get no listener.
        SearchEntryEventListener listener = mSearchEntryEventListener;
        int iconSize = mIconSize;
        int textSize = mTextSize;

        switch (type) {
            case LOCAL_HEADING:
                viewBinder = BinderFactory.createHeadingViewHolder(parent, textSize, false, true);
                break;

            case LOCAL_APP_SEARCH_RESULT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_icon_label_item, parent, false);
                viewBinder = new LocalAppBinder(view, listener, iconSize, textSize);
                break;
            }

            case LOCAL_OUT_OF_BOX: {
                Context context = parent.getContext();
                Resources resources = context.getResources();
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.search_local_out_of_box, parent, false);
                // The header size is derived from the result text size and applied in pixels, so
                // it scales with mTextSize.
                int headerTextSize = BinderFactory.calculateHeaderTextSize(resources, textSize);
                ((TextView) view.findViewById(R.id.home_search_local_out_of_box_text))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                viewBinder = new LocalOutOfBoxBinder(view);
                break;
            }

            case ONLINE_HEADING:
            case CONTACTS_HEADING:
                viewBinder = BinderFactory.createHeadingViewHolder(parent, textSize, true, true);
                break;

            case SMS_HEADING:
                viewBinder = BinderFactory.createHeadingViewHolder(parent, textSize, true, false);
                break;

            case CONTACTS: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_icon_label_item, parent, false);
                viewBinder = new ContactBinder(view, listener, iconSize, textSize);
                break;
            }

            case SMS: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_sms_item, parent, false);
                viewBinder = new SmsBinder(view, listener, iconSize);
                break;
            }

            case ONLINE_SEARCH_RESULT:
            case FACEBOOK_PROMOTED_RESULT: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.online_search_suggestion_item, parent, false);
                viewBinder = new SuggestionEntryViewDataBinder(view, listener);
                break;
            }

            case SEARCH_ON_WEB_BUTTON:
            case SEARCH_ON_GOOGLE_PLAY_BUTTON: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.generic_search_button, parent, false);
                viewBinder = new GenericSearchButtonBinder(view, listener);
                break;
            }

            case LOADING_INDICATOR: {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading_suggestion_item, parent, false);
                viewBinder = new LoadingBinder(view);
                break;
            }

            case RECOMMENDATIONS_CARD:
            case PERSONALIZE_CARD_SMALL:
            case PERSONALIZE_CARD_LARGE: {
                Context context = parent.getContext();
                Resources resources = context.getResources();
                // Only the large personalize card has its own layout. The recommendations card
                // reuses the small layout, and its icon and description are replaced below.
                View view = LayoutInflater.from(context)
                        .inflate(type == SearchEntry.Type.PERSONALIZE_CARD_LARGE
                                ? R.layout.search_personalize_card_large
                                : R.layout.search_personalize_card, parent, false);
                // The description is sized like the out-of-box header, in pixels derived from
                // textSize.
                int headerTextSize = BinderFactory.calculateHeaderTextSize(resources, textSize);
                TextView description =
                        (TextView) view.findViewById(R.id.search_personalize_card_description);
                description.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize);
                if (type == SearchEntry.Type.RECOMMENDATIONS_CARD) {
                    ((ImageView) view.findViewById(R.id.search_personalize_card_icon))
                            .setImageResource(R.drawable.search_oob_recommendations);
                    description.setText(
                            R.string.search_personalize_card_recommendations_description);
                }
                // The boolean tells the binder whether this is the recommendations card rather
                // than a personalize card.
                viewBinder = new PersonalizeCardViewBinder(view, listener,
                        type == SearchEntry.Type.RECOMMENDATIONS_CARD);
                break;
            }

            default:
                // This is reached by any Type value that has no case above, even though it passed
                // the range check.
                throw new IllegalArgumentException("Unknown type: " + type.toString());
        }

        return viewBinder;
    }

    /**
     * Binds to the view given a position in the list.
     * @param holder The view holder to bind to the view.
     * @param position The position in the list.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder made by onCreateViewHolder is a SearchEntryBinder.
        SearchEntryBinder dataBinder = (SearchEntryBinder) holder;
        SearchEntry entry = mSearchEntries.get(position);

        // A rejected entry is logged and does not crash the list. The view keeps whatever the
        // binder had set before it threw.
        try {
            dataBinder.bind(entry);
        } catch (InvalidParameterException e) {
            Log.e(TAG, "Binding error.", e);
        }
    }
}
