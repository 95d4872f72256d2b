package com.velnenor.home.customization;

import android.os.AsyncTask;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

import java.util.List;

/**
 * Helper for finding the location of an item in a module (Desktop or Stage).
 */
public final class CustomizedLocationFinder {

    /**
     * Attempts to find the location of the first item matching the supplied
     * package name in the supplied customization.
     *
     * @param packageName
     *            the package name to look for. Must be non-null.
     * @param customization
     *            the customization to use for looking up the package name
     * @param callback
     *            the callback used for the result
     */
    public static void findLocation(String packageName,
            PageViewCustomization customization, FindLocationCallback callback) {
        // Lookups run one at a time on a shared single-thread executor. The callback runs on the
        // main thread through onPostExecute.
        new LookupTask(packageName, customization, callback).executeOnExecutor(
                HomeApplication.getSingleThreadExecutor());
    }

    /**
     * Callback for {@link CustomizedLocationFinder#findLocation(String, PageViewCustomization, FindLocationCallback)}
     */
    public interface FindLocationCallback {
        /**
         * Called when lookup is done.
         *
         * @param item
         *            an item matching the package name, or null if none was
         *            found. If the returned item is a folder item, navigate
         *            into the folder to find the item for that package name.
         */
        void onLocationFound(Item item);
    }

    /**
     * Background task for looking up an item's location.
     */
    private static final class LookupTask extends AsyncTask<Void, Void, Item> {

        private final FindLocationCallback mCallback;

        private final PageViewCustomization mCustomization;

        private final String mPackageName;

        public LookupTask(String packageName, PageViewCustomization customization,
                FindLocationCallback callback) {
            mPackageName = packageName;
            mCustomization = customization;
            mCallback = callback;
        }

        @Override
        protected Item doInBackground(Void... params) {
            // Apply the customization to populate the items
            mCustomization.setCheckIfInstalled();
            // Fills the item list on this background thread. The boolean result is ignored, and
            // items are read regardless.
            mCustomization.applyCustomization();
            List<Item> items = mCustomization.getItems();
            // The first match in list order wins. A match inside a folder returns the folder, as
            // the callback contract states.
            for (Item item : items) {
                // Check if we have a folder item
                if (item instanceof FolderItem) {
                    // If this is a folder we need to go deeper
                    FolderItem folder = (FolderItem) item;
                    // Run through the items in the folder
                    List<Item> folderItems = mCustomization.getFolderItems(folder);
                    for (Item folderItem : folderItems) {
                        // Only one folder level is searched. A nested folder matches only by its
                        // own package name.
                        if (mPackageName.equals(folderItem.getPackageName())) {
                            return item;
                        }
                    }
                } else {
                    // mPackageName must be non-null or equals throws here. Item package names may
                    // be null.
                    if (mPackageName.equals(item.getPackageName())) {
                        return item;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Item item) {
            mCallback.onLocationFound(item);
        }

    }

}
