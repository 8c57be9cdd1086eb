/*
 * Keeps per-URI cache state (status, cached flag, progress, file path) in a HashMap guarded by the
 * object's monitor, and reports status changes to one volatile listener. Reads of an unknown key
 * return CacheItem.empty() without storing anything, while every setter creates the entry on first
 * use through itemFor. File paths come from a SHA-1 of the URI under a fixed external-storage
 * folder. The map serialises to a versioned JSON object for the files and to a Parcel in a fixed
 * field order for the services.
 */
package com.melrevik.nasthmaninatyadaf;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The CacheStore kept by AudioCacheService: a map from audio URI to CacheItem. It travels to and
 * from the loader and saver services as a Parcelable and is stored as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String CACHE_DIR = "Android/data/com.melrevik.nasthmaninatyadaf/cache/audio";
    /**
     * Written as "version" by toJson; fromJson does not read it.
     */
    private static final int JSON_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Volatile so notifyStatus, which runs outside the lock, sees the latest listener set from any
     * thread.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() and is not added, so contains() stays false for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * The app's folder on external storage; no Context reaches the map, so Context.getExternalCacheDir
     * cannot be used.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIR).getPath();
    }

    /**
     * The SHA-1 of the URI in hex, plus the extension of the URI's last path segment if it has a
     * short one, so one URI always maps to the same file.
     */
    @Override
    public String generatePath(String key) {
        String name = sha1Hex(key);
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Example: segment song.MP3 has length 8 and dot 4, 8-4=4 is at most 6 and MP3 is letters
        // and digits, so the name becomes the hash plus .mp3. Segment clip.m-4 fails the
        // letters-and-digits test and a segment ending in a dot has nothing after it, so both get
        // no extension; the dot plus at most five characters is kept.
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            // Locale.US keeps lower-casing independent of the device language.
            name += segment.substring(dot).toLowerCase(Locale.US);
        }
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The lock covers only the update; notifyStatus runs outside it, so listener code never
        // runs while holding the map's monitor.
        synchronized (this) {
            itemFor(key).status = status;
        }
        notifyStatus(key, status);
    }

    @Override
    public void setStatusProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * setProgress, setPath and setCached change the entry without calling the listener; only
     * status changes are reported.
     */
    @Override
    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    @Override
    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    @Override
    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        // Reads the volatile field once, so a concurrent setListener(null) between the check and
        // the call cannot cause a null dereference.
        CacheListener current = listener;
        if (current != null) {
            current.onStatusChanged(key, status);
        }
    }

    private static String sha1Hex(String text) {
        try {
            // The digest is 20 bytes, so the name is 40 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required MessageDigest algorithm on the Java platform, so this is not
            // expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONObject all = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            all.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("progress", item.progress)
                    .put("path", item.path));
        }
        // Output shape: {"version":1,"items":{uri:{"status","cached","progress","path"}}}; a null
        // path is dropped by put and later reads back as an empty string.
        return new JSONObject().put("version", JSON_VERSION).put("items", all).toString();
    }

    /**
     * Unknown fields are skipped and an unknown status name reads as NONE, so files written by
     * other versions still load.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing items object throws JSONException, which the loader turns into an ERROR
        // broadcast.
        JSONObject all = new JSONObject(json).getJSONObject("items");
        for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject fields = all.getJSONObject(key);
            CacheItem item = map.itemFor(key);
            // Missing fields fall back to the opt defaults: an empty status name, which reads as
            // NONE, false, 0 and an empty path.
            item.status = statusNamed(fields.optString("status"));
            item.cached = fields.optBoolean("cached");
            item.progress = fields.optInt("progress");
            item.path = fields.optString("path");
        }
        return map;
    }

    private static CacheItem.CacheStatus statusNamed(String name) {
        try {
            return CacheItem.CacheStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheStatus.NONE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Writes the count, then for each entry key, status name, cached as 1 or 0, progress and
        // path; CREATOR reads in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.path);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Loops count times; unlike fromJson, valueOf here throws on an unknown status name.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
