package com.melrevik.nasthmaninatyadaf;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed (or played from the cache); there is no other player.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
