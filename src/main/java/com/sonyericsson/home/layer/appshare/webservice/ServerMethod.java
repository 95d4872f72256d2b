package com.sonyericsson.home.layer.appshare.webservice;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request/response call to the server. Subclasses supply the URI and turn the parsed JSON
 * reply into a result. execute does the connecting, the status check and the cleanup. The
 * connection lives in a field, so concurrent execute calls on one instance would share it.
 */
abstract class ServerMethod {
    public static final int SUCCESS = 0;

    //TODO Don't hardcode the server address here
    protected static final String BASE_URL = Uri.parse("https://api.example/v1")
            .toString();
    private static final String OUT_PARAM_STATUS_CODE = "statusCode";
    private static final String OUT_PARAM_MESSAGE = "message";

    /**
     * 60,000 ms. It is used for both the connect timeout and the read timeout.
     */
    private static final int NETWORK_TIMEOUT = 1000 * 60; // ms

    /** The HTTP connection */
    private HttpURLConnection mUrlConnection;

    /**
     * Every failure ends up as a ServerMethodException: network errors, a non-zero statusCode, bad
     * JSON, or an error thrown by handleResponse. Its message carries the HTTP response code, or
     * -1 when there is no connection or the code can't be read.
     */
    public Object execute() throws ServerMethodException {
        InputStream inputStream = null;
        Object returnValue;
        try {
            inputStream = openServerStream();
            JSONObject reply = parseToJSON(inputStream);
            if (reply != null) {
                returnValue = handleResponse(reply);
            } else {
                throw new Exception("Failed to parse the response");
            }
        } catch (Exception e) {
            // Read here, before finally runs disconnect() and nulls the connection.
            int responseCode = -1;
            if (mUrlConnection != null) {
                try {
                    responseCode = mUrlConnection.getResponseCode();
                } catch (IOException ioe) {
                }
            }
            throw new ServerMethodException("responseCode: " + responseCode, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Nothing to do here
                }
            }

            // Runs on both success and failure, after the stream is closed.
            disconnect();
        }

        //Return the result.
        return returnValue;
    }

    /**
     * Override to provide the Url
     *
     * @return The {@link Uri} to connect to.
     */
    protected abstract Uri getHttpUri();

    /**
     * Handle the response and return a value from the server method
     *
     * @param json
     *            The parsed json
     * @return The value of your choice.
     * @throws JSONException Thrown if response couldn't be parsed correctly.
     */
    protected abstract Object handleResponse(JSONObject json) throws JSONException;

    /**
     * Opens the connection to the server
     *
     * @return the InputStream
     * @throws IOException .
     */
    protected InputStream openServerStream() throws IOException {
        URL url = new URL(getHttpUri().toString());
        // Kept in the field so execute can read the response code and disconnect afterwards.
        mUrlConnection = (HttpURLConnection) url.openConnection();
        mUrlConnection.setConnectTimeout(NETWORK_TIMEOUT);
        mUrlConnection.setReadTimeout(NETWORK_TIMEOUT);
        // expect to be blocked
        return mUrlConnection.getInputStream();
    }

    /**
     * Disconnect the connection
     */
    private void disconnect() {
        if (mUrlConnection != null) {
            // finish the connection
            mUrlConnection.disconnect();
            mUrlConnection = null;
        }
    }

    /**
     * Create a JSON Object of the response
     *
     * @param in
     *            the Inputstream
     * @return the JSONObject
     * @throws IOException if one of the connection functions failed
     * @throws JSONException if failed to parse the result
     * @throws ServerReturnCodeException Thrown if the server returned a code other than successful
     */
    private JSONObject parseToJSON(InputStream in) throws IOException,
            JSONException, ServerReturnCodeException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line = "";
        // readLine drops line breaks. JSON does not need them between tokens.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        JSONObject jsonObject = new JSONObject(builder.toString());

        //Verify that we succeeded
        int statusCode = jsonObject.getInt(OUT_PARAM_STATUS_CODE);
        // Any status other than 0 becomes a ServerReturnCodeException carrying the server's
        // message text.
        if (statusCode != ServerMethod.SUCCESS) {
            throw new ServerReturnCodeException(statusCode,
                    jsonObject.getString(OUT_PARAM_MESSAGE));
        }

        return jsonObject;
    }

}
