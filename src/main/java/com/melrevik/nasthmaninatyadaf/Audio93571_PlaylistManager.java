package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time. Progress is persisted to shared preferences for getStatus, and results go out as
 * broadcasts.
 */
public class Audio93571_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance; it is replaced both here and through
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistFile playlistReader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  public Audio93571_PlaylistManager()
  {
    super("Audio93571_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the playlist only if the read was neither cancelled nor failed and the playlist is no
   * older than paramLong ms. Otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING
   * (a failed read too). A cancelled read leaves the caller's status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistReader = new Playlist.PlaylistFile();
    if (this.playlistReader != null) {
      try
      {
        // The time is taken before the read, so read duration counts toward the age.
        long l = System.currentTimeMillis();
        this.playlistReader.load(this, paramString);
        if ((!this.playlistReader.isCancelled()) && (!this.playlistReader.isFailed()))
        {
          // Age is now minus the stored timestamp, e.g. 1,000,000 - 400,000 = 600,000 ms. A
          // negative age means a future timestamp and counts as stale.
          l -= this.playlistReader.timestamp;
          // a non-positive maximum age accepts playlists of any age
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistReader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistReader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }
  
  /**
   * Returns the status written by setStatus, or UNKNOWN if none was ever written. valueOf throws
   * if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING. Only
   * success broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistReader = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistReader == null) {
        return;
      }
      try
      {
        this.playlistReader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit writes synchronously, so a getStatus call after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The current status travels as an extra, so call setStatus first. The file name and id are
   * added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    sendBroadcast(localIntent);
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading too.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING also counts as saving; an expand with SAVE_AFTER_EXPANDING ends in savePlaylist.
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A reader that is SAVING is not cancelled, so a write in progress can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistReader != null) && ((this.playlistReader.isLoading()) || (this.playlistReader.isSaving()))) {
      this.playlistReader.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread. LOAD reads a playlist file, EXPAND builds the current playlist from
   * four string-array resources, and SAVE writes it. CANCEL does nothing here.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    int i = 0;
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
        // default maximum age: one day
        long l = paramIntent.getLongExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // A cancel flag set during the read, by onStartCommand or onDestroy, overrides the
          // result and reports CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistReader == null) || (!this.playlistReader.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", str2);
                sendBroadcast(localIntent);
              }
            }
            else
            {
              // A null result without cancellation reports the status loadPlaylist left, e.g.
              // STALE or NOT_FOUND.
              Intent localIntent = new Intent();
              localIntent.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", this.status.name());
              localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", str2);
              sendBroadcast(localIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          }
        }
        else
        {
          // A missing or empty file name fails without attempting a read.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str3 = localPlaylist1.id;
          // Resource ids default to 0; getStringArray throws Resources.NotFoundException for an id
          // that names no array.
          int j = paramIntent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, but savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            i = 1;
          }
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.playlistExpander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
                localPlaylistExpander.title = localPlaylist1.title;
                localPlaylistExpander.description = localPlaylist1.description;
                localPlaylistExpander.author = localPlaylist1.author;
                localPlaylistExpander.artwork = localPlaylist1.artwork;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          // Cancellation during the expand overrides any playlist that was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
          }
          else if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              sendBroadcast(localIntent);
            }
            // The save runs only after the expanded playlist has replaced currentPlaylist and
            // PLAYLIST_EXPANDED was sent.
            if (i != 0) {
              savePlaylist(localPlaylist2, str4);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
          }
        }
        else
        {
          // With no current playlist there is no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.SAVE".equals(str1))
      {
        // savePlaylist sets SAVING again and handles a null playlist or file name.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * CANCEL is acted on here on the main thread, since onHandleIntent would receive it only after
   * the running intent finished. cancelled is never reset, so later LOAD and EXPAND intents on
   * this instance report cancellation.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistReader != null) {
        this.playlistReader.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
