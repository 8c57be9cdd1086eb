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
    public final void onResult(final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }


    @Override
    public final void onError(final String url, final int reason) {
        // Only fetch and parse errors keep the stream's URL in lastBadHtml, which
        // hasNewHtml compares, so that stream is not fetched again; every other error is dropped.
        switch (reason) {
            case LiveStreamInfoTask.ERROR_FETCH:
            case LiveStreamInfoTask.ERROR_PARSE:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
