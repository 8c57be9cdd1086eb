package com.melrevik.nasthmaninatyadaf;

final class Audio93573$16 implements LiveStreamInfoTask.PlaybackCallback {
	final Audio93573 activity;
	final AudioItem item;
	
	Audio93573$16(final Audio93573 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result){
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String json, int statusCode){
		// Only codes -3 (parse) and -1 (fetch) keep the stream URL in lastBadHtml, which
		// isDifferentFromLastHtml compares, so that stream is not fetched again; others are dropped.
		switch(statusCode){
		case -3:
		case -1:
			activity.lastBadHtml = json;
			break;
		default:
			break;
		}
	}
}
