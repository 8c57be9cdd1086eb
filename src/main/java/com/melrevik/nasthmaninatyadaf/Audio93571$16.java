package com.melrevik.nasthmaninatyadaf;

final class Audio93571$16
  implements LiveStreamInfoTask.PlaybackCallback
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571$16(Audio93571 paramAudio93571, AudioItem paramAudioItem)
  {
    audio = paramAudio93571;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(MediaResult paramMediaResult)
  {
    Audio93571.access$3100(audio, item, paramMediaResult);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store their message in streamMessage; every other code is
    // ignored.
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
