package com.velnenor.home.search.suggest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.search.entry.ErabuSuggestionsEntry;
import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.TrackingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link Requester} for Erabu. Will load app recommendations and the categories from the server.
 * The items fetched from the server are filtered based on if user has the app installed or not.
 */
public class ErabuPromotionsRequester implements Requester {
    /**
     * Used for both connect and read on every connection. One attempt can block up to 10 s to
     * connect plus 10 s for each read.
     */
    private final static int TIMEOUT_MS = (int)TimeUnit.SECONDS.toMillis(10);
    private final static String TAG = ErabuPromotionsRequester.class.getName();

    /**
     * Static. Registration runs only while this is null, so after one success every later task,
     * from any instance, goes straight to fetching categories.
     */
    private static String mCategoriesUrl = null;
    private LoadPromotionsTask mLoadTask;

    private boolean mRequesting;

    /**
     * Requester completion callback.
     */
    interface RequesterCallback {
        /**
         * All parts of the request have completed.
         * @param entries The resulting suggestions, can be an empty list if failed
         */
        void onRequestFinished(List<SuggestionEntry> entries);
    }

    @Override
    public void request(
            Context context, List<SuggestionEntry> existingEntries, SuggestionRequestCallback callback) {
        cancel();
        mRequesting = true;
        run(context, callback);
    }

