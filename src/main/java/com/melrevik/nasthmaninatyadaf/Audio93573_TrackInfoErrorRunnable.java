/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast, leaving the track-info task,
 * wake lock and fields as they are.
 */
package com.melrevik.nasthmaninatyadaf;

import android.widget.Toast;

final class Audio93573_TrackInfoErrorRunnable implements Runnable {
	final Audio93573 activity;
	
	Audio93573_TrackInfoErrorRunnable(final Audio93573 activity){
		this.activity = activity;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
