package com.melrevik.nasthmaninatyadaf;

final class Audio93571$18
  implements Runnable
{
  final Audio93571 audio;
  final AudioItem item;
  
  Audio93571$18(Audio93571 paramAudio93571, AudioItem paramAudioItem)
  {
    audio = paramAudio93571;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio93571.access$5100(audio);
    Audio93571.access$5300(audio);
    audio.trackTitle = item.title;
    // No metadata is used here, so artist, album, genre and comment are blanked; title and
    // description come from the item.
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio93571.access$4900(audio);
    audio.trackInfoUpdated = true;
    audio.showDialog(2);
  }
}
