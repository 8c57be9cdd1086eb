/*
 * Fills the activity's track-info fields for an item without fetched metadata. It closes dialog id
 * 3, clears the pending task and refreshes the dialog, then takes the title and description from
 * the item, blanks the other fields, resets scrolling and opens dialog id 2.
 */
package com.melrevik.nasthmaninatyadaf;

final class TrackInfoEmptyRunnable implements Runnable {

    final Audio93570 audio;
    final AudioItem item;


    TrackInfoEmptyRunnable(final Audio93570 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.updateTrackInfoDialog();

        audio.trackInfoTitle = item.title;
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
