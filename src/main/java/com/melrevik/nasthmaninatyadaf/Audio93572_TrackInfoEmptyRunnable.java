package com.melrevik.nasthmaninatyadaf;

final class Audio93572_TrackInfoEmptyRunnable
  implements Runnable
{
  final Audio93572 audio;
  final AudioItem item;
  
  Audio93572_TrackInfoEmptyRunnable(Audio93572 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.updateTrackInfoDialog();
    audio.trackInfoTitle = item.title;
    // No metadata is used here, so artist, album, year and stream status are blanked; title and
    // description come from the item.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
