/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each step
 * through a status name kept in private SharedPreferences and through broadcasts. LOAD reads a
 * file through Playlist.PlaylistFile and, if the result is recent enough, stores it in the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources through Playlist.PlaylistExpander, replaces currentPlaylist with it, and can then save
 * it. SAVE writes currentPlaylist to a file. A CANCEL intent is caught in onStartCommand, which
 * flags and signals the running file operation or expander, and onDestroy signals them too.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93571_PlaylistManager
  extends IntentService
{
  /**
   * Static, so one playlist is shared by every instance of the service and by callers of the
   * static accessors; only successful LOAD and EXPAND requests or setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; it starts false in each new service instance.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field, not a local, so cancellation from onStartCommand or onDestroy can reach a
   * load or save that is still running.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * In-memory copy of the persisted status; the error and not-loaded broadcasts read this field,
   * so setStatus must run before they are sent.
   */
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
   * older than maxAgeMillis ms. Otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING
   * (a failed read too). A cancelled read leaves the caller's status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // The new file object goes into the field before load starts, so a CANCEL arriving during the
    // read can set its command.
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null) {
      try
      {
        // The time is taken before the read, so age is measured from the moment loading began.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
        {
          // Example: a timestamp 3,600,000 ms before now with the default maximum of 86,400,000 is
          // FRESH; a timestamp later than now gives a negative age and is treated as STALE.
          long age = now - this.playlistFile.timestamp;
          // a non-positive maximum age accepts playlists of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistFile.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (this.playlistFile.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status from preferences rather than the instance field, so other components can
   * query it without a service instance; UNKNOWN until setStatus has run at least once.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
   * or empty filename, or an IOException from save ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached both by invalid input and by a failed save, since the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a getStatus call made after this returns already sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Filename and playlist id extras are added only when non-null; the status extra is always
   * present.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcast);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both states mean the worker thread is busy with a playlist, so callers can wait instead of
   * acting on currentPlaylist.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING a running file operation is left to finish; otherwise a load or
    // save in progress gets the CANCEL command.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving()))) {
      this.playlistFile.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.LOAD".equals(action))
      {
        // Persisted before the read so that isLoadingOrExpanding reports true for its whole
        // duration.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
        // default maximum age: one day
        long maxAge = intent.getLongExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Counts as cancelled if a CANCEL intent set the flag or the file reports cancellation;
          // loadPlaylist does not change status in that case, so CANCELLED_LOADING is set here.
          if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
              }
            }
            else
            {
              // The status extra carries the reason set by loadPlaylist, such as STALE, NOT_FOUND
              // or ERROR_LOADING.
              Intent broadcast = new Intent();
              broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever playlist is already current; without one, ERROR_EXPANDING is
        // broadcast with neither filename nor id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each resource id must name a string array; all four arrays are read and handed to
          // expand together.
          int filesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs both the flag extra and a filename that is not empty.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A CANCEL received before expansion starts ends the request here, leaving
          // currentPlaylist unchanged.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the current playlist's title, description, author and artwork so the
                // expanded playlist keeps them.
                this.playlistExpander.title = playlist.title;
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.artwork = playlist.artwork;
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked before the result, so an expander that was cancelled is
          // reported as CANCELLED_EXPANDING even if build returned a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers reading currentPlaylist get the expanded
              // playlist.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(broadcast);
            }
            // Runs after EXPANDED is persisted and broadcast; savePlaylist then moves the status
            // to SAVING and on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so it reaches work already running in
    // onHandleIntent; the CANCEL intent is still passed on and later handled as a no-op.
    if ((intent != null) && ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.command = Playlist.PlaylistFile.StoreCommand.CANCEL;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      // The cancelled flag belongs to this instance, so a later instance starts with it false.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
