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
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    audio.showTrackInfo(item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 (parse) and -1 (fetch) store the stream URL in lastBadHtml, which
    // isNewErrorHtml compares, so that stream is not fetched again; any other code is ignored.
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
