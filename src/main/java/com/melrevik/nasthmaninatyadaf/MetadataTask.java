package com.melrevik.nasthmaninatyadaf;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the metadata of one item in the background and hands it to the callback on the main
 * thread. A cancelled task calls nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Callback {
        void onResult(TrackMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    final Callback callback;

    MetadataTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (!isCancelled() && callback != null) {
            callback.onResult(metadata);
        }
    }

    /**
     * Opens a GET request and checks for HTTP 200; any other answer throws, after disconnecting.
     * The browser-like agent is what SHOUTCAST v1 servers want before they serve 7.html.
     */
    static HttpURLConnection openHttp(final URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection;
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }
}
