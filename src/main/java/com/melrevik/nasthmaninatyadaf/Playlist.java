/*
 * Holds an ordered list of AudioItems with a current index, and moves that index for next,
 * previous and shuffle according to the repeat mode. PlaylistExpander gathers tracks from parallel
 * string arrays, either as listed or with each feed entry replaced by the episodes that readFeed
 * fetches and parseFeed reads. Its build turns them into a Playlist unless the run failed or was
 * cancelled. PlaylistFile saves a playlist as a JSON object with a write timestamp to a private
 * app file and loads it back, stopping early once its command is set to CANCEL. The volatile flags
 * on both helpers let another thread poll their progress or ask them to stop.
 */
package com.melrevik.nasthmaninatyadaf;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track, and how playback moves through them. The id is
 * the playlist's path, which is also the asset folder of its asset tracks.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    /**
     * Why playback moves on: a tap on next, or the end of the track.
     */
    public enum AdvanceReason {MANUAL, TRACK_END}

    /**
     * Shared by every playlist and null until prepare runs, which shuffle calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String link;
    public String assetFolder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 when no track is current; otherwise an index into items.
     */
    private int currentIndex = -1;

    /**
     * Makes the random source that shuffle uses.
     */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the tracks is a feed, which the PlaylistManager expands into its episodes.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        // Only positions present in both arrays are checked, so a type with no matching file entry
        // is ignored.
        int count = Math.min(types.length, res.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index, such as 5 on a 3-track list, becomes -1 rather than an error.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check keeps "no current track" from matching a query for index -1.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicates report the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns its index. At the end of a track ONE_TRACK stays on it;
     * past the last track ALL_TRACKS starts over, and otherwise the end of a track stops (-1)
     * while a tap on next stays on the last track.
     */
    int next(AdvanceReason reason) {
        // With 3 tracks at index 2, TRACK_END under ONE_TRACK stays at 2, either reason under
        // ALL_TRACKS gives 0, and under OFF TRACK_END gives -1 while MANUAL leaves 2.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            // Math.max turns -1 (nothing current) into 0, so repeat-one starts at the first track.
            currentIndex = Math.max(currentIndex, 0);
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this also lands on 0.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.TRACK_END) {
            // A MANUAL press on the last track without ALL_TRACKS falls through every branch and
            // keeps the index.
            currentIndex = -1;
        }
        return currentIndex;
    }

    /**
     * Moves to the previous track; before the first one ALL_TRACKS goes to the last track.
     */
    int previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && currentIndex == 0) {
            currentIndex = items.size() - 1;
        } else {
            // Reached at index 0 without ALL_TRACKS, or from -1; both give the first track.
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    void shuffle() {
        prepare();
        // Captured first, because after shuffling the old index points at a different item.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // Looks up the captured item's new position; with nothing current the index stays -1.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    boolean isSameList(Playlist other) {
        // Two playlists with null ids are never the same list.
        return other != null && id != null && id.equals(other.id);
    }

    boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop below can index other.items safely.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean contentEquals(Object other) {
        // Compares id and item order only; the current index, modes and metadata play no part.
        return other instanceof Playlist && isSameList((Playlist) other) && hasSameOrder((Playlist) other);
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a PlaylistManager by expanding
     * the feeds among the arrays' entries into their episodes.
     */
    public static class PlaylistExpander {

        public String path;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String link;
        public String ownerClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;

        /**
         * Filled by addTracks and copied into the playlist by build.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so another thread can poll progress or set cancelled while addTracks runs.
         */
        private volatile boolean running;
        private volatile boolean pending;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Leaves every field at its default, so isPending is false.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
            // Stays pending until expand starts.
            pending = true;
        }

        /**
         * Takes the tracks as the arrays list them, feeds included.
         */
        PlaylistExpander loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // Feeds are kept as ordinary entries here because expandFeeds is false.
            addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Takes the tracks, fetching each feed and putting its episodes in its place. A feed that
         * can't be fetched or read fails the whole expansion.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            // isRunning is true only while addTracks works through the arrays.
            running = true;
            addTracks(files, titles, descriptions, types, true);
            running = false;
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
            // Both flags are checked before each entry, so a cancel from another thread or one bad
            // feed stops the rest; tracks already gathered stay, but build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // Arrays shorter than files are tolerated: a missing type passes null to fromName,
                // and a missing title or description becomes an empty string.
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                if (expandFeeds && type == AudioItem.TrackType.FEED) {
                    try {
                        // readFeed goes over the network, so this blocks the calling thread.
                        tracks.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException ex) {
                        ex.printStackTrace();
                        // Only the stack trace is kept; the flag makes build return null.
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "", files[i], type));
                }
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return pending;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            // The path serves as both the id and the asset folder.
            playlist.assetFolder = path;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandMode = expandMode;
            // Copies the gathered references into the new playlist; the expander's list is left as
            // it is.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Reads the episodes of an RSS feed: each item's title, description and enclosure URL.
     */
    static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        // Ten-second limits on connecting and on each read; a timeout surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status but 200 fails the feed, and with it the whole expansion.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            }
            return parseFeed(connection.getInputStream());
        } finally {
            // Runs after parseFeed has read the stream through, so disconnecting here loses
            // nothing.
            connection.disconnect();
        }
    }

    /**
     * Builds one REMOTE AudioItem per item element and keeps it only if an enclosure gave it a
     * url; for example an item with title " A " and enclosure url u yields title "A" and uri u,
     * and without the enclosure it is dropped.
     */
    static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        List<AudioItem> episodes = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration.
        parser.setInput(in, null);
        AudioItem episode = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    // A new item start discards any unfinished one.
                    episode = new AudioItem("", "", null, AudioItem.TrackType.REMOTE);
                } else if (episode != null && "title".equals(tag)) {
                    // nextText leaves the parser on the end tag, so the loop's next() carries on
                    // after it.
                    episode.title = parser.nextText().trim();
                } else if (episode != null && "description".equals(tag)) {
                    episode.description = parser.nextText().trim();
                } else if (episode != null && "enclosure".equals(tag)) {
                    // A missing url attribute leaves uri null, and a later enclosure in the same
                    // item replaces an earlier one.
                    episode.uri = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                if (episode.uri != null) {
                    episodes.add(episode);
                }
                episode = null;
            }
        }
        return episodes;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum StoreCommand {NONE, CANCEL}

        /**
         * Set from another thread to stop load or save; nothing here resets it, so a cancelled
         * object stays cancelled.
         */
        volatile StoreCommand command = StoreCommand.NONE;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        long timestamp;

        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;
        private boolean cancelled;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                // A missing file throws FileNotFoundException, an IOException, to the caller.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Stops at end of stream or on a cancel between 8 KB reads.
                    for (int n; (n = in.read(buffer)) > 0 && command != StoreCommand.CANCEL; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel, even after the last chunk, discards what was read and leaves playlist
                // and timestamp unchanged.
                if (command == StoreCommand.CANCEL) {
                    cancelled = true;
                    return;
                }
                // Malformed JSON or a missing required key throws JSONException, which sets failed
                // instead of propagating; I/O errors still reach the caller.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Read before the rest is parsed, so a later JSONException can leave a new
                // timestamp with the old playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException ex) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                // Cancel is checked only before writing starts; once started, the write runs to
                // the end.
                if (command == StoreCommand.CANCEL) {
                    cancelled = true;
                    return;
                }
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (JSONException ex) {
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException(ex);
            } finally {
                saving = false;
            }
        }

        Playlist readPlaylist(Context context) {
            // Null until load succeeds, unless a playlist was passed to the constructor.
            return playlist;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isCancelled() {
            return cancelled;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put removes a key whose value is null, so fromJson's optString defaults
            // bring such fields back as null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("link", playlist.link);
            json.put("assetFolder", playlist.assetFolder);
            json.put("ownerClassName", playlist.ownerClassName);
            // expandMode and playerState are not written, so a loaded playlist gets their
            // defaults.
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            // These are required: a missing key throws JSONException, and valueOf throws
            // IllegalArgumentException for an unknown name.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("uri", null), AudioItem.TrackType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                playlist.items.add(audioItem);
            }
            // Applied after the items are added, so the index is checked against the restored
            // list; a missing or out-of-range value gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
