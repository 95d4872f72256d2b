/*
 * Fetches online app recommendations on a background AsyncTask and hands them to a
 * SuggestionRequestCallback. request cancels any running task and starts a SearchTask at the
 * stored page. The task builds an AppMetadataQuery, fetches pages over HTTPS with the decrypted
 * key and parses each body with AppMetadataParser. It filters the results with
 * OnlineSuggestionsModel.filterInstalledApps and drops packages already shown or dismissed, until
 * enough remain. It reports its list and next page through RequesterCallback, which stores the
 * page in mPage so the following request continues from there; mRequesting stays true until that
 * callback or cancel clears it.
 */
package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.sonyericsson.home.R;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeTrafficStats;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.IOUtils;

/**
 * Returns the result of an online recommendation request
 */
public final class AppMetadataRequester implements Requester {

    /**
     * Applied to both the connect and the read timeout, so one attempt may wait up to 15000 ms for
     * each.
     */
    static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
    private SearchTask mSearchTask;
    boolean mRequesting;
    /**
     * Server page the next task starts from; it is kept between requests and only written by the
     * task callback.
     */
    int mPage = 0;

    @Override
    public void request(Context context, List<SuggestionEntry> existingEntries,
            final SuggestionRequestCallback callback) {
        // Cancelling first leaves at most one unfinished task started by this requester.
        cancel();
        mRequesting = true;
        // The callback is created before its task exists, so it reads its own task through this
        // one-element holder, filled in before execution starts.
        final SearchTask[] task = new SearchTask[1];
        mSearchTask = new SearchTask(context, existingEntries, mPage, new RequesterCallback() {
            @Override
            public void onRequestFinished(int page, List<SuggestionEntry> suggestionEntries) {
                // A task that a newer task has replaced reports nothing.
                if (mSearchTask != null && mSearchTask != task[0]) {
                    return;
                }
                // The page only advances through this callback. A cancelled task also reports the
                // page it had reached, unless a newer task has replaced it.
                mPage = page;
                callback.onSuggestionRequestCompleted(suggestionEntries);
                mRequesting = false;
            }
        });
        task[0] = mSearchTask;
        // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        // A finished task is left in place and mRequesting is not touched; only a pending or
        // running task is cancelled.
        if (mSearchTask != null && mSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(true) may interrupt the worker thread; the page loop also checks isCancelled,
            // and the task then reports through onCancelled.
            mSearchTask.cancel(true);
            mSearchTask = null;
            mRequesting = false;
        }
    }

    @Override
    public boolean isRequesting() {
        return mRequesting;
    }

    interface RequesterCallback {
        void onRequestFinished(int page, List<SuggestionEntry> suggestionEntries);
    }

    private static final class SearchTask extends AsyncTask<Void, Void, List<SuggestionEntry>> {
        @SuppressLint("StaticFieldLeak")
        private final Context mContext;
        private final int mMinimumAmountToFetch;
        private final List<SuggestionEntry> mExistingEntries;
        private final RequesterCallback mCallback;
        private final String mApiKey;
        private int mPage;

        public SearchTask(Context context, List<SuggestionEntry> existingEntries, int page,
                RequesterCallback callback) {
            // Holds the application context so the task does not keep the caller's context alive
            // while it runs.
            mContext = context.getApplicationContext();
            mCallback = callback;
            mPage = page;
            Resources res = context.getResources();
            // The minimum is both the target count of kept entries and the page size sent to the
            // server.
            mMinimumAmountToFetch =
                    res.getInteger(R.integer.search_min_number_online_recommendations);
            mExistingEntries = existingEntries;
            // The key is decrypted here, on the thread that builds the task, and ApiConstants
            // caches it for later tasks.
            mApiKey = ApiConstants.getKey(context);
        }

        @Override
        protected List<SuggestionEntry> doInBackground(Void... params) {
            return loadRecommendations();
        }

