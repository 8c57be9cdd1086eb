/*
 * Handles one download intent at a time on IntentService's worker thread. Each request broadcasts
 * DOWNLOADING and then one reply, either DOWNLOADED, CANCELLED or ERROR, carrying FROM_URI and
 * TO_PATH; a file that already exists gets only the DOWNLOADED reply. Data is written to TO_PATH
 * plus .part and renamed into place only when complete. Cancel requests are noted by
 * onStartCommand on the main thread, and the copy loop on the worker thread checks them through
 * the volatile cancelledUri.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one URI at a time to a file for AudioCacheService and broadcasts how it went.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.melrevik.nasthmaninatyadaf.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.melrevik.nasthmaninatyadaf.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.melrevik.nasthmaninatyadaf.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.melrevik.nasthmaninatyadaf.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.melrevik.nasthmaninatyadaf.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.melrevik.nasthmaninatyadaf.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melrevik.nasthmaninatyadaf.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * URI whose download is to stop. Set on the main thread, read by the download loop.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, at once, rather than after the running download. It still goes
     * through the queue so the service stops when the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Only one URI is held, so a newer cancel replaces an older one that was not yet acted
            // on.
            cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Without OVERWRITE, a file already at TO_PATH counts as downloaded; only complete downloads
     * are renamed to that path.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued like downloads and end here, since onStartCommand already
        // recorded them.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // The reply starts as DOWNLOADED, error() or setAction switch it, and it is sent once at
        // the end.
        Intent reply = new Intent(BROADCAST_DOWNLOADED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, fromUri);
        reply.putExtra(EXTRA_TO_PATH, toPath);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendBroadcast(error(reply, "Nothing to download"));
            return;
        }
        File target = new File(toPath);
        // An existing file is reported as downloaded at once, without a DOWNLOADING broadcast or
        // any network access.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            sendBroadcast(reply);
            return;
        }

        // Clears an older cancel so it cannot stop this new request.
        cancelledUri = null;
        // A copy is sent so that the reply itself keeps its DOWNLOADED action.
        sendBroadcast(new Intent(reply).setAction(BROADCAST_DOWNLOADING));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Any status other than 200, redirects included, ends in an error without reading the
            // body.
            if (code != HttpURLConnection.HTTP_OK) {
                error(reply, "HTTP " + code + " for " + fromUri);
            } else if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error(reply, "Not audio (" + type + "): " + fromUri);
            } else if (copy(connection.getInputStream(), part, fromUri)) {
                // AUTOPLAY is copied only when the finished file reaches the target path.
                if (part.renameTo(target)) {
                    reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                } else {
                    error(reply, "Unable to write " + toPath);
                }
            } else {
                // copy() returning false means a cancel, not a failure.
                reply.setAction(BROADCAST_CANCELLED);
            }
        } catch (IOException | RuntimeException e) {
            error(reply, "Unable to download " + fromUri + ": " + e.getMessage());
        } finally {
            // After a successful rename the .part file no longer exists; in every other case this
            // removes what was partly written.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
        sendBroadcast(reply);
    }

    /**
     * Returns false, with the copy unfinished, when the download is cancelled.
     */
    private boolean copy(InputStream in, File part, String fromUri) throws IOException {
        // Creates the cache folder on first use.
        File folder = part.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                // Checked after every read, so a cancel takes effect within one read of up to 8192
                // bytes, or after a stalled read times out.
                if (fromUri.equals(cancelledUri)) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
            // A cancel that arrives after the last read still discards the download.
            return !fromUri.equals(cancelledUri);
        } finally {
            out.close();
            in.close();
        }
    }

    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        // With no content type or no refused list, any type is accepted.
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // The parameters are dropped and the case is ignored, so "Text/HTML; charset=UTF-8"
        // becomes "text/html".
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (type.equals(refused.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private static Intent error(Intent reply, String message) {
        return reply.setAction(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message);
    }
}
