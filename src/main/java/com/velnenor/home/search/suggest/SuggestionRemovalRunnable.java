/*
 * Removes from the cache file every entry whose packageName is queued in the cache's
 * mSuggestionRemoveList. The queue is copied and emptied while holding that list's monitor, so
 * code adding names must lock the same list; the file read and write happen outside the lock. The
 * file is rewritten only when an entry matched, and its modification time is put back so the
 * 24-hour validity in SuggestionCache.isFileValid keeps counting from the original store.
 */
package com.velnenor.home.search.suggest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle removal of a suggestion from the background using a Runnable.
 */
public final class SuggestionRemovalRunnable implements Runnable {

    private final SuggestionCache mCache;

    public SuggestionRemovalRunnable(SuggestionCache suggestionCache) {
        mCache = suggestionCache;
    }

    @Override
    public void run() {
        SuggestionCache mSuggestionCache = mCache;
        List<String> strings;
        // The list's own monitor guards the snapshot and the clear as one step.
        synchronized (mSuggestionCache.mSuggestionRemoveList) {
            // With no file or nothing queued, the queue is emptied and the file is left untouched.
            if (!mSuggestionCache.mCacheFile.exists()
                    || mSuggestionCache.mSuggestionRemoveList.isEmpty()) {
                mSuggestionCache.mSuggestionRemoveList.clear();
                return;
            }
            // Names added after this point wait for the next run.
            strings = new ArrayList<>(mSuggestionCache.mSuggestionRemoveList);
            mSuggestionCache.mSuggestionRemoveList.clear();
        }
        // A read, parse or write failure leaves the file as it was, and the names taken above are
        // not requeued.
        try {
            String suggestionsString = FileUtils
                    .readFileToString(mSuggestionCache.mCacheFile, StandardCharsets.UTF_8);
            JSONObject suggestionObject = new JSONObject(suggestionsString);
            JSONArray suggestions = suggestionObject.getJSONArray("content");

            JSONArray newContent = new JSONArray();
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject suggestion = suggestions.getJSONObject(i);
                // An entry without a package name is kept, so it cannot stop the other removals.
                if (!strings.contains(suggestion.optString("packageName"))) {
                    newContent.put(suggestion);
                }
            }
            // Equal lengths mean no entry matched, so the write is skipped.
            if (newContent.length() != suggestions.length()) {
                suggestionObject.put("content", newContent);
                // Restore the last modified time
                long lastModified = mSuggestionCache.mCacheFile.lastModified();
                // The time read just before writing is restored afterwards, because the write
                // itself updates it.
                FileUtils.writeStringToFile(
                        mSuggestionCache.mCacheFile,
                        suggestionObject.toString(), StandardCharsets.UTF_8);
                SuggestionCache
                        .setLastModified(mSuggestionCache.mCacheFile, lastModified);
            }

        } catch (IOException | JSONException ignored) {
        }

    }
}
