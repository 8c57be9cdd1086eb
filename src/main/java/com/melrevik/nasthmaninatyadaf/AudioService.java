/*
 * Plays one playlist track at a time on a fresh MediaPlayer and keeps the screens informed by
 * broadcasts. Screens bind through LocalBinder to call the getters and setters directly, and they
 * send PLAY, PAUSE, STOP, NEXT and PREVIOUS as startService intents. A playlist has to be set
 * first, because PLAY, NEXT and PREVIOUS do nothing without one. play() loads an asset, a cached
 * file or the network URI and prepares it asynchronously, onPrepared starts it, and onCompletion
 * asks the playlist for the next index. Each state change goes through setState, which copies the
 * state into the playlist and broadcasts STATE_CHANGED.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time, and tells the
 * screens what it does through broadcasts. Screens bind to it and send it commands with
 * startService.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play() moves Stopped to Preparing, onPrepared moves Preparing to Playing, pause() and the
     * PLAY resume branch switch between Playing and Paused, and stop(), a failed load and onError
     * end in Stopped.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.melrevik.nasthmaninatyadaf.";
    /**
     * Senders have to use these exact strings: for example, pausing uses this prefix followed by
     * audio.action.PAUSE.
     */
    private static final String ACTION = PREFIX + "audio.action.";

    /**
     * Where the next track starts, in milliseconds.
     */
    int startPosition;

    /**
     * Created anew by each play() and set to null by release(); the code reads it only while the
     * state is Playing or Paused, apart from the prepare callbacks.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Kept here as well as in the playlist so that a playlist set later gets the same mode from
     * setPlaylist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;
    /**
     * The current track comes from the network: it is neither an asset nor downloaded to the
     * cache.
     */
    private boolean streaming;

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that holds only a weak reference to this service, so a
        // client reaches it through serviceReference.get().
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means the intent names no track.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // A paused player resumes where it stopped when no track is named or the named item
            // matches the loaded one. For example, paused on track 2, PLAY with index 5 reloads
            // from track 5 instead of resuming.
            if (state == PlaybackState.Paused && currentItem != null && playlist != null
                    && (index == -1 || currentItem.matches(playlist.getItem(index)))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (playlist != null) {
                // With no index, the playlist's current index is used, raised to 0 when it is
                // negative, so a list with no current track starts at its first item.
                play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // Whatever index the playlist returns goes to play(), which stops playback when
            // getItem gives null for it.
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action) && playlist != null) {
            play(playlist.previous());
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the native player before super.onDestroy keeps it from outliving the service.
        release();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A prepared track is in the player: it plays or is paused.
     */
    boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Playing from the network rather than from the app's own files or the cache.
     */
    boolean isStreaming() {
        // A paused network track reports false here, because the check needs the Playing state.
        return isPlaying() && streaming;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    int getCurrentPosition() {
        // -1 also covers Preparing, when the player exists but has no track ready yet.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the position the player actually
            // reaches.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    /**
     * The title of the track in the player, or "" when nothing plays; the screens put it in
     * their listening_to text when they share it.
     */
    String getNowPlayingText() {
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    private void play(int index) {
        // Callers make sure playlist is not null before calling this.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released before a new one is built, so at most one MediaPlayer
        // holds audio resources.
        release();
        // The index becomes current before loading, so a track that fails to load is still the
        // current one for the next and previous commands.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.assetFolder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // A downloaded track is at the path AudioCacheService stores it to (the
                // downloader only renames a complete file there), so it plays from that file
                // even before the cache is loaded or bound.
                File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
                // The existence of the file alone decides between the cached copy and the network
                // URI, and it sets the streaming flag for isStreaming.
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
        } catch (IOException | RuntimeException ex) {
            // The half-built player is dropped, so the state is Stopped with no player.
            // String.valueOf turns a null exception message into the text null.
            release();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(ex.getMessage())));
            return;
        }
        // Preparing and TRACK_CHANGED go out before prepareAsync, so the screens learn of the new
        // item before playback starts.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        player.prepareAsync();
    }

    private void pause() {
        // Ignored in the Preparing, Paused and Stopped states.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not reset here, so a value above 0 applies to every track prepared
        // until something else changes it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1, whether from the playlist or from a missing playlist, ends playback.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_END) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // stop() broadcasts Stopped before the ERROR broadcast goes out, and returning true tells
        // MediaPlayer the error is handled, so onCompletion is not called for it.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", "Playback error " + what));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist gets a copy so that code holding only the list can read the player
            // state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // The category lets receivers whose filters require CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
