package com.melrevik.nasthmaninatyadaf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file, a live stream, or (before the
 * playlist is expanded) a podcast feed that stands for its episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types; their names in lower case are the values of the _track_types arrays.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Where an asset track lies: in its playlist's asset folder, or at its uri without a folder.
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * Remote files can be downloaded to the cache; assets and live streams can't.
     */
    boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Only a URL that someone else can open is worth sharing.
     */
    boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
