/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread. Progress is kept
 * as a status persisted in SharedPreferences, and results go out as broadcasts. The static
 * currentPlaylist carries results between intents: LOAD sets it; EXPAND builds a new playlist from
 * it plus string-array resources, replaces it and may save it; SAVE writes it. CANCEL is caught in
 * onStartCommand on the main thread, which flags the service and signals the active store or
 * expander so the running worker can stop. Static helpers read the persisted status so other
 * components can query state without binding.
 */
package com.melrevik.nasthmaninatyadaf;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93572_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each holds the last instance created.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance and is shared process-wide without
	 * synchronization.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only in onStartCommand and not cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to updateStatus; broadcastError and the not-loaded broadcast
	 * send it as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio93572_PlaylistManager() {
		super("Audio93572_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	/**
	 * Returns null when the file is missing, empty, too old, cancelled or unreadable. An empty
	 * file gives ERROR_LOADING; a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if(store == null){
			return playlist;
		}
		try {
			// Time is taken before load, so load duration is not counted as age. With the default
			// one-day maxAge (86400000) and a timestamp 90000000 ms old, age exceeds maxAge and
			// the result is STALE with null returned. maxAge <= 0 skips the check, and a negative
			// age (timestamp in the future) counts as stale.
			long time = System.currentTimeMillis();
			store.load(this, filename);
			if(!store.isCancelled()){
				if(!store.isFailed()){
					long age = time - store.timestamp;
					if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))){
						playlist = store.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);					
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// yield NOT_FOUND.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);					
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager", Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING; an IOException from
		// save ends there too.
		if((playlist != null) && (filename != null) && !"".equals(filename)){
			updateStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if(store == null){
				return;
			}
			
			try {
				store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save off the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);					
		broadcastError(filename, null);					
	}
	
	@SuppressLint("CommitPrefEdits")
	private void updateStatus(PlaylistStatus status){
		// The field is set first so a following broadcastError reports this value; commit writes
		// synchronously, so readStatus sees it once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager", MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before calling, since the STATUS extra comes from the field; null
	 * filename or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted value, so they reflect the latest updateStatus from any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);		
	}

	@Override
    public void onCreate() {
        super.onCreate();
	}

    @Override
    public void onDestroy() {
		// A load in progress is cancelled on destroy, but not while status is SAVING, so a save
		// under way can finish; a running or pending expander is always cancelled.
		if((status != PlaylistStatus.SAVING) &&
				(store != null) && 
				(store.isLoading() || store.isSaving())){
			store.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
		}
		if((expander != null) && 
				(expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
        super.onDestroy();
    }

	// Executed by a worker thread !
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
				// Missing MAX_AGE defaults to 86400000 ms, one day.
				long maxAge = intent.getLongExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if((filename != null) && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals gives CANCELLED_LOADING; currentPlaylist is
					// replaced only on a successful load.
					if(!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled())){
						if(playlist != null){
							if(playlist != null){
								Intent intent2 = new Intent();
								intent2.setAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent2.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intent2);
							}							
						} else {
							Intent intent2 = new Intent();
							intent2.setAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why no playlist came back, such as
							// NOT_FOUND, STALE or ERROR_LOADING.
							intent2.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is a load error without touching the file store.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}		
			} else if ("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				if(currentPlaylist != null){
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING true and a filename other than ""; a null
					// filename passes this check but savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);			

					// A cancel that arrived before expansion starts ends the intent here with the
					// playlist unchanged.
					if(cancelled){						
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, currentPlaylist.id);	
						return;
					} else if(currentPlaylist != null){
						Resources resources = getResources();
						if(resources != null){
							// The expander gets id, title and metadata from the current playlist;
							// the four resource arrays are passed to expand side by side.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null){		
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if((expander != null) && expander.isCancelled()){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					}	else if(playlist != null){
						updateStatus(PlaylistStatus.EXPANDED);					
						if(playlist != null){
							Intent intent2 = new Intent();
							intent2.setAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so receivers of
							// PLAYLIST_EXPANDED can read the expanded playlist at once.
							currentPlaylist = playlist;
							intent2.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intent2);
						}
						// The save runs after the broadcast and moves status on to SAVING, then
						// SAVED or ERROR_SAVING.
						if(save){
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND with no current playlist has nothing to expand from.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}					
			} else if ("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends in ERROR_SAVING via savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME"));									
			} else if ("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a worker busy with
		// an earlier intent. The CANCEL intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if((intent != null) && "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if(store != null){
				store.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
			}
			if(expander != null){
				expander.cancel();
			}
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
