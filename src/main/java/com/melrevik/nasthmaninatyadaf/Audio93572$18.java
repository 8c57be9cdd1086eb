package com.melrevik.nasthmaninatyadaf;

final class Audio93572$18
  implements Runnable
{
  final Audio93572 audio;
  final AudioItem item;
  
  Audio93572$18(Audio93572 paramAudio93572, AudioItem paramAudioItem)
  {
    audio = paramAudio93572;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio93572.access$5100(audio);
    Audio93572.access$5300(audio);
    audio.trackTitle = item.title;
    // No metadata is used here, so artist, album, genre and comment are blanked; title and
    // description come from the item.
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    Audio93572.access$4900(audio);
    audio.trackInfoUpdated = true;
    audio.showDialog(2);
  }
}
