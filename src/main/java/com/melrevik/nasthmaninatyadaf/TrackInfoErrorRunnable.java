/*
 * Closes dialog id 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.melrevik.nasthmaninatyadaf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio93570 audio;


    TrackInfoErrorRunnable(final Audio93570 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
