package com.melrevik.nasthmaninatyadaf;

final class Audio93571_TrackInfoLoadListener
  implements MetadataTask.Callback
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571_TrackInfoLoadListener(Audio93571 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata)
  {
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    // Null metadata blanks artist, album and year, so nothing from the previous track is kept.
    if (metadata != null)
    {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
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
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.updateTrackInfoDialog();
    audio.showDialog(2);
  }
}
