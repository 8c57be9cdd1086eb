package com.melrevik.nasthmaninatyadaf;

import android.os.Environment;

/**
 * Fixed settings of the audio cache.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * An item keeps its cached flag only while its file exists.
     */
    static boolean isFileCheckEnabled() {
        return true;
    }

    /**
     * QUEUED items are downloaded again when the screen syncs its cache state, so a download the
     * user asked for is not lost when the app stops before it began.
     */
    static boolean isPrefetchEnabled() {
        return true;
    }
}
