package com.melrevik.nasthmaninatyadaf;

final class Audio93571_TrackInfoPlaybackCallback
  implements LiveStreamInfoTask.PlaybackCallback
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571_TrackInfoPlaybackCallback(Audio93571 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String url, int reason)
  {
    // Only parse and fetch errors store the stream URL in lastBadHtml, which
    // isNewErrorHtml compares, so that stream is not fetched again; any other code is ignored.
    switch (reason)
    {
    case LiveStreamInfoTask.ERROR_PARSE: 
    case LiveStreamInfoTask.ERROR_FETCH: 
      audio.lastBadHtml = url;
      return;
    default: 
      return;
    }
  }
}
