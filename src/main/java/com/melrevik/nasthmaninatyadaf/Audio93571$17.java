package com.melrevik.nasthmaninatyadaf;

final class Audio93571$17
  implements TrackInfoListener
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571$17(Audio93571 paramAudio93571, AudioItem paramAudioItem)
  {
    audio = paramAudio93571;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    audio.removeDialog(3);
    Audio93571.access$5100(audio);
    audio.trackTitle = item.title;
    // Null metadata blanks artist, album and genre, so nothing from the previous track is kept.
    if (paramTrackMetadata != null)
    {
      audio.trackArtist = paramTrackMetadata.artist;
      audio.trackAlbum = paramTrackMetadata.album;
      audio.trackGenre = paramTrackMetadata.genre;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    // The comment is always cleared, whether or not metadata arrived.
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio93571.access$4900(audio);
    audio.trackInfoUpdated = true;
    Audio93571.access$5300(audio);
    audio.showDialog(2);
  }
}
