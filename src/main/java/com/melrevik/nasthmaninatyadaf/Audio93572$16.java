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
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    audio.showTrackInfo(item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 (parse) and -1 (fetch) store the stream URL in lastBadHtml, which
    // differsFromLastBadHtml compares, so that stream is not fetched again; any other code is
    // ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      audio.lastBadHtml = paramString;
      return;
    default: 
      return;
    }
  }
}
