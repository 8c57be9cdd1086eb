/*
 * Tests the audio download cache at four levels. AudioCacheMap's status rules and its Parcel round
 * trip are checked first. AudioCacheService's save-then-load hand-off runs through the
 * AudioCacheLoader and AudioCacheSaver intent services. FileDownloader's results for an HTML page,
 * a missing file, real audio and a cancel are checked against a MediaServer on a free port.
 * Services are built without Host, their onHandleIntent is called directly on the test thread, and
 * the main looper is idled so that replies reach the caller. Broadcasts are read from the shadow
 * application's recorded list, and tearDown stops any server a test started.
 */
package com.melrevik.nasthmaninatyadaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The query after .mp3 checks that the generated file name still ends in .mp3.
     */
    private static final String URI = "http://127.0.0.1/files/episode.mp3?x=1";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private MediaServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void mapKeepsStatusRules() {
        AudioCacheMap map = new AudioCacheMap();
        // An unknown key yields the shared CacheItem.empty() instance, not a new item.
        assertSame(CacheItem.empty(), map.getItem(URI));
        assertFalse(map.contains(URI));

        final List<String> heard = new ArrayList<>();
        // The listener receives "key STATUS"; only setStatus notifies, so setCached and setPath
        // add nothing and heard ends with one entry.
        map.setListener((key, status) -> heard.add(key + " " + status));
        map.setStatus(URI, CacheItem.CacheStatus.QUEUED);
        map.setCached(URI, true);
        map.setPath(URI, map.generatePath(URI));
        assertEquals(1, heard.size());
        assertEquals(URI + " QUEUED", heard.get(0));
        assertTrue(map.isCached(URI));
        assertTrue(map.getFileName(URI).endsWith(".mp3"));
        assertEquals(map.getFilePath(URI), map.generatePath(URI));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(CacheItem.CacheStatus.QUEUED, copy.getStatus(URI));
        assertTrue(copy.isCached(URI));
        assertEquals(map.getFilePath(URI), copy.getFilePath(URI));
    }

    /**
     * AudioCacheService switches files: it saves the loaded one, then loads the next.
     */
    @Test
    public void serviceSavesAndLoadsThroughLoaderAndSaver() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The first load has nothing to save, so one started intent, the loader, is run.
        service.requestLoad("a.dat");
        runStartedService();
        service.setCached(URI, true);
        service.setStatus(URI, CacheItem.CacheStatus.DOWNLOADED);

        // Switching files starts two intents in turn, the saver for a.dat and then the loader for
        // b.dat, so two runs are needed; b.dat does not contain URI.
        service.requestLoad("b.dat");
        runStartedService();
        runStartedService();
        assertFalse(service.contains(URI));

        service.requestLoad("a.dat");
        runStartedService();
        runStartedService();
        // Loading a.dat back restores both the cached flag and the DOWNLOADED status saved
        // earlier.
        assertTrue(service.isCached(URI));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(URI));
    }

    @Test
    public void downloaderRefusesPagesAndErrorsAndKeepsAudio() throws Exception {
        File media = temp.newFolder("media");
        byte[] audio = new byte[40000];
        // The seeded Random makes the 40000 bytes repeatable, and the download is compared with
        // them byte for byte.
        new Random(1).nextBytes(audio);
        Files.write(new File(media, "episode.mp3").toPath(), audio);
        // Port 0 lets the server pick a free port, which baseUrl reports.
        server = new MediaServer(media, 0);
        server.start();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = new File(temp.getRoot(), "cache/episode.mp3");

        // A page and a missing file both end in BROADCAST_ERROR and leave neither the target nor
        // its .part file behind.
        downloader.onHandleIntent(download(server.baseUrl() + "/page.html", target));
        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
        downloader.onHandleIntent(download(server.baseUrl() + "/files/missing.mp3", target));
        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());

        downloader.onHandleIntent(download(server.baseUrl() + "/files/episode.mp3", target));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, lastBroadcast().getAction());
        // The autoplay extra given in the request comes back in the downloaded broadcast.
        assertTrue(lastBroadcast().getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aPageInsteadOfAudioEndsInError() throws Exception {
        // Without Host, the test mounts external storage itself before the service is asked to
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new MediaServer(temp.newFolder("media"), 0);
        server.start();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = server.baseUrl() + "/page.html";
        assertTrue(service.download(page, false, false));
        // download only starts FileDownloader, so the test runs that recorded intent, then idles
        // the main looper so the result reaches the service and the status becomes ERROR.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File media = temp.newFolder("media");
        Files.write(new File(media, "episode.mp3").toPath(), new byte[40000]);
        server = new MediaServer(media, 0);
        server.start();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = new File(temp.getRoot(), "cache/episode.mp3");
        File part = new File(target.getPath() + ".part");
        // The cancel intent must name this exact URI, query included, to match the running
        // download.
        String uri = server.baseUrl() + "/files/episode.mp3?delayMs=100";
        final Intent intent = download(uri, target);

        // onHandleIntent blocks until the download ends, so it runs on its own thread, and the
        // .part file appearing shows the transfer has begun before cancel is sent.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        while (!part.exists()) {
            Thread.sleep(10);
        }
        // The cancel arrives through onStartCommand while the worker is still inside
        // onHandleIntent.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri), 0, 1);
        worker.join(5000);
        assertEquals(FileDownloader.BROADCAST_CANCELLED, lastBroadcast().getAction());
        assertFalse(target.exists());
        assertFalse(part.exists());
    }

    private static Intent download(String uri, File target) {
        ArrayList<String> refused = new ArrayList<>();
        refused.add("text/html");
        return new Intent()
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(FileDownloader.EXTRA_AUTOPLAY, true)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails with IndexOutOfBoundsException if no broadcast has been sent.
        return sent.get(sent.size() - 1);
    }

    /**
     * Runs the loader or saver intent AudioCacheService started and delivers its reply.
     */
    private void runStartedService() {
        // Runs whichever of the two services was started next, the loader or else the saver, so a
        // caller needs no knowledge of their order.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
