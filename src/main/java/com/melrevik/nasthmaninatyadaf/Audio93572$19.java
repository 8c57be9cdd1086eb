package com.melrevik.nasthmaninatyadaf;

import android.widget.Toast;

final class Audio93572$19
  implements Runnable
{
  final Audio93572 audio;
  
  Audio93572$19(Audio93572 paramAudio93572)
  {
    audio = paramAudio93572;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // 1 equals Toast.LENGTH_LONG, so the message shows for the long duration.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
