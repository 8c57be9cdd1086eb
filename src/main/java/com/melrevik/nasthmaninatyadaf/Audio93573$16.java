package com.melrevik.nasthmaninatyadaf;

final class Audio93573$16 implements LiveStreamInfoTask.PlaybackCallback {
	final Audio93573 activity;
	final AudioItem item;
	
	Audio93573$16(final Audio93573 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result){
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String json, int statusCode){
		// Only codes -3 and -1 keep the raw response in lastBadHtml; others are dropped.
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
