/*
 * Queued LOAD, EXPAND and SAVE intents are handled one at a time on the service's worker thread,
 * while CANCEL is caught in onStartCommand on the main thread so it can stop work already running.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND replaces and
 * SAVE writes out, so the usual order is LOAD, then EXPAND, then SAVE if needed. Each step records
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * it through the static helpers. Each outcome is also sent as a broadcast with filename, playlist
 * id or status extras.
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

/**
 * A background service for loading, expanding and saving a playlist.
 *
 */

public class Audio93570_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent.
     */
    public Audio93570_PlaylistManager() {
        super("Audio93570_PlaylistManager");
    }


    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel; it holds the file object of the latest load or save.
     */
    private volatile Playlist.PlaylistFile playlistLoader;


    /**
     * Expander from the latest EXPAND, kept so a CANCEL or onDestroy can stop it mid-expansion; it
     * stays set after the expansion ends.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so later LOADs in this instance,
     * and EXPANDs that have a current playlist, end as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * Copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its name, and
     * onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so it outlives the service instance; LOAD and a successful EXPAND replace it, EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns null unless the file loads and is fresh. maxAgeMillis <= 0 turns off the age check,
     * and a timestamp later than now counts as stale. With the 24 h default, a file written 25 h
     * ago gives STALE and null. On cancel the status is left as the caller set it; an unreadable
     * file gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) {
            return result;
        }

        try {
            // The time is taken before loading, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                long playlistAge = (now - playlistLoader.timestamp);
                if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                    // The playlist is read only after the age check passes, so a stale file is
                    // never parsed.
                    result = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfEx) {
            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass and Java rejects a subclass catch placed after it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Reads the status that setStatus stored, so any component can poll it without binding to the
     * service; a missing key gives UNKNOWN, and the stored name() maps back through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * without touching any file; success gives SAVED and a PLAYLIST_SAVED broadcast with the
     * filename; an IOException gives ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Putting the save's file object in the field lets a CANCEL in onStartCommand reach
            // it.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }


    /**
     * The field is set first so broadcasts built right after use the new value; commit writes
     * synchronously, so a getStatus call made after this returns sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }


    /**
     * The STATUS extra comes from the field, so callers must call setStatus first; filename and id
     * extras are added only when non-null, so broadcastError(null, null) carries the status alone.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);

    }


    /**
     * These read the persisted status, not the field, so they reflect only the latest step; once
     * EXPAND ends in EXPANDED, for example, isExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return PlaylistStatus.LOADING == result || PlaylistStatus.EXPANDING == result;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        return PlaylistStatus.SAVING == result || PlaylistStatus.EXPANDING == result;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * A loader that is loading or saving is told to cancel unless the status is SAVING, so a save
     * in progress is not signalled from here; a running or pending expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap; a
     * null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends as ERROR_LOADING before any file is accessed.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlistIn = loadPlaylist(filename, maxAge);
                    // The flag is checked after the load returns, because a CANCEL can arrive on
                    // the main thread while the file is being read.
                    if (!cancelled) {
                        if (playlistLoader != null && playlistLoader.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (playlistExpander != null && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else {
                            if (playlistIn != null) {
                                if (playlistIn != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is set before the broadcast so receivers can
                                    // fetch it with getCurrentPlaylist; the status stays FRESH, as
                                    // loadPlaylist set it.
                                    currentPlaylist = playlistIn;
                                    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(broadcast);
                                }
                            }
                            else {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                                broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", status.name());
                                broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist, so a LOAD must have succeeded first; with none,
                // it ends as ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // All four array ids must be passed, because getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    int filesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point skips the expansion and reports the
                    // source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand or onDestroy can cancel it during expansion.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {

                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    // Metadata the constructor does not take is copied over, so
                                    // the expanded playlist keeps it.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.link = playlist.link;

                                    expandedPlaylist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A null expander counts as not cancelled, so a null expandedPlaylist then
                    // gives ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }

                            // The save comes after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING, with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last stored; if nothing is stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, which
     * is how a CANCEL reaches work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.CANCEL".equals(action)) {
                // The volatile flag covers checks still to come, and the direct signals to the
                // loader and expander stop the current step.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


}
