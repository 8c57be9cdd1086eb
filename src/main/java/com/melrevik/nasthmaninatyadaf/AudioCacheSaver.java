package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap it is given to the app's files as JSON and tells AudioCacheService.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.melrevik.nasthmaninatyadaf.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The JSON goes to a temporary file first, which then replaces the old one, so a save cut
     * short never leaves a broken file behind.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheLoader.EXTRA_AUDIO_CACHE);
        Intent reply = new Intent(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        if (filename != null && filename.length() > 0 && map != null) {
            String partName = filename + ".part";
            try {
                OutputStream out = openFileOutput(partName, Context.MODE_PRIVATE);
                try {
                    out.write(map.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (getFileStreamPath(partName).renameTo(getFileStreamPath(filename))) {
                    reply.setAction(BROADCAST_SAVED);
                }
            } catch (IOException | JSONException e) {
                // The reply stays an ERROR.
            } finally {
                deleteFile(partName);
            }
        }
        sendBroadcast(reply);
    }
}
