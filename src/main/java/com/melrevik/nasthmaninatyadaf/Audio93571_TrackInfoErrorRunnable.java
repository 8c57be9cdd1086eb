/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info text;
 * the track-info fields stay untouched.
 */
package com.melrevik.nasthmaninatyadaf;

import android.widget.Toast;

final class Audio93571_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio93571 audio;
  
  Audio93571_TrackInfoErrorRunnable(Audio93571 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
