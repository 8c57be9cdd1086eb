/*
 * An IntentService that reads the JSON file named in EXTRA_FILENAME from the app's private files,
 * parses it with AudioCacheMap.fromJson and broadcasts the map under EXTRA_AUDIO_CACHE with the
 * LOADED action. Any failure broadcasts the ERROR action instead, and each reply echoes the
 * filename.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from the app's files and broadcasts it to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.melrevik.nasthmaninatyadaf.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.melrevik.nasthmaninatyadaf.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.melrevik.nasthmaninatyadaf.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A file that does not exist yet loads as an empty map.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The reply starts as ERROR and switches to LOADED only on success, so a null or empty
        // filename or a parse failure needs no extra branch.
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        if (filename != null && filename.length() > 0) {
            try {
                reply.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.fromJson(read(filename)));
                reply.setAction(BROADCAST_LOADED);
            } catch (FileNotFoundException e) {
                reply.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
                reply.setAction(BROADCAST_LOADED);
            } catch (IOException | JSONException e) {
                // The reply stays an ERROR.
            }
        }
        sendBroadcast(reply);
    }

    private String read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1, then decodes the whole buffer as UTF-8
            // at once, so multi-byte characters split across chunks stay intact.
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closing in finally also covers a read that throws.
            in.close();
        }
    }
}
