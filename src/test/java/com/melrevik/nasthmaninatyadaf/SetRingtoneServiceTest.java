/*
 * Checks SetRingtoneService under Robolectric. Each test builds an intent with an AudioItem, a
 * folder and a ringtone type, and calls onHandleIntent directly. It then inspects three things:
 * the last broadcast the application sent, the default ringtone uri RingtoneManager reports, and
 * the rows the fake media provider kept. setUp registers that provider before the service is
 * created, so the service's inserts under the media authority land in it. The one test here sends
 * a live-stream item and expects an error broadcast with a reason, no default ringtone and no
 * inserted row.
 */
package com.melrevik.nasthmaninatyadaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio93570/playlist_525567_550641_93570";
    /**
     * The three arrays line up by index: entry 0 is the ringtone case, 1 the notification case, 2
     * the alarm case.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

    /**
     * Robolectric has no media store. Without a provider insert still returns a uri, but getType
     * gives null and setActualDefaultRingtoneUri then ignores the uri. This one keeps the rows.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are keyed by the id insert hands out. delete never removes a row, so the map only
         * grows and each id stays unique.
         */
        final Map<Long, ContentValues> rows = new TreeMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1. The first insert gets 1 and returns EXTERNAL_CONTENT_URI/1, the
            // second gets 2.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        /**
         * Reads the id back from the last path segment, which is how insert built it.
         */
        ContentValues row(Uri uri) { return rows.get(Long.parseLong(uri.getLastPathSegment())); }
        /**
         * Answers with the MIME_TYPE the row was inserted with, so the type of an inserted audio
         * row is not null.
         */
        @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private Application app;
    private MediaProvider media;
    private SetRingtoneService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering under "media", the authority of MediaStore's content uris, sends resolver
        // calls on EXTERNAL_CONTENT_URI to this instance.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // create() runs the service's onCreate. The tests then call onHandleIntent on the test
        // thread, so its effects can be checked right after the call.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
    }

    private Intent intent(AudioItem item, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // If nothing was broadcast, get(-1) throws, which fails the test.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void liveStreamIsRefused() {
        AudioItem item = new AudioItem("Live", "", "http://127.0.0.1:9/live", AudioItem.TrackType.LIVE_STREAM);
        service.onHandleIntent(intent(item, RingtoneManager.TYPE_RINGTONE));

        Intent sent = lastBroadcast();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, sent.getAction());
        assertNotNull(sent.getStringExtra(SetRingtoneService.EXTRA_REASON));
        // Nothing may have been stored as the default ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // No media row may have been inserted.
        assertEquals(0, media.rows.size());
    }
}
