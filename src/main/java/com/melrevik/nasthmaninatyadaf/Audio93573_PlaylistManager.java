/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with broadcast intents. A load reads a stored playlist file, rejects it
 * when older than a maximum age, and puts the result in the static current playlist. An expand
 * builds a new playlist from the current one plus four string-array resources and may then save
 * it; a save writes the current playlist to a named file. Each status change is kept in a volatile
 * field and committed to private shared preferences, which the static helpers read so callers can
 * check progress without the service instance. A cancel request is caught in onStartCommand, ahead
 * of the queue, and signals the active file store or expander.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93573_PlaylistManager extends IntentService {

    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_ERROR = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.ERROR";
    /**
     * Holds the same string as EXTRA_FILENAME, so a request and its reply use one key for the file
     * name.
     */
    protected static final String BROADCAST_EXTRA_FILENAME = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME";
    protected static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String BROADCAST_EXTRA_STATUS = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS";
    
    /**
     * onHandleIntent acts only on intents whose action equals one of these four; any other action
     * falls through every branch and does nothing.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long; a value of zero or below turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /**
     * Private preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager";
    private static final String PREF_STATUS  = "STATUS";
    
    
    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile boolean cancelled;

    /**
     * Static, so it outlives one service instance: a load or expand stores its result here, and
     * later expand or save requests read it.
     */
    private static Playlist currentPlaylist;

    //-----------------------------------------------------------------------
    // Constructor and static helpers
    //-----------------------------------------------------------------------
    public Audio93573_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio93573_PlaylistManager");
    }


    /**
     * Falls back to UNKNOWN when no status has been committed yet; otherwise maps the stored enum
     * name back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist currentPlaylist_) {
        currentPlaylist = currentPlaylist_;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status rather than the field, so it answers from
     * any context even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status_ = readStatus(ctx);
        return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status_ = readStatus(ctx);
        return status_ == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status_ = readStatus(ctx);
        return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
    }


    //-----------------------------------------------------------------------
    // IntentService implementation
    //-----------------------------------------------------------------------
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file store that is loading or saving gets the cancel command on destroy, unless the
        // status is SAVING, in which case the write is left to finish.
        if (status != PlaylistStatus.SAVING &&
                null != playlistFile &&
                (playlistFile.isLoading() || playlistFile.isSaving()) ) {
            playlistFile.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
        }

        // An expander is cancelled only while it is running or still pending.
        if (null != expander &&
                (expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (null != intent) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is committed before the extras are read, so the helpers report a load in
                // progress at once.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, without
                // touching storage.
                if (null == filename || "".equals(filename)) {
                    // Cannot load a playlist without a filename, so abort.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation can come from the flag set in onStartCommand or from the file
                    // store or expander; any of them wins over what loadPlaylist returned, so a
                    // playlist read before the cancel is dropped.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled() )
                                    || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null == playlist) {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                        broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        // We have successfully loaded the playlist.
                        // broadcast "playlist loaded".
                        if (null != playlist) {
                            final Intent broadcast = new Intent();
                            // The status stays FRESH from loadPlaylist; the playlist is stored in
                            // currentPlaylist before sending, so a receiver calling
                            // getCurrentPlaylist finds it.
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist plist = getCurrentPlaylist();
                if (null == plist) {
                    // Can't expand without a playlist, so abort.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    // The source id is kept before expansion so the failure broadcasts below name
                    // the source playlist.
                    final String sourcePlaylistId = plist.id;
                    // A missing resource-id extra defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // With filename "" the flag stays false and nothing is saved; with a null
                    // filename the flag is still read, and savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before expansion ends the request here, before any
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    } else if (null != plist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(plist.id, plist.title);
                            if (null != expander) {
                                final String[] filepaths = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist carries over the source's description,
                                // artwork, author and link.
                                expander.description = plist.description;
                                expander.artwork = plist.artwork;
                                expander.author = plist.author;
                                expander.link = plist.link;
                                playlist = expander.expand(filepaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over the result, even when expand
                    // returned a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (null == playlist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in currentPlaylist, so a
                            // later save action writes the expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing was loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // IntentService queues intents for the worker, so a cancel handled only in
            // onHandleIntent would wait behind the running job; here on the main thread it flags
            // that job at once and stops the service.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
                }
                if (null != expander) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The superclass call queues every intent, including a cancel, for onHandleIntent, and
        // returns the IntentService restart mode.
        return super.onStartCommand(intent, flags, startId);

    }


    //-----------------------------------------------------------------------
    // Utility methods
    //-----------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The store is kept in the field before loading so a cancel or onDestroy can reach it
        // during the load.
        playlistFile = new Playlist.PlaylistFile();
        if (null != playlistFile) {

            try {
                // The time is taken before the load, so the file's age is measured from when the
                // request started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancel leaves the status LOADING here. The caller decides between
                // CANCELLED_LOADING and NOT_LOADED.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // If load is cancelled then no status is set here; a blocked file is an error
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // With the default one-day limit, a timestamp 25 hours old gives fileAge
                    // 90000000 > 86400000, so the status is STALE and null is returned; a future
                    // timestamp gives a negative age and is also STALE; a limit of 0 always reads.
                    final long fileAge = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0L && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast below.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so a cancel or onDestroy can signal this store while it writes.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (null == playlistFile) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning skips the error path below; an IOException from save falls through to
                // it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; commit writes synchronously, so
        // a readStatus call elsewhere sees the new value once this returns.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first, as each caller here
     * does. Filename and id extras are added only when non-null, so receivers see a missing extra
     * rather than a null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    

}
