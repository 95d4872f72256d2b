package com.velnenor.home.search.binding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Can be used to bind search data to a view.
 * <br><b>All views to be bound to data must be a subclass to this class!</b>
 */
public abstract class SearchViewDataBinder extends RecyclerView.ViewHolder {

    /**
     * Default constructor.
     * @param itemView the view represented
     */
    public SearchViewDataBinder(View itemView) {
        super(itemView);
    }

    /**
     * Carries out the actual data binding.
     * @param searchEntry entry with data to bind for this view.
     * @throws IllegalArgumentException if <code>searchEntry</code> is not of a type this view can bind.
     */
    public abstract void bind(SearchEntry searchEntry) throws IllegalArgumentException;

    /**
     * Helper method to check if <code>searchEntry</code> is of type <code>clazz</code>. Throws {@link IllegalArgumentException}
     * if not.
     * @param searchEntry the search entry to check.
     * @param clazz the type to check with.
     * @throws IllegalArgumentException if <code>searchEntry</code> is not of type <code>clazz</code>.
     */
    static protected void checkSearchEntryTypeAndThrow(SearchEntry searchEntry, Class<? extends SearchEntry> clazz) throws IllegalArgumentException {
        // Subclasses of clazz also pass. A null entry fails this check, and the getClass() call in
        // the message then throws NullPointerException instead.
        if (!clazz.isInstance(searchEntry)) {
            throw new IllegalArgumentException("Tried to bind search entry of type " + searchEntry.getClass().getSimpleName() + " to a " + clazz.getSimpleName());
        }
    }
}
