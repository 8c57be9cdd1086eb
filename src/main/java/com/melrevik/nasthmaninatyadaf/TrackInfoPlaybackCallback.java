package com.melrevik.nasthmaninatyadaf;

/**
 * Passes stream metadata results for one item back to the activity.
 */
final class TrackInfoPlaybackCallback implements LiveStreamInfoTask.PlaybackCallback {

    final Audio93570 audio;
    final AudioItem item;


    TrackInfoPlaybackCallback(final Audio93570 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onResult(final StreamMetadata resultMetadata) {
        audio.onPlaybackTrackMetadataResult(item, resultMetadata);
    }


    @Override
    public final void onError(final String bodyHtml, final int reason) {
        // Only reasons -1 and -3 keep the response body in lastBadHtml; every other error is
        // dropped.
        switch (reason) {
            case -1:
            case -3:
                audio.lastBadHtml = bodyHtml;
                break;
            default:
                break;
        }
    }

}
