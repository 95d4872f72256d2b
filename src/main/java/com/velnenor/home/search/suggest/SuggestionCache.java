package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs cache operations on suggetions fetched from the server.
 */
public final class SuggestionCache {

    /**
     * A cache file one day old or older is treated as stale.
     */
    private static final long MAX_SUGGESTION_AGE = TimeUnit.DAYS.toMillis(1);
    /**
     * Weak reference, so the instance can be collected once no caller holds it. getInstance then
     * builds a new one for the same file.
     */
    private static WeakReference<SuggestionCache> sInstance;
    protected static final Object INSTANCE_LOCK = new Object();

    final File mCacheFile;
    /**
     * Package names waiting for SuggestionRemovalRunnable, which locks on this list.
     */
    public final ArrayList<String> mSuggestionRemoveList = new ArrayList<>();

    private SuggestionCache(Context context, String cacheFileName) {
        mCacheFile = new File(context.getCacheDir(), cacheFileName);
    }

    public static SuggestionCache getInstance(Context context) {
        // The lock keeps concurrent callers from creating two instances.
        synchronized (INSTANCE_LOCK) {
            SuggestionCache cache;
            if (sInstance == null) {
                cache = createCache(context);
            } else {
                cache = sInstance.get();
                if (cache == null) {
                    cache = createCache(context);
                }
            }
            return cache;
        }
    }

    private static SuggestionCache createCache(Context context) {
        // The file is named "suggestions" inside the app cache directory.
        SuggestionCache cache = new SuggestionCache(context, "suggestions");
        sInstance = new WeakReference<>(cache);
        return cache;
    }

    /**
     * Store entries from the given list to the cache file in a background thread.
     *
     * Entries already in a valid cache file are kept, new entries with the same package name
     * are skipped.
     *
     * @param newEntries List of apps to handle.
     */
    @SuppressLint("StaticFieldLeak")
    public void store(List<SuggestionEntry> newEntries) {
        // Copy the list for use in the background task.
        final List<SuggestionEntry> suggestionsCopy = new ArrayList<>(newEntries);
        // The file work runs on the storage executor, off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    // Create a JSON array from the new entries.
                    JSONArray newContent = new JSONArray();
                    for (SuggestionEntry entry : suggestionsCopy) {
                        JSONObject object = new JSONObject();
                        object.put("genre", entry.mGenre);
                        object.put("rating", entry.mRating);
                        object.put("packageName", entry.mPackageName);
                        object.put("title", entry.mLabel);
                        JSONArray linksArray = new JSONArray();
                        JSONObject linkObject = new JSONObject();
                        linkObject.put("rel", "iconUrl");
                        linkObject.put("href", entry.mIconUrl);
                        linksArray.put(linkObject);
                        object.put("links", linksArray);
                        newContent.put(object);
                    }

                    // -1 means no valid earlier file existed, so there is no timestamp to restore.
                    long lastModified = -1;
                    // If a cache file already exists, combine it with the new entries.
                    // Compare the array contents with the packageNames as keys, skip any existing.
                    if (mCacheFile.exists() && isFileValid(mCacheFile)) {
                        // Read before rewriting, so adding entries does not extend the one-day
                        // validity of the cache.
                        lastModified = mCacheFile.lastModified();
                        try {
                            String fileJson = FileUtils
                                    .readFileToString(mCacheFile, StandardCharsets.UTF_8);
                            JSONObject fileObject = new JSONObject(fileJson);
                            JSONArray fileContentArray = fileObject.getJSONArray("content");
                            // Entries already in the file win over new ones with the same package
                            // name.
                            newContent = concatArraysWithUniqueEntries(fileContentArray, newContent);
                        } catch (JSONException e) {
                            // The existing file cannot be parsed; replace it with the new entries.
                            lastModified = -1;
                        }
                    }

                    // Rebuild and overwrite the cache file.
                    JSONObject root = new JSONObject();
                    root.put("content", newContent);
                    FileUtils.writeStringToFile(
                            mCacheFile,
                            root.toString(), StandardCharsets.UTF_8);
                    if (lastModified != -1) {
                        // Restore the last modified time from any previous file that was updated
                        setLastModified(mCacheFile, lastModified);
                    }

                } catch (IOException | JSONException ignored) {
                }
                // IO and JSON errors are swallowed; the caller gets no sign that storing failed.
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Example: main [a, b] and extra [b, c] give [a, b, c], keeping main's b. Duplicates inside
     * extra are dropped as well, because the check runs against the growing result. mainArray is
     * copied through toString and left unchanged. An entry without packageName throws
     * JSONException.
     */
    static JSONArray concatArraysWithUniqueEntries(JSONArray mainArray, JSONArray extraArray)
            throws JSONException {
        JSONArray newContent = new JSONArray(mainArray.toString());
        for (int i = 0; i < extraArray.length(); i++) {
            JSONObject extraEntry = extraArray.getJSONObject(i);
            String extraPack = extraEntry.getString("packageName");
            boolean contains = false;
            for (int j = 0; j < newContent.length(); j++) {
                JSONObject mainEntry = newContent.getJSONObject(j);
                if (extraPack.equals(mainEntry.getString("packageName"))) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                newContent.put(extraEntry);
            }
        }
        return newContent;
    }

     static void setLastModified(File file, long date) {
        // The return value of setLastModified is ignored.
        file.setLastModified(date);
     }

    void deleteSuggestionData() {
         // Also logs when the file was already missing.
         if (!mCacheFile.delete()) {
            Log.e("SuggestionCache", "Couldn't delete suggestions " + mCacheFile);
         }
    }

    /**
     * Read locally cached suggestions from disk.
     *
     * @return List of cached suggestions.
     */
    static ArrayList<SuggestionEntry> readSuggestions(File suggestionsFile) {
        List<SuggestionEntry> parsedSuggestionList = new ArrayList<>();
        try {
            String json = FileUtils.readFileToString(suggestionsFile, StandardCharsets.UTF_8);
            parsedSuggestionList.addAll(AppMetadataParser.parse(json));
        } catch (IOException e) {
        }
        // An IOException yields an empty list, never null.
        return new ArrayList<>(parsedSuggestionList);
    }

    /**
     * Checks if a locally cached file exists and is valid (no older than 24 hours).
     * @param file A file.
     * @return True if the file exists and is no older than 24 hours, false if it exists and
     * is too old, or doesn't exist.
     */
    static boolean isFileValid(File file) {
        long lastModified = file.lastModified();
        // Strictly under 24 hours. A missing file reports lastModified 0 and so counts as invalid.
        return System.currentTimeMillis() - lastModified < MAX_SUGGESTION_AGE;
    }
}
