/*
 * Metadata-lookup callback that fills the activity's track-info fields and shows the dialog. It
 * closes dialog id 3 and clears the task, then takes the title and description from the item and
 * artist, album and year from the metadata, blanking them when metadata is null. It refreshes the
 * dialog only after every field is set, then opens dialog id 2.
 */
package com.melrevik.nasthmaninatyadaf;

final class TrackInfoLoadListener implements MetadataTask.Callback {

    final Audio93570 audio;
    final AudioItem item;


    TrackInfoLoadListener(final Audio93570 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onResult(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.resetTrackInfoScroll();

        audio.showingTrackInfo = true;

        audio.updateTrackInfoDialog();

        audio.showDialog(2);

    }

}
