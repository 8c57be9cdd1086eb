package com.melrevik.nasthmaninatyadaf;

final class Audio93573_TrackInfoPlaybackCallback implements LiveStreamInfoTask.PlaybackCallback {
	final Audio93573 activity;
	final AudioItem item;
	
	Audio93573_TrackInfoPlaybackCallback(final Audio93573 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result){
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int reason){
		// Only parse and fetch errors keep the stream URL in lastBadHtml, which
		// isDifferentFromLastHtml compares, so that stream is not fetched again; others are dropped.
		switch(reason){
		case LiveStreamInfoTask.ERROR_PARSE:
		case LiveStreamInfoTask.ERROR_FETCH:
			activity.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
