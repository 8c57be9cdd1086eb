package com.melrevik.nasthmaninatyadaf;

import android.widget.Toast;

final class Audio93571$19
  implements Runnable
{
  final Audio93571 audio;
  
  Audio93571$19(Audio93571 paramAudio93571)
  {
    audio = paramAudio93571;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG, so the message shows for the long duration.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
