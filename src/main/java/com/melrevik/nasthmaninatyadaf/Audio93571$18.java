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
    audio.dismissTrackLoadingViews();
    audio.updateTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    // No metadata is used here, so artist, album, year and stream status are blanked; title and
    // description come from the item.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.setTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
