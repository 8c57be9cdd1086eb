/*
 * Callback for a metadata lookup: it copies the result into the activity's track-info fields,
 * closes dialog 3 and opens dialog 2.
 */
package com.melrevik.nasthmaninatyadaf;

final class Audio93573_TrackInfoLoadListener implements MetadataTask.Callback {
	final Audio93573 activity;
	final AudioItem item;
	
	Audio93573_TrackInfoLoadListener(final Audio93573 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackInfo){
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item.
		if(trackInfo != null){
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.releaseTrackInfoWakeLock();
		activity.showDialog(2);	
  	}
}