    private void run(final Context context, final SuggestionRequestCallback callback) {
        // The callback runs on the main thread through onPostExecute or onCancelled. mRequesting
        // is cleared only after the caller has been notified.
        final LoadPromotionsTask[] task = new LoadPromotionsTask[1];
        mLoadTask = new LoadPromotionsTask(context, new RequesterCallback() {
            @Override
            public void onRequestFinished(List<SuggestionEntry> entries) {
                // A task that a newer task has replaced reports nothing.
                if (mLoadTask != null && mLoadTask != task[0]) {
                    return;
                }
                callback.onSuggestionRequestCompleted(entries);
                mRequesting = false;
            }
        });
        task[0] = mLoadTask;
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        // Only an unfinished task is cancelled. cancel(true) interrupts the worker, and the result
        // then goes to onCancelled, which reports an empty list.
        if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            mLoadTask.cancel(true);
            mLoadTask = null;
            mRequesting = false;
        }
    }

    @Override
    public boolean isRequesting() {
        return mRequesting;
    }

    /**
     * Decides if we should try the same request again or not
     *
     * A request will be retried if the request previously returned any response
     * other than 200 (success), for at most 5 retries.
     *
     * @param responseCode the server response code returned by the latest request
     * @param attemptsCounter the number of attempts that has been made for a request
     * @return true if the same request should be retried, otherwise false
     */
    private static boolean shouldRetry(int responseCode, int attemptsCounter) {
        // attemptsCounter starts at 1, so a retry can follow attempts 1 through 5. That is at most
        // 6 requests in total.
        return responseCode != HttpURLConnection.HTTP_OK && attemptsCounter <= 5;
    }

    /**
     * Calculates the delay in milliseconds to sleep before retrying a request.
     *
     * @param attemptsCounter the number of attempts that has been made for a request
     * @return the delay to sleep before retrying a request
     */
    private static int calculateBackoffDelay(int attemptsCounter) {
        // Attempts 1 to 5 give 100, 200, 400, 800 and 1600 ms, so there is 3100 ms of sleep before
        // the sixth request.
        return 100 << (attemptsCounter-1); // 100*2^(attemptsCounter-1)
    }

    /**
     * Separate AsyncTask for loading promotions from Erabu.
     */
    private static class LoadPromotionsTask extends AsyncTask<Void, Void, ArrayList<SuggestionEntry>> {

        private final Context mContext;
        private final RequesterCallback mCallback;

        public LoadPromotionsTask(Context context, RequesterCallback callback) {
            mContext = context;
            mCallback = callback;
        }

        @Override
        protected ArrayList<SuggestionEntry> doInBackground(Void... params) {
            // A JSON or IO failure anywhere leaves the list empty, because it is only replaced
            // when getItems returns. The callback therefore always gets a list.
            List<String> categoriesListUrl = null;
            ArrayList<SuggestionEntry> recommendationsList = new ArrayList<>();
            boolean result = true;
            try {
                // A failed registration skips the category fetch and gives an empty result. The
                // next task tries to register again.
                if (mCategoriesUrl == null) {
                    result = registerForErabu();
                }
                if (result) {
                    categoriesListUrl = getCategories();
                }
                if (categoriesListUrl != null && !categoriesListUrl.isEmpty()) {
                    // Apps that are already installed are removed from the server list before it
                    // is returned.
                    recommendationsList = OnlineSuggestions
                            .filterInstalledApps(mContext, getItems(categoriesListUrl));
                }
            } catch (JSONException e) {
                TrackingUtil.trackException(e);
                Log.e(TAG, "Exception while parsing json from Erabu server.", e);
            } catch (IOException e) {
                TrackingUtil.trackException(e);
                Log.e(TAG, "IOException while getting recommendations from Erabu server.", e);
            }
            return recommendationsList;
        }

        @Override
        protected void onPostExecute(ArrayList<SuggestionEntry> suggestionEntries) {
            mCallback.onRequestFinished(suggestionEntries);
        }

        @Override
        protected void onCancelled(ArrayList<SuggestionEntry> suggestionEntries) {
            mCallback.onRequestFinished(Collections.<SuggestionEntry>emptyList());
        }

        /**
         * Get recommendations based on urls from categories.
         * Follows the next page links found in the responses.
         * @param categoriesListUrl List of the urls we should use to
         * download recommendations for.
         * @return The recommendations loaded from Erabu.
         * @throws JSONException If the response can't be parsed.
         * @throws IOException If an error occured in the connection.
         */
        private ArrayList<SuggestionEntry> getItems(List<String> categoriesListUrl)
                throws JSONException, IOException {
            ArrayList<SuggestionEntry> parsedEntries = new ArrayList<>();
            HttpsURLConnection connection = null;
            try {
                for (String categoryUrl : categoriesListUrl) {
                    // executeGetRequest returns null on failure, so a failing category is skipped
                    // and the others still load.
                    connection = executeGetRequest(new URL(categoryUrl));
                    if (connection != null) {
                        JSONObject allData = getResponseAsJson(connection);
                        if (allData != null) {
                            // A page without "items" throws out of getItems. The whole fetch then
                            // gives an empty result, including entries already parsed.
                            JSONArray allRecommendations = allData.getJSONArray("items");
                            for (int i = 0; i < allRecommendations.length(); i++) {
                                JSONObject appEntry = allRecommendations.getJSONObject(i);
                                // An entry with missing fields is dropped without failing the
                                // page.
                                try {
                                    SuggestionEntry entry = createSuggestionEntry(appEntry);
                                    if (entry != null) {
                                        parsedEntries.add(entry);
                                    }
                                } catch (JSONException e) {
                                    // Ignore item and continue with the next
                                }
                            }
                            // Pages are chained by a "next" link. Each one is fetched recursively
                            // and appended, so entries keep page order. A missing "_links" array
                            // ends the chain.
                            try {
                                JSONArray linksArray = allData.getJSONArray("_links");
                                for (int j = 0; j < linksArray.length(); j++) {
                                    JSONObject next = linksArray.getJSONObject(j);
                                    if (next.getString("rel").equals("next")) {
                                        List<String> nextPageUrl = new ArrayList<>();
                                        nextPageUrl.add(next.getString("href"));
                                        parsedEntries.addAll(getItems(nextPageUrl));
                                    }
                                }
                            } catch (JSONException e) {
                                // There is no next page
                            }
                        }
                        // Disconnected and nulled here so the finally block only closes a
                        // connection left open by an exception.
                        connection.disconnect();
                        connection = null;
                    }
                }
            } catch (MalformedURLException e) {
                // Return the entries parsed so far
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return parsedEntries;
        }

        /**
         * Parses the downloaded JSON data and creates a new suggestion entry.
         */
        private SuggestionEntry createSuggestionEntry(JSONObject appEntry) throws JSONException {
            // If any of these four fields is missing this throws, and getItems drops the item.
            String title = appEntry.getString("name");
            JSONArray images = appEntry.getJSONArray("images");
            String downloadURL = appEntry.getString("downloadUrl");
            String packageName = appEntry.getString("packageName");

            // The icon URL comes from the first "ICON" image that has a "self" link. If no image
            // has one, null is returned.
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                if (image.getString("type").equals("ICON")) {
                    JSONArray links = image.getJSONArray("_links");
                    for (int j = 0; j < links.length(); j++) {
                        JSONObject link = links.getJSONObject(j);
                        if (link.getString("rel").equals("self")) {
                            return new ErabuSuggestionsEntry(title, mContext.getString(
                                    R.string.erabu_recommendations_source_label),
                                    link.getString("href"), packageName, downloadURL);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Gets Erabu categories.
         * @return List of urls to all the categories.
         * @throws JSONException If the response can't be parsed.
         * @throws IOException If an error occured in the connection.
         */
        private static List<String> getCategories() throws JSONException, IOException {
            List<String> categoriesListUrl = new ArrayList<>();
            HttpsURLConnection connection = null;
            try {
                // mCategoriesUrl was set by a successful registerForErabu before this runs.
                connection = executeGetRequest(new URL(mCategoriesUrl));
                if (connection != null) {
                    JSONObject allData = getResponseAsJson(connection);
                    if (allData != null) {
                        JSONArray categories = allData.getJSONArray("categories");
                        for (int i = 0; i < categories.length(); i++) {
                            // A category without a "_links" list is skipped. One with several
                            // "self" links adds each of them.
                            try {
                                JSONArray links = categories.getJSONObject(i).getJSONArray("_links");
                                for (int j = 0; j < links.length(); j++) {
                                    JSONObject jsonObjLink = links.getJSONObject(j);
                                    if (jsonObjLink.getString("rel").equals("self")) {
                                        categoriesListUrl.add(jsonObjLink.getString("href"));
                                    }
                                }
                            } catch (JSONException e) {
                                // Ignore this category, continue with the next
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // Return the categories found so far
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return categoriesListUrl;
        }

        /**
         * Register and get url to all categories.
         * @return Whether the registration to Erabu was successful.
         * @throws JSONException If the response can't be parsed.
         */
        private boolean registerForErabu() throws JSONException {
            HttpsURLConnection connection = null;
            boolean result = false;
            try {
                // Each retry builds a new connection, because an HttpURLConnection carries only
                // one request. The retry count and backoff are the same as for GET requests.
                connection = setupRegisterRequest();
                connection.connect();
                int attemptsCounter = 1;
                while (shouldRetry(connection.getResponseCode(), attemptsCounter)) {
                    connection.disconnect();
                    SystemClock.sleep(calculateBackoffDelay(attemptsCounter++));
                    connection = setupRegisterRequest();
                    connection.connect();
                }
                // If the code is still not 200 once the retries run out, result stays false and
                // mCategoriesUrl is unchanged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    JSONObject response = getResponseAsJson(connection);
                    if (response != null) {
                        // If "categories" is absent this throws. The exception leaves
                        // registerForErabu and ends in doInBackground with an empty result.
                        mCategoriesUrl = response.getString("categories");
                        result = true;
                    } else {
                        mCategoriesUrl = null;
                        result = false;
                    }
                }
            } catch (IOException e) {
                // Registration failed, return the current result
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return result;
        }

        private HttpsURLConnection setupRegisterRequest() throws IOException, JSONException {
            URL url = new URL("https://api.promotions.example/register");
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // Fill the JSON body content with the necessary parameters
            JSONObject requestBody = new JSONObject();
            requestBody.put("api-key", ApiConstants.getErabuKey());
            requestBody.put("Model", Build.MODEL);

            // The body is written before the caller's connect(). getOutputStream() already opens
            // the connection, so that later connect() does nothing more.
            try (OutputStream os = connection.getOutputStream()) {
                IOUtils.write(requestBody.toString(), os, StandardCharsets.UTF_8);
            }

            return connection;
        }

        private static JSONObject getResponseAsJson(HttpsURLConnection connection)
                throws JSONException, IOException {
            // Reading and parsing are tried up to 5 times, with sleeps of 100, 200, 400 and 800 ms
            // in between. The fifth failure is rethrown.
            int attemptsCounter = 1;
            while (true) {
                try (InputStream is = connection.getInputStream()) {
                    String responseString = IOUtils.toString(is, StandardCharsets.UTF_8);
                    return new JSONObject(responseString);
                } catch (Exception e) {
                    if (attemptsCounter >= 5) {
                        throw e;
                    }
                    SystemClock.sleep(calculateBackoffDelay(attemptsCounter++));
                }
            }
        }

        /**
         * Returns a connected connection that answered 200, or null once the retries are spent or
         * on an IO error. The caller must disconnect a non-null result.
         */
        private static HttpsURLConnection executeGetRequest(URL url) {
            HttpsURLConnection connection = null;
            try {
                connection = setupGetRequest(url);
                connection.connect();
                int responseCode = connection.getResponseCode();
                int attemptsCounter = 1;
                while (shouldRetry(responseCode, attemptsCounter)) {
                    connection.disconnect();
                    SystemClock.sleep(calculateBackoffDelay(attemptsCounter++));
                    connection = setupGetRequest(url);
                    connection.connect();
                    responseCode = connection.getResponseCode();
                }
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (IOException e) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            return connection;
        }

        private static HttpsURLConnection setupGetRequest(URL url) throws IOException {
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.addRequestProperty("Accept-Language", Locale.getDefault().getCountry());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection;
        }
    }
}
