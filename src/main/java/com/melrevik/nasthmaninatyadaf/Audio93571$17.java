package com.melrevik.nasthmaninatyadaf;

final class Audio93571$17
  implements MetadataTask.Callback
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571$17(Audio93571 paramAudio93571, AudioItem paramAudioItem)
  {
    audio = paramAudio93571;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(TrackMetadata paramTrackMetadata)
  {
    audio.removeDialog(3);
    audio.dismissTrackLoadingViews();
    audio.trackInfoTitle = item.title;
    // Null metadata blanks artist, album and year, so nothing from the previous track is kept.
    if (paramTrackMetadata != null)
    {
      audio.trackInfoArtist = paramTrackMetadata.artist;
      audio.trackInfoAlbum = paramTrackMetadata.album;
      audio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The stream status is always cleared, whether or not metadata arrived.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoDialog();
    audio.showDialog(2);
  }
}