        private List<SuggestionEntry> loadRecommendations() {
            List<SuggestionEntry> recommendations = new ArrayList<>(mMinimumAmountToFetch);
            AppMetadataQuery query =
                    new AppMetadataQuery(mContext, "recommend");
            query.mQueryParts.put("size", String.valueOf(mMinimumAmountToFetch));

            DismissedAppManager dismissedAppManager =
                    StorageManager.getDismissedAppManager(mContext);
            List<String> dismissedRecommendations =
                    dismissedAppManager.mStorage.getDismissedRecommendations();
            // Package names to skip, the ones already shown plus the stored dismissed ones;
            // contains on this list is a linear scan.
            List<String> existingPackageNames =
                    new ArrayList<>(mExistingEntries.size() + dismissedRecommendations.size());
            existingPackageNames.addAll(convertToPackageNames(mExistingEntries));
            existingPackageNames.addAll(dismissedRecommendations);

            // Tags this thread's network traffic for TrafficStats; the returned earlier tag is put
            // back in the finally block.
            int previousTag = HomeTrafficStats.getAndSetThreadStatsTag(11);

            try {
                // Fetch data from server until <minimum amount> entries have been retrieved.
                // Response data is filtered by app-installed and dismissed apps filter
                // which may reduce the fetched entries to fewer than <minimum amount> entries.
                // Also limit the number of requests to ensure we
                // do not request too many times in the worst case.
                boolean done =
                        recommendations.size() >= mMinimumAmountToFetch || isCancelled();

                // At most 25 pages per run. Example: with a minimum of 10 and three new entries
                // left per page after filtering, the loop fetches four pages and keeps 12 entries,
                // since a page is added whole before the count is checked.
                for (int i = 0; !done && i < 25; i++) {
                    query.mQueryParts.put("page", String.valueOf(mPage));
                    List<SuggestionEntry> entries = null;
                    // fetch never returns null, so the retry loop ends at the first call that does
                    // not throw; failures sleep 100, 200 and 300 ms, and the fourth failure
                    // rethrows to the outer catch.
                    int retry = 0;
                    // Retry on IOException, sleep increasingly
                    // longer intervals between each try.
                    // Retry a maximum of 3 times.
                    do {
                        try {
                            entries = fetch(query);
                        } catch (IOException e) {
                            if (++retry > 3) {
                                throw e;
                            }
                            SystemClock.sleep(100 * retry);
                        }
                    } while (entries == null);

                    // An empty list also comes from a non-200 response, a body read after
                    // cancelling, or JSON that fails before any entry is parsed, and each ends
                    // paging the same way.
                    if (entries.isEmpty()) {
                        // Searching has reached end of list
                        done = true;
                    } else { // Filter the result to exclude already-downloaded app-suggestions
                        entries = OnlineSuggestionsModel.filterInstalledApps(mContext,
                                entries);

                        // If existing entries is empty there is no need do loop though entries.
                        // Just add all entries from fetched list
                        if (existingPackageNames.isEmpty()) {
                            recommendations.addAll(entries);
                        } else {
                            for (SuggestionEntry entry : entries) {
                                if (!existingPackageNames.contains(entry.mPackageName)) {
                                    recommendations.add(entry);
                                }
                            }
                        }
                        // The page advances only after a non-empty page, so a run that ends on an
                        // empty page leaves mPage pointing at it.
                        mPage++;

                        done = recommendations.size() >= mMinimumAmountToFetch || isCancelled();
                    }
                }
            } catch (InterruptedIOException | UnknownHostException | SSLHandshakeException | ConnectException | NoRouteToHostException e) {
                Log.i("AppMetadataRequester", "AppMetaData fetch failed", e);
            } catch (IOException e) {
                Log.w("AppMetadataRequester", "AppMetaData fetch failed", e);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            } finally {
                TrafficStats.setThreadStatsTag(previousTag);
            }
            return recommendations;
        }

        private static List<String> convertToPackageNames(List<SuggestionEntry> list) {
            List<String> packages = new ArrayList<>(list.size());
            for (SuggestionEntry entry : list) {
                packages.add(entry.mPackageName);
            }
            return packages;
        }

        /**
         * Submits the search requests and fetches the search result.
         *
         * @param query : the query including the query type and query parameters
         * @return the suggestion entry list based on the input search query
         * @throws IOException if http connection fail or interrupted
         */
        private List<SuggestionEntry> fetch(AppMetadataQuery query) throws IOException {
            List<SuggestionEntry> result = null;
            HttpsURLConnection con = null;
            try {
                URL endpoint = new URL(createURL(query).toString());

                String apiKey = mApiKey;
                con = (HttpsURLConnection) endpoint.openConnection();
                con.setRequestMethod("GET");
                Locale locale = Locale.getDefault();
                // Sends language and country joined by an underscore, for example en_US.
                con.addRequestProperty("Accept-Language",
                        locale.getLanguage() + "_" + locale.getCountry());
                con.addRequestProperty("Api-Key", apiKey);
                con.setConnectTimeout(TIMEOUT);
                con.setReadTimeout(TIMEOUT);
                con.connect();

                final int respCode = con.getResponseCode();
                // Any other status yields an empty list, which the page loop treats as the end of
                // the results.
                if (respCode == HttpURLConnection.HTTP_OK) {
                    result = readData(con);
                }
            } finally {
                // Disconnects whether the request succeeded or threw.
                if (con != null) {
                    con.disconnect();
                }
            }
            return result != null ? result : Collections.<SuggestionEntry>emptyList();
        }

        private List<SuggestionEntry> readData(HttpsURLConnection con) throws IOException {
            List<SuggestionEntry> result = null;
            try (InputStream in = con.getInputStream()) {
                final String data = IOUtils.toString(in, StandardCharsets.UTF_8);
                // The body is always read in full, but parsing is skipped once the task is
                // cancelled.
                if (!isCancelled()) {
                    result = AppMetadataParser.parse(data);
                }
            }
            return result != null ? result : Collections.<SuggestionEntry>emptyList();
        }

        private Uri createURL(AppMetadataQuery query) {
            Uri.Builder b = new Uri.Builder();
            b.scheme("https").authority(query.mURL).appendPath("v1").appendPath("apps")
                    .appendPath(query.mQueryType);

            // mnc is added only together with mcc, because Country sets both from the same SIM
            // operator value.
            if (query.mCountry.mcc != null) {
                b.appendQueryParameter("mcc", query.mCountry.mcc);
                b.appendQueryParameter("mnc", query.mCountry.mnc);
            }

            if (query.mCountry.cc != null) {
                b.appendQueryParameter("cc", query.mCountry.cc);
            }

            for (Map.Entry<String, String> e : query.mQueryParts.entrySet()) {
                b.appendQueryParameter(e.getKey(), e.getValue());
            }

            return b.build();
        }

        @Override
        protected void onPostExecute(List<SuggestionEntry> result) {
            // Runs on the main thread and reports the page after the last non-empty one.
            mCallback.onRequestFinished(mPage, result);
        }

        /**
         * The partial list is discarded; the page reached so far is still reported.
         */
        @Override
        protected void onCancelled(List<SuggestionEntry> suggestionEntries) {
            // Report an empty result
            mCallback.onRequestFinished(mPage, Collections.<SuggestionEntry>emptyList());
        }
    }
}
