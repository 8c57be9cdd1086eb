package com.melrevik.nasthmaninatyadaf;

final class Audio93572$16
  implements LiveStreamInfoTask.PlaybackCallback
{
  final Audio93572 audio;
  final AudioItem item;
  
  Audio93572$16(Audio93572 paramAudio93572, AudioItem paramAudioItem)
  {
    audio = paramAudio93572;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(MediaResult paramMediaResult)
  {
    Audio93572.access$3100(audio, item, paramMediaResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store their message in streamMessage; any other code is ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      audio.streamMessage = paramString;
      return;
    default: 
      return;
    }
  }
}
