package com.velnenor.home.search.binding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * An abstract implementation of {@link RecyclerView.ViewHolder}
 * for {@link com.velnenor.home.search.entry.SearchEntry}.
 */
public abstract class SearchEntryBinder extends RecyclerView.ViewHolder {

    /**
     * Creates a new {@link RecyclerView.ViewHolder} to represent a search entry.
     *
     * @param itemView The view associated with this {@link RecyclerView.ViewHolder}.
     */
    public SearchEntryBinder(View itemView) {
        super(itemView);
    }

    /**
     * Binds a {@link com.velnenor.home.search.entry.SearchEntry} to a search view.
     *
     * @param entry The {@link com.velnenor.home.search.entry.SearchEntry} to bind to the view.
     * @throws IllegalArgumentException If the {@link com.velnenor.home.search.entry.SearchEntry}
     *         is a wrong type.
     */
    public abstract void bind(SearchEntry entry);

    /**
     * isInstance accepts subclasses of entryType. A null entry fails the check, and then
     * entry.getClass() throws NullPointerException while building the message.
     */
    protected static void checkSearchEntryTypeAndThrow(SearchEntry entry,
            Class<? extends SearchEntry> entryType) throws IllegalArgumentException {
        if (!entryType.isInstance(entry)) {
            throw new IllegalArgumentException("Tried to bind search entry of type "
                    + entry.getClass().getSimpleName() + " to a " + entryType.getSimpleName());
        }
    }

}
