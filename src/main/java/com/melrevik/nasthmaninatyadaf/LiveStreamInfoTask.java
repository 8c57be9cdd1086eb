/*
 * Fetches a live stream's SHOUTCAST status page on a worker thread and parses it into
 * TrackMetadata. doInBackground records a negative reason code whenever it returns null, and
 * onPostExecute reads that code on the main thread to report the error before handing over empty
 * metadata. The fetch reuses MetadataTask.openHttp for its timeouts, user agent and 200 check.
 */
package com.melrevik.nasthmaninatyadaf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST v1 status page (scheme://host:port/7.html) of a live stream. When the page
 * cannot be fetched or parsed, a PlaybackCallback first gets onError(streamUrl, reason), then
 * every callback gets TrackMetadata.empty().
 */
final class LiveStreamInfoTask extends MetadataTask<String> {

    interface PlaybackCallback extends MetadataTask.Callback {
        void onError(String url, int reason);
    }

    /**
     * Negative codes passed to PlaybackCallback.onError as the reason.
     */
    static final int ERROR_FETCH = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_PARSE = -3;

    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private String streamUrl;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread.
     */
    private volatile int reason;

    LiveStreamInfoTask(final MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls) {
        // Kept so that onPostExecute can name the stream in onError.
        streamUrl = urls[0];
        String page;
        try {
            page = fetch(new URL(streamUrl));
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a failed connection, a status other than 200 and a read error all
            // end up here.
            reason = ERROR_FETCH;
            return null;
        }
        if (isCancelled()) {
            // onPostExecute does not run for a cancelled task, so nobody hears of it.
            reason = ERROR_CANCELLED;
            return null;
        }
        TrackMetadata metadata = TrackMetadata.fromStatusPage(page);
        // A page that was fetched but gives no metadata counts as a parse error.
        if (metadata == null) {
            reason = ERROR_PARSE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata) {
        if (metadata == null) {
            if (callback instanceof PlaybackCallback) {
                ((PlaybackCallback) callback).onError(streamUrl, reason);
            }
            super.onPostExecute(TrackMetadata.empty());
        } else {
            super.onPostExecute(metadata);
        }
    }

    private static String fetch(final URL stream) throws IOException {
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = openHttp(status);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            // The size is checked before each read, so the page can exceed 16 KB by up to one
            // buffer: starting at 16000 bytes, one more read can bring it to 18048.
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) > 0) {
                page.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8.
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
