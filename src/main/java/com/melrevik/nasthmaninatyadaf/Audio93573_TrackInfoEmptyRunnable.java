/*
 * Shows track info built from the item alone: title and description from the item, the other
 * fields blanked, scroll reset, then dialog 2 replaces dialog 3.
 */
package com.melrevik.nasthmaninatyadaf;

final class Audio93573_TrackInfoEmptyRunnable implements Runnable {
	final Audio93573 activity;
	final AudioItem item;
	
	Audio93573_TrackInfoEmptyRunnable(final Audio93573 activity, final AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// The wake lock is released before the dialog is shown, as on the success path.
		activity.releaseTrackInfoWakeLock();
		activity.trackInfoTitle = item.title;
		// Emptied rather than left alone, so values from an earlier track never appear in dialog
		// 2.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);	
  	}
}
