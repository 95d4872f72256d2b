package com.velnenor.home.search.suggest;

import android.content.Context;

import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * A cache for Erabu suggestions.
 * Will use a promotions request as fallback if cache is empty.
 */
public class ErabuCache extends SuggestionCache {
    private static final String TAG = ErabuCache.class.getSimpleName();

    /**
     * Held weakly so the cache can be collected once no caller keeps it. getInstance then builds a
     * fresh one.
     */
    private static WeakReference<ErabuCache> sInstance = null;

    private final Requester mRequester = new ErabuPromotionsRequester();

    private ErabuCache(Context context) {
        super(context);
    }

    /**
     * @param context The context to use if a new instance has to be created
     * @return The static instance of {@code ErabuCache}
     */
    public static ErabuCache getInstance(Context context) {
        // The check and the creation both happen under the lock, so callers that race here all get
        // the same instance.
        synchronized (INSTANCE_LOCK) {
            ErabuCache instance;

            if (sInstance == null) {
                instance = createCache(context);
            } else {
                instance = sInstance.get();
                if (instance == null) {
                    instance = createCache(context);
                }
            }
            return instance;
        }
    }

    /**
     * Create a new instance and register a weak reference.
     * @param context The application context to use
     * @return The newly created ErabuCache instance
     */
    private static ErabuCache createCache(Context context) {
        ErabuCache instance = new ErabuCache(context);
        sInstance = new WeakReference<>(instance);
        return instance;
    }

    @Override
    protected ArrayList<SuggestionEntry> readSuggestions(File suggestionsFile) {
        ArrayList<SuggestionEntry> suggestions = new ArrayList<>();

        // A missing or unreadable file gives an empty list. cacheRequestCompleted treats that like
        // an empty cache and falls back to an online request.
        try {
            String jsonSuggestions =
                    FileUtils.readFileToString(suggestionsFile, StandardCharsets.UTF_8);
            suggestions.addAll(AppMetadataParser.parse(
                    jsonSuggestions, SearchEntry.Type.ERABU_PROMOTED_ENTRY));
        } catch (IOException e) {
            // Failed to read file, just return the empty list
        }
        return suggestions;
    }

    @Override
    protected String getFilePath() {
        return mRootPath != null ? mRootPath + File.separator + "erabu" : null;
    }

    /**
     * Cancelling makes the requester report an empty list to any callback still waiting.
     */
    public void cleanUp() {
        mRequester.cancel();
    }

    @Override
    protected void cacheRequestCompleted(final Context context,
            final List<SuggestionEntry> cachedSuggestions,
            final SuggestionRequestCallback callback) {
        // Every branch calls the callback exactly once: with the cached list, with the online
        // result, or with an empty list when no request can be made.
        if (cachedSuggestions != null && !cachedSuggestions.isEmpty()) {
            // There is a list of cached suggestions
            callback.onSuggestionRequestCompleted(cachedSuggestions);
        } else if (OnlineSuggestions.canPerformRequest(context, mRequester)) {
            mRequester.request(context, null,
                    new SuggestionRequestCallback() {
                        @Override
                        public void onSuggestionRequestCompleted(
                                List<SuggestionEntry> searchHits) {
                            // Only a non-empty result is stored, so an empty or failed fetch never
                            // reaches store().
                            if (searchHits != null && !searchHits.isEmpty()) {
                                // We have a list of recommendations
                                ErabuCache.this.store(searchHits);
                                callback.onSuggestionRequestCompleted(searchHits);
                            } else {
                                // We have no recommendation, return an empty list
                                callback.onSuggestionRequestCompleted(Collections.emptyList());
                            }
                        }
                    });
        } else {
            callback.onSuggestionRequestCompleted(Collections.emptyList());
        }
    }
}
