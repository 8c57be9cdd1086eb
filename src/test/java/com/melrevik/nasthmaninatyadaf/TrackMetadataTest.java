/*
 * Runs the asset, remote-file and live-stream metadata tasks against local HTTP servers. All their
 * callbacks feed one recorder, heard. finish waits for a task's background work, then idles the
 * main looper so onPostExecute delivers to the callback, and returns the last thing heard. The tag
 * tests read the bundled sunrise.mp3 asset; the remote test serves a copy of it from a temporary
 * folder through MediaServer. The status-page tests serve a fixed body at /7.html and give the
 * task a /live URL on the same host. Any server a test starts is stopped after it.
 */
package com.melrevik.nasthmaninatyadaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTest {

    private static final String SUNRISE = "Audio93570/playlist_525567_550641_93570/sunrise.mp3";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Everything the callback heard, in order: "error URL REASON" strings and results. */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Errors and results go into one list, so a test can check both their order and their values.
     */
    private final LiveStreamInfoTask.PlaybackCallback callback = new LiveStreamInfoTask.PlaybackCallback() {
        @Override
        public void onResult(TrackMetadata metadata) {
            heard.add(metadata);
        }

        @Override
        public void onError(String url, int reason) {
            heard.add("error " + url + " " + reason);
        }
    };

    private HttpServer pageServer;
    private MediaServer mediaServer;

    @After
    public void stopServers() {
        // Either field is null when the test did not start that server.
        if (pageServer != null) pageServer.stop(0);
        if (mediaServer != null) mediaServer.stop();
    }

    @Test
    public void assetTagIsRead() throws Exception {
        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd(SUNRISE));
        assertSunrise(finish(task));
    }

    @Test
    public void remoteTagIsRead() throws Exception {
        File mp3 = new File(folder.getRoot(), "sunrise.mp3");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(SUNRISE)) {
            Files.copy(in, mp3.toPath());
        }
        // Port 0 lets the system pick a free port; baseUrl then reads the port actually bound.
        mediaServer = new MediaServer(folder.getRoot(), 0);
        mediaServer.start();

        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
        task.execute(mediaServer.baseUrl() + "/files/sunrise.mp3");
        assertSunrise(finish(task));

        RemoteTrackInfoTask missing = new RemoteTrackInfoTask(callback);
        missing.execute(mediaServer.baseUrl() + "/files/missing.mp3");
        // This passes only if the last thing heard was a null result: an error string would fail
        // the cast in finish.
        assertNull(finish(missing));
    }

    @Test
    public void statusPageTitleKeepsItsCommas() throws Exception {
        // The server only answers /7.html, so the expected values can only come from that page on
        // the /live URL's host. The seventh field keeps its commas, and &amp; must come back as &.
        String url = servePage("<html><body>3,1,5,32,4,128,Hello, World &amp; Friends</body></html>") + "/live";
        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute(url);
        TrackMetadata metadata = finish(task);

        assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128), Arrays.asList(metadata.currentListeners,
                metadata.status, metadata.peakListeners, metadata.maxListeners,
                metadata.uniqueListeners, metadata.bitrate));
        assertEquals("Hello, World & Friends", metadata.getSongTitle());
    }

    @Test
    public void malformedStatusPageReportsParseError() throws Exception {
        // "five" stands in the third field, which the next test reads as peakListeners.
        String url = servePage("<html><body>3,1,five,32,4,128,Song</body></html>") + "/live";
        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute(url);
        finish(task);

        // An error with reason -3 must come first, followed by one empty result.
        assertEquals(Arrays.<Object>asList("error " + url + " -3", TrackMetadata.empty()), heard);
        // Checks identity, not just equality: the result must be the very object empty() returns.
        assertSame(TrackMetadata.empty(), heard.get(1));
    }

    @Test
    public void refusedConnectionReportsFetchErrorThenEmpty() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // task's connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/live";
        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute(url);
        finish(task);

        // A refused connection gives reason -1, then the same shared empty result.
        assertEquals(Arrays.<Object>asList("error " + url + " -1", TrackMetadata.empty()), heard);
        assertSame(TrackMetadata.empty(), heard.get(1));
    }

    private static void assertSunrise(TrackMetadata metadata) {
        // genre is expected as an empty string, not null.
        assertEquals(Arrays.asList("Tone Makers", "Morning Tones", "2021", ""),
                Arrays.asList(metadata.artist, metadata.album, metadata.year, metadata.genre));
    }

    /** Waits for the background work, then runs onPostExecute; returns what the callback got. */
    private TrackMetadata finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timed get waits for doInBackground and throws if it takes longer than 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        // onPostExecute is queued on the main looper; without idling it the callback would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
        // If the last entry is an error string, this cast throws.
        return (TrackMetadata) heard.get(heard.size() - 1);
    }

    /** Serves the page at /7.html and returns the server's base URL. */
    private String servePage(String page) throws Exception {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // Port 0 picks any free port; a backlog of 0 leaves the queue length to the system.
        pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pageServer.createContext("/7.html", exchange -> {
            // The fixed Content-Length is the body's UTF-8 byte count, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pageServer.start();
        return "http://127.0.0.1:" + pageServer.getAddress().getPort();
    }
}
