package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to the media
 * store and makes it the default sound of that type. setAsSound starts it; SetRingtoneReceiver
 * hears RINGTONE_SET or ERROR (category DEFAULT, both with RINGTONE_TYPE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.melrevik.nasthmaninatyadaf.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** RINGTONE_SET: the item's title (String) and the media store uri now the default (Uri). */
    static final String EXTRA_TITLE = PREFIX + "TITLE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** ERROR: a short English reason, for the log rather than for the user. */
    static final String EXTRA_REASON = PREFIX + "REASON";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        String name = item == null || item.uri == null ? null : Uri.parse(item.uri).getLastPathSegment();

        if (item == null) {
            broadcastError(type, "no audio item");
        }
        else if (directory == null) {
            broadcastError(type, "unknown ringtone type " + type);
        }
        else if (!item.isAsset() && item.type != AudioItem.TrackType.REMOTE || name == null || name.length() == 0) {
            // A live stream never ends and a feed is not a sound, so neither can be copied.
            broadcastError(type, "can't save " + item.type + " " + item.uri);
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("can't create " + dir);
                }
                copy(open(item, folder), file);
            }
            catch (IOException ex) {
                broadcastError(type, "copy failed: " + ex);
                return;
            }
            setAsDefault(item, file, type);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.assetPath(folder));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Writes a .part file that replaces the file only when complete, so a failed copy leaves an
     * earlier file of the same name, perhaps the current sound, as it was. Closes in.
     */
    private static void copy(InputStream in, File file) throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("can't rename " + part);
            }
        }
        finally {
            part.delete();
        }
    }

    /**
     * Each call inserts a new entry, even for a file inserted before. setActualDefaultRingtoneUri
     * returns quietly when it can't use the uri (no audio type for it), so the setting is read
     * back before success is reported.
     */
    private void setAsDefault(AudioItem item, File file, int type) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        try {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                broadcastError(type, "the media store did not take " + file);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                broadcastError(type, "the default was not changed to " + uri);
                return;
            }
            Intent broadcast = newBroadcast(BROADCAST_RINGTONE_SET, type);
            broadcast.putExtra(EXTRA_TITLE, item.title);
            broadcast.putExtra(EXTRA_RINGTONE_URI, uri);
            sendBroadcast(broadcast);
        }
        catch (RuntimeException ex) {
            // A SecurityException without WRITE_SETTINGS, or the media store's own exception.
            broadcastError(type, ex.toString());
        }
    }

    private void broadcastError(int type, String reason) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR, type);
        broadcast.putExtra(EXTRA_REASON, reason);
        sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action, int type) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        return broadcast;
    }
}
