/*
 * Shows an audio track list and plays it by sending intents to a bound AudioService, mirroring
 * that service's broadcasts in the play, pause, seek bar, time and title views. The playlist comes
 * from resource arrays in onCreate or, when expandable, from Audio93570_PlaylistManager
 * broadcasts, and is then merged into the service's own list. onStart binds AudioService and
 * AudioCacheService and registers the receivers; onStop saves, unbinds and unregisters them, so
 * callbacks must tolerate null services and views. Shuffle and repeat modes persist in shared
 * preferences, and track info flows from progress dialog 3 through a metadata task to dialog 2.
 */
package com.melrevik.nasthmaninatyadaf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener of the control buttons and as the adapter's row click and row
 * menu listener; the adapter reports rows by their index in the playlist, and that index is also
 * the item id used in the context menu.
 */
public class Audio93570
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
    //
    // Request code used when returning from the write settings screen
    //
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sInitialized = true;

    // Helper that checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //-----------------------------------------------------------------------
    // Colour used to build the fallback share text
    int accentColor = -1;

    // Toolbar color used for the controls panel background
    private int toolbarColor;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * A pending value of -1 means no request. Codes 1, 2 and 3 stand for ringtone, notification
     * and alarm, and the argument holds the track index; the pair survives the write-settings
     * screen and the permission dialog so the request can be finished when they return.
     */
    private int pendingRequestArg = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    //
    // List of tracks
    //
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    //
    // Current playlist containing the tracks we are playing
    //
    private Playlist playlist;

    //
    // Reference to audio service that plays tracks and publishes player commands in broadcasts.
    // This variable will be null if not connected.
    //
    private AudioService audioService;

    //
    // Broadcast receiver to receive messages from the audio service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //
        // Called by Android when a broadcast is received
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //
            // Check the action
            //
            String action = intent.getAction();

            //
            // If the playing track is not one of the tracks in this activity, don't update the UI
            //
            if (isPlayingThisPlaylist() == false)
            {
                // Every action, errors included, is dropped when the service is unbound, no
                // playlist is loaded, or the service plays a list that isSameList does not match,
                // so playback started from another screen does not change these views.
                return;
            }

            //
            //  Player state change?
            //
            if ("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED".equals(action))
            {
                //
                // Get the current player state
                //
                String state = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.STATE");
                // The state extra must name a PlaybackState constant: the valueOf in the switch
                // below throws for a missing or unknown name.
                intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);

                //
                // Change UI
                //
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    //
                    // Preparing player
                    //
                    case Preparing:
                        // Preparing resets the display to the start of the new track: the title is
                        // taken from the service, the pause button shows because playback is about
                        // to begin, and any blink left from a pause is stopped.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    //
                    // Stopped
                    //
                    case Stopped:
                        // resetSeekBar looks the seek bar up again if onStop cleared it, so the
                        // reset also works after a restart.
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        //
                        // Blank the title unless it already shows the "no track" text
                        //
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    //
                    // Playing
                    //
                    case Playing:
                        //
                        //  Update the seekbar to follow player
                        //
                        updateSeekBar();

                        //
                        // Show pause button instead of play button
                        //
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    //
                    // Paused
                    //
                    case Paused:
                        // A paused player keeps its position, so the time text blinks instead of
                        // resetting; the Playing and Preparing states stop the blink again.
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                //
                // Notify list adapter to redraw rows
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track playback state, so every state change redraws the whole
                // list; recyclerView is set in onCreate, before onStart registers this receiver.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            //
            // Play position? SeekBar update
            //
            else if ("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped after onStop has nulled seekBar; the position is in
                // the same unit as the seek bar maximum, which updateSeekBar takes from
                // getDuration.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }

            //
            // Now playing text changed?
            //
            else if ("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //
                // If the text is empty, replace it with the string for no track.
                //
                String nowPlayingText = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // While the service is stopped a new non-empty text is blanked, matching the
                    // Stopped state handling; only when the title already shows the no_track
                    // string is the new text shown. Example: stopped, title blank, text "Song"
                    // arrives, so the title stays blank.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                // setTrackTitle also records the text in statusText, which is saved with the
                // instance state and compared against no_track above.
                setTrackTitle(nowPlayingText);
            }

            //
            // Track changed?
            //
            else if ("com.melrevik.nasthmaninatyadaf.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            //
            // Error?
            //
            else if ("com.melrevik.nasthmaninatyadaf.broadcast.ERROR".equals(action))
            {
                //
                // Show the error message in the title
                //
                String message = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title in place.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    //
    // Broadcast receiver used to receive messages from AudioCacheService
    //
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //
        // Called by Android when a broadcast is received
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // indexOfUri maps the downloaded URI back to a row; with no playlist or a URI that is
            // not in it the position is -1 and nothing plays.
            int position = (playlist != null) ? playlist.indexOfUri(intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI")) : -1;
            // Only downloads started with AUTOPLAY true start playback; context menu case 11 sets
            // it when it has to start AudioCacheService by intent because the cache service is not
            // bound.
            if (intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false) && position != -1)
            {
                // playTrackAt marks the row current and sends the play intent, but only while the
                // audio service is bound.
                playTrackAt(position);
            }
        }
    }

    //
    // Broadcast receiver for the results of setting ringtones
    //
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //
        // Called by Android when a broadcast is received
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //
            // Get the action
            //
            String action = intent.getAction();

            if ("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //
    // Broadcast receiver for PlaylistManager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //
        // Called by Android when a broadcast is received
        //
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //
            // Get the action
            //
            String action = intent.getAction();

            //
            // Process the broadcast
            //
            if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                //
                // Get the current playlist from PlaylistManager to replace the current track list
                // Fixup all the shuffle/repeat value too
                //
                Playlist newPlaylist;

                // Worked out before playlist is replaced, since it must compare the service's list
                // with the old one. It is false when the service is unbound, true when the service
                // has no list, and otherwise true only if isSameList matches the old list.
                boolean isServiceList =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));

                // The stored preferences decide the modes, overriding whatever the loaded list
                // carried, so the icons and the list agree.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the loaded list over through a static slot rather than in the
                // broadcast; a null result leaves the current list untouched.
                newPlaylist = Audio93570_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    //
                    // Use the loaded playlist and fixup the repeat/shuffle mode
                    //
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //
                    // Merge the new playlist into the audioService's current playlist
                    //
                    mergeServicePlaylist(playlist);

                    //
                    // Refresh the list
                    //
                    refreshList();

                    //
                    // Update shuffle/repeat icons
                    //
                    updateModeIcons();

                    //
                    // Save the playlist
                    //
                    savePlaylist();

                    //
                    // If the service was playing this list, hand it the new playlist.
                    //
                    if (isServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is rebuilt because isPlayingThisPlaylist now compares against
                    // the new list, which can enable or disable it.
                    updateSeekBar();

                    //
                    // If the player is paused, blink the current time as a hint to the user.
                    //
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        // isPlayingThisPlaylist is checked after the swap, so the blink only
                        // starts when the service's list matches the new one.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }

            //
            // Playlist not loaded? Go expand it
            //
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports no loaded list, expandPlaylist asks it to build one
                // from the resource arrays and starts the refresh spinner.
                expandPlaylist();
            }

            //
            // Playlist saved?
            //
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            //
            // Playlist expanded?
            //
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                //
                // Get the current playlist from PlaylistManager to replace the current track list
                // Fixup all the shuffle/repeat value too
                //
                Playlist newPlaylist;

                // Computed before the swap for the same reason as in the loaded branch.
                boolean isServiceList =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Unlike the loaded branch this one does not call savePlaylist; the expand request
                // sent by expandPlaylist already asks the manager to save after expanding.
                newPlaylist = Audio93570_PlaylistManager.getCurrentPlaylist();

                // The spinner below is stopped even when the manager returned no list.
                if (newPlaylist != null)
                {
                    //
                    // Use the expanded playlist and fixup the repeat/shuffle mode
                    //
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //
                    // Merge the new playlist into the audioService's current playlist
                    //
                    mergeServicePlaylist(playlist);

                    //
                    // Refresh the list
                    //
                    refreshList();

                    //
                    // Update shuffle/repeat icons
                    //
                    updateModeIcons();

                    //
                    // If the service was playing this list, hand it the new playlist.
                    //
                    if (isServiceList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                //
                // Stop the spinning
                //
                stopRefreshSpin();
            }

            //
            // Error from PlaylistManager?
            //
            else if ("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get status from the broadcast
                String statusString = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws if the status extra names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI here, other errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            //
                            // Stop the spinning
                            //
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Service connections
    //
    private boolean serviceBound = false;
    /**
     * Set straight from the bindService result in onStart and by the connection callbacks, so
     * onStop knows whether to unbind the cache connection.
     */
    private boolean cacheBound;
    /**
     * True from the moment a bind of AudioService is requested until onStop; together with
     * serviceBound it keeps onStart from binding twice, and onServiceConnected does not clear it.
     */
    private boolean serviceBinding = false;

    //
    // Ringtone action menu
    //
    private boolean ringtoneMenuEnabled = true;
    /**
     * These three flags gate both adding the context menu items and acting on them in
     * onContextItemSelected; the ringtone item also needs phone service.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    //
    // Share action menu
    //
    private boolean shareMenuEnabled = true;

    //
    // Playlist is expandable
    //
    private boolean playlistExpandable;

    //
    // Play the first track once the service and list are ready
    //
    private boolean reloadOnResume;

    //
    // Set while the activity is being retained for a configuration change
    //
    private boolean retainingConfig;

    //
    // True if the share item is shown in the options menu
    //
    private boolean shareOptionEnabled = true;

    //
    // The refresh item is sometimes null, depending on whether we need to show it
    //
    private MenuItem refreshItem;

    //
    // Start the refresh spinner as soon as the refresh menu item exists
    //
    private boolean progressWhenReady;

    //
    // True if the refresh item is shown in the options menu
    //
    private boolean needRefresh;

    //
    // Colors of active and inactive control icons
    //
    private int activeTint = -536870913;
    /**
     * Both tints start at the same constant and are replaced by applyThemeColors in onCreate and
     * again when toolbar swatch colors arrive.
     */
    private int inactiveTint = -536870913;

    //
    // Time text view for current playback position. It blinks when paused.
    //
    private TextView currentTimeView;

    //
    // Blink state of the current time view
    //
    private boolean blinkOn = false;

    //
    // Handler to run tasks on the UI thread.
    //
    private final Handler handler = new Handler();

    /**
     * Each run flips the current time view between visible and invisible; how often it runs is
     * left to BlinkController, and stopBlinking makes the view visible again after stopping it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    // Show the view
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    // Hide the view
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggle the blink state
                blinkOn = !blinkOn;
            }
        }
    });

    //
    // Seekbar that shows the current position
    //
    private SeekBar seekBar;

    //
    // Runnable that updates the SeekBar once per second
    //
    private Runnable seekRunnable = new Runnable()
    {
        // Runs on the UI thread by being posted to the seek bar; once started by updateSeekBar it
        // repeats every second only while the service reports playing, so pausing or stopping ends
        // the chain, as does onStop nulling seekBar.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    //
                    // Get the current player position. If it is not -1, update the SeekBar
                    //
                    int pos = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; setProgress clamps it to the
                    // bar's minimum and the text shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    //
                    // Reschedule this runnable while playing
                    //
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
            }
        }
    };

    //
    // Broadcast receivers
    //
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers the missing
     * ones and onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Play and pause buttons. These are set to visibility when appropriate.
    //
    private ImageButton playButton;
    /**
     * Looked up lazily and kept; updatePlayButtons makes one of the two visible and hides the
     * other.
     */
    private ImageButton pauseButton;

    //
    // ServiceConnection to the AudioService.
    //
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // The binder must be a LocalBinder from this process, otherwise the cast throws; the
        // service it references is cast to AudioService.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            //
            // Save reference to the service (the binder holds a reference to the service)
            //
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();

            //
            // Set service as bound
            //
            serviceBound = true;

            //
            // Update the UI
            //
            updateSeekBar();

            //
            // See if the player is paused. If it is, then start blinking to let user know.
            //
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Syncing needs both a playlist and the service; an expandable playlist may still be
            // on its way from the manager, in which case PlaylistManagerReceiver merges it when it
            // arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: a service with no list gets ours; a service already playing the
                // same list replaces ours with its instance so both share the current index and
                // state; a service holding a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the service's instance as well, so the rows and
                    // the playlist field refer to one object.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                //
                // Play the first track if requested.
                //
                if (reloadOnResume)
                {
                    // reloadOnResume is cleared after one use so a later reconnect does not
                    // restart from the first track.
                    playTrackAt(0);
                    reloadOnResume = false;
                }
            }

            //
            // Sync the shuffle/repeat icons
            //
            updateModeIcons();
        }

        // Only the bound flag is cleared; onStop still unbinds because serviceBinding stays set.
        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // Set bound as false
            serviceBound = false;
        }
    };

    //
    // AudioCacheService
    //
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            //
            // Save reference to the service (the binder holds a reference to the service)
            //
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache state is loaded from its data file before cacheSync hands the service to
            // the rows and starts a sync pass.
            cacheService.requestLoad("Audio93570_cache.dat");
            cacheSync.run();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            // Dropping the connection also drops the reference to any load task.
            cacheLoadTask = null;
        }
    };

    /**
     * Null until the cache connection is established; cacheSync, cachedFileExists, the sync task
     * and most context menu cases check it before use.
     */
    private AudioCacheService cacheService;

    private CacheLoadTask cacheLoadTask;

    //-----------------------------------------------------------------------

    // Event name used for analytics
    private static String getEventName()
    {
        // Returns "audio_event": the prefix is lowercased before the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }

    //
    // Text currently shown in the track title
    //
    private String statusText;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
     * three are empty, then appends the URI when the item allows sharing it. Example: title "T",
     * no album, artist "R", year "Y" gives "T (R, Y)". Without a title only the URI is used. The
     * result is wrapped in the listening_to string; an item with neither, or a null item, gives
     * "", so the caller's fallback applies.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    result = item.title + " (";

                    // Example: album "A", no artist, year "Y" gives "T (A, Y)"; with only an
                    // artist "R" it gives "T (R)".
                    if (hasAlbum)
                    {
                        result += album;
                        if (hasArtist)
                        {
                            result += ", " + artist;
                        }
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        result += artist;
                        if (hasYear)
                        {
                            result += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        result += year;
                    }
                    result += ")";
                } else
                {
                    result = item.title;
                }

                //
                // Append the URI if the item wants it shared
                //
                if (item.hasShareableUri())
                {
                    // The URI follows the title part after one space; example: title part "T" and
                    // URI "u" give "T u".
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else
            {
                //
                // No title; use the URI, if any.
                //
                if (item.uri != null && item.uri.length() > 0)
                {
                    // Without a title the URI itself becomes the text, which is then wrapped in
                    // listening_to.
                    result = item.uri;
                } else
                {
                    result = "";
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    //
    // Request storage permission
    //
    private void requestStoragePermission(int requestCode, int requestArg)
    {
        // The request is stored before any dialog so the dialog callbacks and
        // onRequestPermissionsResult can read it, and so a request resumed from onActivityResult
        // keeps its values.
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        //
        // Check if we have permission to write external storage
        //
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Permission already granted skips the dialogs and calls setAsSound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            //
            // We need to explain why we need this permission.
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Using pendingRequestCode as the request code makes
                                // onRequestPermissionsResult land in the matching case 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio93570.this, permissions, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair so onActivityResult cannot
                                // replay it later.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        //
                        // Drop the pending request
                        //
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                //
                // Show the explanation dialog.
                //
                String message = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, listener, cancelListener);
            } else
            {
                //
                // Request the permission.
                //
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else
        {
            //
            // We have permission
            //
            switch (requestCode)
            {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other code does nothing but still clears the pending pair.
                case 1:
                    setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    //-----------------------------------------------------------------------
    // AndromoActivity overridden methods

    // Get the parent class name array.
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = this.getResources();
        // The parent activity class names come from a string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    // Is the parent activity reachable?
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    // Get the activity title, for analytics.
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio93570_activity_title);
    }

    // Get the activity type, for analytics.
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // This activity uses a toolbar.
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // This activity does not handle custom window colors.
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the recycler view, which onCreate and the receivers use without
        // a null check.
        setContentView(R.layout.audio_main);
    }

    // Apply the toolbar colors to the music controls
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor)
    {
        // A background of -1 means no swatch color, so the controls keep their layout background;
        // the content color is still applied, and applyThemeColors falls back to the toolbar theme
        // when that is -1 as well.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    //-----------------------------------------------------------------------
    //
    // Called when the activity is first created.
    //
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93570_activity_title);

        //
        //  Inflate the music controls
        //
        ViewStub viewStub = findViewById(R.id.music_controls);
        // Setting the inflated id to NO_ID lets the inflated root keep its own id instead of
        // taking the stub's.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            //
            //  If the inflation returns null, hide the stub.
            //
            View v = viewStub.inflate();
            if (v == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        //
        //  Play button
        //
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields because updatePlayButtons toggles
            // them on every state change; the other buttons only need a listener.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        //
        // Pause button
        //
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        //
        //  Prev button
        //
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        //
        //  Next button
        //
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        //
        // Shuffle icon in player control deck
        //
        ImageButton playlistModeButton = findViewById(R.id.indicator_shuffle);
        if (playlistModeButton != null)
        {
            playlistModeButton.setOnClickListener(this);
        }

        //
        // Repeat icon in player control deck
        //
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        //
        //  Track list
        //
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is dereferenced here and by the receivers and playTrackAt without null
        // checks, so the layout must contain it.
        recyclerView.setHasFixedSize(true);

        //
        // Use LinearLayoutManager, which displays a scrolling vertical list
        //
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor only feeds the share fallback text, which names this color.
        if (accentColor == -1)
        {
            accentColor = AppColors.getAccentColor(this);
        }

        //
        // Restore the saved state
        //
        boolean statusExpanded;
        if (savedInstanceState != null)
        {
            // statusExpanded is true when a track info fetch was pending or the info dialog was
            // showing. Example: a restored pending item gives statusExpanded true, so the load
            // below uses a max age of 0 instead of DateUtils.DAY_IN_MILLIS, which is 86,400,000
            // ms.
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            statusExpanded = pendingItem != null ? true : wasShowing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once; broadcasts replace it after the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These flags rebuild the options menu after recreation: whether the refresh item
            // exists, whether it should spin, and whether the list came from expansion.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            statusExpanded = false;
        }
        // Cleared on each creation; the first track plays automatically only if something sets it
        // before onServiceConnected or refreshList runs.
        reloadOnResume = false;

        //
        // Load the playlist unless PlaylistManager is already busy with it
        //
        if (!Audio93570_PlaylistManager.isLoadingOrExpanding(this))
        {
            //
            // Check if expandable. If so, start loading it.
            //
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93570_track_types, R.array.Audio93570_track_files);

            // Reached only when the manager is not already loading or expanding. isExpandable
            // checks the track types and files arrays; an expandable list is loaded from the saved
            // file through the manager, while a fixed one is built here synchronously.
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAgeMilliSeconds = (!showingTrackInfo && !statusExpanded) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAgeMilliSeconds);
            } else
            {
                //
                // Not expandable, build the playlist from the resources.
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed list is built directly from the files, titles, descriptions and types
                // arrays, with shuffle and repeat from preferences and this class as owner.
                expander.path = "Audio93570/playlist_525567_550641_93570";

                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio93570_track_files, R.array.Audio93570_track_titles, R.array.Audio93570_track_descriptions, R.array.Audio93570_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();

                // refreshList creates the adapter on this first call and scrolls to the saved row.
                refreshList();
            }
        } else
        {
            // The manager is busy, so no new request is sent; a restored activity keeps its saved
            // expandable flag while a new one computes it, and the refresh item is shown only for
            // expandable lists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93570_track_types, R.array.Audio93570_track_files);
                needRefresh = playlistExpandable;
            }

            //
            // PlaylistManager is expanding. Show the spinning refresh button.
            //
            if (Audio93570_PlaylistManager.isExpanding(this))
            {
                // startRefreshSpin defers the spin through progressWhenReady because the options
                // menu does not exist yet.
                startRefreshSpin();
            }
        }

        //
        // Hardware volume buttons control the music volume.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        //  Attach ad controller to activity
        //
        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //
        // Remember the current rotation
        //
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        //
        //  Apply the theme colors to the player buttons
        //
        applyThemeColors(-1);
    }

    //
    //  Ask PlaylistManager to load the saved playlist, if it is not older than maxAge.
    //
    private void startPlaylistLoad(long maxAge)
    {
        // The manager service is started with an explicit intent; PlaylistManagerReceiver handles
        // the LOADED and NOT_LOADED broadcasts it sends.
        Intent intent = new Intent(
                "com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.LOAD", null,
                this, Audio93570_PlaylistManager.class);
        // The same file name is used for the load, expand and save requests.
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93570_playlist.json");
        // The max age is in milliseconds; onCreate passes one day, or 0 while track info was open,
        // and onRestart passes one day.
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Overrides the base hook with an empty body, so the base implementation is not called when
     * the user leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    //
    // Display rotation at creation
    //
    private int lastRotation;

    /**
     * Request codes 1 to 3 come from requestStoragePermission; the track index is taken from
     * pendingRequestArg because the callback carries only the code. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty result array means the request was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; the write permission is checked again directly, and
                // only a granted one resumes the stored request with the storage permission step.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                    }
                } else
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
        }
        // The superclass still receives every result, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Called by Android when the activity is started
    //
    @Override
    protected void onStart()
    {
        super.onStart();

        //
        // Get the player type from the preferences.
        //
        playerType = PodcastPreferences.getPlayerType(this);

        //
        // If audio service is not already attached, go attach it
        //
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before binding so a second onStart before onServiceConnected
            // does not bind again. The START action and PLAYER_TYPE 0 go with the bind intent, and
            // the service reference arrives in serviceConnection.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.melrevik.nasthmaninatyadaf.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Attach the cache service too, and redraw the rows on its status changes
        if (!cacheBound)
        {
            // Set at once, so onStop also unbinds a bind still in flight.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A new watcher is created on every start and unregistered in onStop, so these two calls
        // must stay paired.
        cacheWatcher = PlaylistAdapter.watchCache(this, recyclerView, cacheSync);

        //
        // Register the audio service receiver
        //
        if (audioReceiver == null)
        {
            // The audio receiver is registered through AudioCacheService.registerLocalReceiver
            // with this filter; the null guard registers it once per start.
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                AudioCacheService.registerLocalReceiver(this, audioReceiver, filter);
            }
        }

        //
        // Register the ringtone service receiver
        //
        if (ringtoneReceiver == null)
        {
            // Ringtone results from SetRingtoneService reach SetRingtoneReceiver only while the
            // activity is started.
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            // Download-finished broadcasts let AudioCacheServiceReceiver start downloads that were
            // requested with autoplay.
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        //
        // Register the PlaylistManager receiver
        //
        if (playlistReceiver == null)
        {
            // All five manager actions are received only between onStart and onStop; onRestart
            // checks the manager's status directly for anything that happened while stopped.
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        //
        // Update UI with SeekBar/track title/play/pause buttons
        //
        updateSeekBar();
    }

    //
    // Called by Android when the activity is restarted
    //
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: EXPANDED status starts another
        // expansion, SAVED reloads the saved file with a one-day max age, and other statuses leave
        // the list as is.
        if (playlistExpandable)
        {
            AdController.refresh();

            PlaylistStatus status = Audio93570_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                //
                // Start expansion again
                //
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    //
    // Called by Android when the activity is stopped
    //
    @Override
    protected void onStop()
    {
        super.onStop();

        //
        // Save the playlist via the playlist manager if it is not already being saved.
        //
        if (playlistExpandable)
        {
            // Saving is skipped while the manager is saving or expanding, so no second job is
            // queued on top of a running one.
            if (!Audio93570_PlaylistManager.isSavingOrExpanding(this))
            {
                this.savePlaylist();
            }
        }

        //
        // Stop the cache sync
        //
        if (cacheSyncTask != null)
        {
            // Cancelling stops the task's item loop, which checks isCancelled, and onPostExecute
            // then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //
        // Unbind service (leaves the service running)
        //
        if (serviceBound || serviceBinding)
        {
            // A bind still in flight, or one whose service disconnected, is unbound too.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheBound may be true from the bind call alone, so a bind that has not connected yet is
        // undone too.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Pairs with the watcher registered in onStart.
        unregisterReceiver(cacheWatcher);

        //
        // Unregister the broadcast receivers
        //
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //
        //  Force any UI updates stop
        //
        titleView = null;
        // With seekBar null, seekRunnable stops rescheduling and position broadcasts are ignored;
        // updateSeekBar and setTrackTitle look the views up again on the next start.
        seekBar = null;

        //
        // Stop the refresh spinning if it is active.
        //
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running metadata fetch is cancelled so its result is not delivered to a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // audioService is dropped because onStop already unbound it; the pending track info item
        // goes with its task.
        audioService = null;
    }

    //
    // Save the current list position and player state.
    //
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is -1 and is returned when no row is fully visible; 0 is stored then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            // getPreferences uses a file private to this activity; refreshList reads listIndex
            // from the same file.
            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    final String PLAYER_STATE = "playerState";
                    final String CURRENT_TRACK = "currentTrack";

                    // Player state and current index are stored only when a playlist exists;
                    // commit writes synchronously.
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    //
                    // Commit the updates
                    //
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause keeps the scroll position current for the next refreshList.
        saveListPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance when a
        // configuration change retains the activity.
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending item is saved so onCreate can tell that a fetch was running and choose the
        // load's max age.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // statusText holds the title even when the view was not found, so the title can be
        // restored.
        outState.putString("StatusText", statusText);
    }

    //
    //  True if the audio service is playing our current playlist.
    //
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // isSameList receives the service's list, which may be null.
            if (playlist.isSameList(servicePlaylist))
            {
                return true;
            }
        }

        return false;
    }

    //
    // True if we can modify the system settings
    //
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // Before Android M the write-settings permission is granted at install, so this returns
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    //
    // Ask the user to allow writing settings, opening the system settings screen if they agree.
    //
    private void requestWriteSettingsPermission(int requestCode, int requestArg)
    {
        //
        // Save the request so we can complete it on return
        //
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //
                        // Launch the settings screen that allows this app to modify system settings.
                        //
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's entry on the write-settings screen; the
                        // return arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:" + "com.melrevik.nasthmaninatyadaf"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                //
                // Drop the pending request
                //
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        //
        // Show the explanation dialog.
        //
        String message = getString(R.string.write_settings_permission_request);
        // Both buttons share the listener, which tells them apart by the button id.
        this.showConfirmDialog(message, listener, cancelListener);
    }

    //
    // True if the device has phone service
    //
    private boolean hasPhoneService()
    {
        // Without a TelephonyManager the device is treated as having phone service.
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);

        if (manager != null)
        {
            //
            // If phone type is TYPE_NONE, there is no GSM or CDMA service on this device.
            //
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    //
    // Show spinning refresh icon. If the menu item does not exist yet, start it once it does.
    //
    private void startRefreshSpin()
    {
        // With the menu item present the spinning layout replaces its icon now; otherwise
        // progressWhenReady makes onCreateOptionsMenu start it.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
        {
            progressWhenReady = true;
        }
    }

    //
    // Stop spinning refresh icon.
    //
    private void stopRefreshSpin()
    {
        if (refreshItem != null)
        {
            // A null action view restores the item's icon; the deferred flag is cleared even when
            // there is no item.
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    //
    // Show the pause button while playing, otherwise the play button
    //
    private void updatePlayButtons(boolean playing)
    {
        // The pause button shows only when the caller says playing and the service's list is ours.
        // Example: the service plays another list, so playing true still shows the play button.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Update the seekbar if needed
    //
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only for our list; an unbound service or a service playing
            // another list leaves it disabled.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded())
                {
                    // The maximum is the track duration, so positions from the service map
                    // straight onto the bar.
                    int maxLength = audioService.getDuration();
                    seekBar.setMax(maxLength);

                    //
                    // If the title view is not set yet, show the service's now playing text.
                    //
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 and an empty bar.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second update; seekRunnable keeps it going while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else
                {
                    // No track loaded yet: the bar is enabled but empty until a state broadcast or
                    // another call fills it.
                    seekBar.setProgress(0);
                }

                //
                // Attach a seek change listener.
                //
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    // A new listener replaces the previous one on each call.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        //
                        // If it was a user event, seek to that spot
                        //
                        if (fromUser &&  audioService != null)
                        {
                            // Only user drags reach this block, so progress set by seekRunnable or
                            // broadcasts does not feed back into seekTo. A drag while another list
                            // plays moves only the time text.
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            //
                            // Update the seek position
                            //
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                //
                // Update the player buttons
                //
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                //
                // Disable the seekbar.
                //
                seekBar.setEnabled(false);
            }
        }
    }

    //
    // Reset the seekbar and the current time
    //
    private void resetSeekBar()
    {
        // Only the position and current time are reset; the maximum and the total time stay.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    //
    // Start blinking the current time
    //
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    //
    // Stop blinking the current time and leave it visible
    //
    private void stopBlinking()
    {
        // The time view is forced visible so a blink stopped mid-cycle does not leave it hidden.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // Update the shuffle and repeat icons from the saved modes
    //
    private void updateModeIcons()
    {
        // The icons follow the stored preferences rather than the playlist's own fields.
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    //
    // Return the current repeat mode.
    //
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // The preferences file and keys are shared with setRepeatMode and setShuffleMode. A
        // missing value defaults to OFF; a stored name that RepeatMode lacks makes valueOf throw.
        SharedPreferences preferences = this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            final String REPEAT_MODE = "REPEAT_MODE";
            String repeatModeString = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // This fallback applies only if no preferences object was returned: the playlist's mode,
        // then the service's, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    //
    // Return the shuffle/play mode
    //
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        // Same file as the repeat mode; a missing value means SEQUENTIAL, and an unknown stored
        // name makes valueOf throw.
        SharedPreferences preferences = this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            final String PLAYLIST_MODE = "PLAYLIST_MODE";
            String playlistModeString = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        // Falls back to the playlist, the service, then SEQUENTIAL, only when no preferences
        // object was returned.
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                playlistMode = audioService.getShuffleMode();
            } else
            {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    //
    // Track info shown in the track info dialog, kept across configuration changes.
    //
    boolean showingTrackInfo;

    /**
     * Holds the last URL whose live stream info failed; volatile so a value written from another
     * thread is seen by hasNewHtml.
     */
    volatile String lastBadHtml;

    /**
     * Filled by fillTrackInfo and the metadata callbacks, read by onPrepareDialog for dialog 2,
     * and saved with the instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    //
    // Task fetching the track info
    //
    MetadataTask metadataTask;

    //
    // View of the track info dialog
    //
    private View trackInfoView;

    //
    // Track item whose info we are loading
    //
    AudioItem pendingItem;

    //
    // True if the URL differs from the last one that failed
    //
    private boolean hasNewHtml(String url)
    {
        // A null URL is not new. Example: lastBadHtml "u" and url "u" give false, so a live stream
        // whose last fetch failed is not fetched again.
        return url != null && !url.equals(lastBadHtml);
    }

    //
    // Fill in the track info fields from the item and its metadata
    //
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Compares by reference against what TrackMetadata.empty() returns; that value or null
        // gives the plain title and no stream statistics.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // A song title is appended after a blank line. Example: title "T" and song "S"
                // give "T", two line separators, then "S".
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A nonzero status reads as online; the statistics fill five lines: status, current
            // and unique listeners, peak, maximum, and bitrate.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those rows for every
        // dialog shown through here; the tags of a file come through TrackInfoLoadListener.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //--------------------------------------------------------------------
    // Show the track info dialog on the UI thread
    //
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The task and pending item are cleared first so cancelling the progress dialog afterwards
        // cancels nothing.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The handler was created with the activity, so it posts to the UI thread and callers
            // on other threads can use this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    //
                    // Remove the progress dialog, then show the info dialog
                    //
                    removeDialog(3);
                    // Dialog 3 is removed before dialog 2 shows; onPrepareDialog then reads the
                    // fields filled here, starting at the top of the scroll view.
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    //
    // The fetch is over: drop the task and the pending item, as showTrackInfo does
    //
    void clearTrackInfoTask()
    {
        // Does the first two steps of showTrackInfo without showing a dialog.
        metadataTask = null;
        pendingItem = null;
    }

    //
    // A new track info dialog opens scrolled to the top
    //
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    //
    // Nothing to do before showDialog(2): onPrepareDialog fills the dialog from the fields
    //
    void updateTrackInfoDialog()
    {
    }

    //-----------------------------------------------------------------------
    //  Shuffle/repeat
    //-----------------------------------------------------------------------

    //
    // Update shuffle button
    //
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = this.findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            // SHUFFLE keeps whatever drawable the button has and only tints it active.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    btn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Turn shuffle mode on or off
    //
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        //
        // Set shuffle mode on our playlist
        //
        Playlist managedPlaylist = playlist;
        // Turning shuffle on reorders our list at once; turning it off only changes the mode
        // field.
        if (managedPlaylist != null)
        {
            managedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                managedPlaylist.shuffle();
            }
        }

        //
        // Set shuffle mode on the service's playlist
        //
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's list gets the same mode; it is shuffled on its own unless hasSameOrder
        // finds it already in our order, as when onServiceConnected made both fields the same
        // instance, which was just shuffled above.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                //
                // Shuffle the service's list unless it already has our order
                //
                boolean shouldShuffle = true;
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameOrder(playlist))
                    {
                        shouldShuffle = false;
                    }
                }
                if (shouldShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        //
        // Update icon
        //
        updateShuffleIcon(shuffleMode);

        //
        //  Save shuffle state in preferences
        //
        SharedPreferences preferences = this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Activity.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads, so the choice outlives the
        // activity.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";

                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        //
        // Show the message, if any
        //
        showToast(message);

    }

    //
    // Update repeat button
    //
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain
            // repeat drawable with the inactive or active tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //
    // Pop up a confirmation dialog. The listener handles the button clicks.
    //
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE; back
        // or a touch outside reaches cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //
    // Set repeat mode on the audio service and our playlist
    //
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service takes the mode through its setter while our playlist field is set directly;
        // either may be absent.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        //
        //  Save repeat state in preferences
        //
        SharedPreferences preferences = this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                final String REPEAT_MODE = "REPEAT_MODE";

                // Saved under REPEAT_MODE for loadRepeatMode.
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        //
        // Show the message, if any
        //
        showToast(message);
    }

    //
    // Update the toast message, and display it.
    //
    private Toast toast = null;
    /**
     * One Toast is reused so quick toggles replace its text instead of queueing several; null or
     * empty messages, as the options menu passes, show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }

        }
    }

    //
    // Apply theme colors to the player controls.
    //
    private void applyThemeColors(int contentColor)
    {
        //
        // The contentColor will be -1 if it was not set using toolbar swatches, in which case
        // we take it from the toolbar theme.
        //
        if (contentColor == -1)
        {
            // With no swatch color the active tint comes from the toolbar theme's foreground;
            // without a toolbar theme it keeps its previous value.
            int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                activeTint = ThemeAttrs.getForegroundColor(ThemeAttrs.loadTheme(this, themeResId));
            }
        } else
        {
            activeTint = contentColor;
        }

        //
        // Inactive icon color
        //
        inactiveTint = activeTint;
        // The inactive tint is derived from the theme and the active tint, or equals the active
        // tint when there is no toolbar theme.
        int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.loadTheme(this, themeResId), activeTint);
        }
        ImageView imageView;

        //
        // Play/pause icons
        //
        imageView = this.findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        //
        // Title, time and navigation icons
        //
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
        imageView = this.findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // set the mode's tint when updateModeIcons next runs.
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        //
        // Text views
        //
        textView = this.findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Checks storage, item, live stream and phone service in turn, each failure ending in a toast,
     * then hands the item, the asset folder and the RingtoneManager type to SetRingtoneService;
     * its results come back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsSound(int id, int type)
    {
        //
        // Make sure storage is present
        //
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise the toast names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An index outside the list leaves item null and shows the could-not-get-item
                // toast.
                if (playlist.isValidIndex(id))
                {
                    item = playlist.getItem(id);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds can be set without it.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Records the text in statusText even when no view is found, then writes it into the cached
     * title view.
     */
    private void setTrackTitle(String text)
    {
        // Record the track title here
        statusText = text;

        //
        // If TextView is null, go find it
        //
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        //
        // If we have a view, update it
        //
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    //
    // View for the current track title
    //
    private TextView titleView;

    //
    // Get string to print the sound type
    //
    private String getSoundTypeName(int soundType)
    {
        // Only the three RingtoneManager types passed by setAsSound are accepted; any other value
        // throws IllegalArgumentException.
        String result;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    //
    // Set the total time text
    //
    private void setTotalTimeText(String s)
    {
        //
        // Find the view if we haven't discovered it yet
        //
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        //
        // If we have the view, set the text
        //
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private TextView totalTimeView;

    /**
     * Sets the current index, hands our list to the service and starts it with the play action and
     * the index. Nothing is sent when the service is unbound or the adapter has no item at that
     * position, though the index has already moved.
     */
    private void playTrackAt(int position)
    {
        //
        // Update the track
        //
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which shows the same playlist.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            //
            // Copy playlist being played to the service
            //
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // An explicit intent to the service's class with its play action; startService keeps
            // the service running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", position);

            //
            // Start the service if it is not already started
            //
            this.startService(intent);

            //
            // Bind the service if we aren't bound yet
            //
            titleView = null;
            // titleView is cleared above so updateSeekBar reloads the title; an unbound activity
            // binds now and gets the update from onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The same view blinks while paused, so its lookup is shared with the blink runnable.
     */
    private void setCurrentTimeText(String s)
    {
        //
        // Find the view if we haven't discovered it yet
        //
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        //
        // If we have the view, set the text
        //
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    //
    // Cached file for the URI exists
    //
    private boolean cachedFileExists(String uri)
    {
        // False without a cache service or a URI; otherwise the file at the cache's path for this
        // URI must exist.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    //-----------------------------------------------------------------------
    // PlaylistManager methods

    //
    //  Ask PlaylistManager to expand the playlist from the resources and save it afterwards.
    //
    private void expandPlaylist()
    {
        // The intent is built on the application context rather than on this activity.
        Intent intent = new Intent(
                "com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio93570_PlaylistManager.class);

        // The list given to the manager carries the path, modes and owner but no tracks; the track
        // arrays travel as resource ids in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93570/playlist_525567_550641_93570";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        //
        //  Hand the playlist to the PlaylistManager
        //
        Audio93570_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93570_track_files);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93570_track_titles);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93570_track_descriptions);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93570_track_types);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93570_playlist.json");
        // Asks the manager to save after expanding; the EXPANDED branch of the receiver does not
        // save on its own.
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        //
        //  Start the refresh spinner
        //
        startRefreshSpin();
    }

    //
    //  Ask PlaylistManager to save the current playlist
    //
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.SAVE", null,
                this, Audio93570_PlaylistManager.class);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93570_playlist.json");
        // The list is placed in the manager's static slot before the save service is started.
        Audio93570_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    //
    //  Give the audio service the new playlist, keeping its current track where possible
    //
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Both callers set playlist to newPlaylist first, so the two are the same object here.
        // With no service list, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldServicePlaylist = audioService.getPlaylist();

            if (oldServicePlaylist != null)
            {
                Playlist.prepare();
                // Lists with equal content keep their indexes; only differing content needs the
                // current track carried over.
                if (!oldServicePlaylist.contentEquals(playlist))
                {
                    //
                    // Only replace a list that comes from the same source.
                    //
                    if (!oldServicePlaylist.isSameList(newPlaylist))
                    {
                        // A service list from another source is left untouched and the method
                        // returns before handing anything over.
                        return;
                    }

                    //
                    // Keep the service's current track as the current track of the new list
                    //
                    int currentTrack = oldServicePlaylist.getCurrentIndex();
                    // The old list's current index is kept only if its item is still the service's
                    // current item. Example: old index 3 but the service plays item X, found at 5
                    // in the new list, gives 5; otherwise a URI match is tried, then -1.
                    if (currentTrack == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem oldCurrentTrack = audioService.getCurrentItem();

                        if (oldCurrentTrack != null)
                        {
                            currentTrack = newPlaylist.indexOf(oldCurrentTrack);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(oldCurrentTrack.uri);
                            }
                        } else
                        {
                            currentTrack = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //
    //  Refresh the list using the current playlist
    //
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // Does nothing before onCreate sets the list view. The adapter is created once with
            // this activity as its click and menu listener; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93570));
            } else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // cacheSync gives the rows the cache service and starts a sync pass for the new items.
            cacheSync.run();

            //
            // Scroll to the saved position
            //
            SharedPreferences preferences = this.getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex is written by saveListPosition; without it the list starts at row 0.
                int startIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(startIndex);
                }
            }

            //
            // Play the first track if requested.
            //
            if (reloadOnResume && playlist != null && audioService != null)
            {
                boolean isServiceList = playlist.isSameList(audioService.getPlaylist());

                // The first track plays if the service is stopped, or paused on another list; a
                // service paused on our list is left to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !isServiceList))
                {
                    playTrackAt(0);
                }

                reloadOnResume = false;
            }
        }
    }

    //
    // Task that syncs the cache status of the playlist items with the player state
    //
    private CacheSyncTask cacheSyncTask;

    //
    // Hands the rows the cache and starts the cache sync, unless one has yet to finish
    //
    private final Runnable cacheSync = new Runnable()
    {
        @Override
        public void run()
        {
            PlaylistAdapter.setCache(recyclerView, cacheService);
            // A sync starts only with a cache service and no unfinished task; an AsyncTask can
            // execute once, so each pass gets a new instance.
            if (cacheService != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio93570.this;
                cacheSyncTask.execute();
            }
        }
    };

    private BroadcastReceiver cacheWatcher;

    /**
     * Runs in the background over every playlist item, adjusting cache flags and statuses against
     * the files and the player, and returns whether anything changed so onPostExecute can redraw
     * the rows. It reads activity fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio93570 activity;

        @Override
        protected final Object doInBackground(Object[] param)
        {
            boolean hadChanges;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass.
                final boolean checkFiles = CacheSettings.isFileCheckEnabled();
                final boolean prefetchItems = CacheSettings.isPrefetchEnabled();

                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list AudioItem.empty() is compared instead,
                    // and isCurrentTrack is only acted on together with isActivePlaylist.
                    AudioItem currentTrack = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    hadChanges = false;
                    // The loop ends early once the task is cancelled.
                    for (int k = 0; k < itemCount && !isCancelled(); k++)
                    {
                        AudioItem item = activity.playlist.getItem(k);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                //
                                // Clear the downloaded flag if the file is gone
                                //
                                if (cacheItem.cached && !(checkFiles && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setCached(uri, false);
                                    hadChanges = true;
                                }

                                // A QUEUED item may be prefetched; a PLAYING or STREAMING item
                                // that is not the active list's current track is set to STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With prefetch on, queued items that are cacheable and not live
                                // streams start downloading without autoplay, as context menu case
                                // 12 does.
                                if (prefetchItems && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isActivePlaylist || !isCurrentTrack))
                                {
                                    //
                                    // Stop items that are no longer playing
                                    //
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    hadChanges = true;
                                }
                            }

                            //
                            // Mirror the player state on the current track
                            //
                            if (isActivePlaylist && isCurrentTrack)
                            {
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused, unchanged when stopped. Each set
                                // counts as a change, so the rows redraw after every pass while
                                // playing.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        hadChanges = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        hadChanges = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the cached flags are checked.
                    int itemCount = activity.playlist.size();
                    hadChanges = false;
                    for (int k = 0; k < itemCount && !isCancelled(); k++)
                    {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(checkFiles && activity.cachedFileExists(uri)))
                            {
                                activity.cacheService.setCached(uri, false);
                                hadChanges = true;
                            }
                        }
                    }
                }
            } else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                // No playlist or no cache service: nothing is checked and no redraw follows.
                hadChanges = false;
            }

            // The Boolean result reaches onPostExecute on the UI thread.
            return new Boolean(hadChanges);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean hadChanges = (Boolean)result;

            // A cancelled task, no change, or a missing list view skips the redraw.
            if (isCancelled() || hadChanges == false || activity.recyclerView == null)
            {
                return;
            }

            //
            // Let the adapter know something changed so it can refresh the view
            //
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    //-----------------------------------------------------------------------
    // Options menu code

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //  shuffle_mode menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = shuffleMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        //  repeat_mode menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                MenuItem checkedItem = null;
                // Each repeat mode checks its own submenu item; an unknown mode checks the off
                // item.
                switch (loadRepeatMode())
                {
                    case OFF:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ALL_TRACKS:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        checkedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //
        // Show or remove the share item
        //
        if (shareOptionEnabled)
        {
            // The share item is shown as an action with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        //
        // Show or remove the refresh item
        //
        if (needRefresh)
        {
            // The refresh item is kept so startRefreshSpin can set its action view; a spin
            // requested before the menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpin();
            }
        } else
        {
            // Without refresh support the field is nulled, so startRefreshSpin only records the
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the track info fields on every show; dialog 3 starts the
        // metadata fetch for pendingItem.
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    //
                    // Fill in the track info dialog
                    //
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        } else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (artist, album, year, stream statistics, description)
                    // shows its heading, line and text together when its field is non-empty, and
                    // hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            //
                            // Restore the saved scroll position once the layout is done.
                            //
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description text is laid
                            // out.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3)
        {
            // The item is captured in a final local so the callbacks and posted runnables below
            // keep it.
            final AudioItem activityItem = pendingItem;
            if (activityItem != null)
            {
                // Live streams skip a URL that failed last time and post the empty-info runnable
                // instead of fetching again.
                if (activityItem.type.isLiveStream())
                {
                    if (hasNewHtml(activityItem.uri))
                    {
                        pendingItem = activityItem;
                        // A failed fetch is remembered in lastBadHtml by the PlaybackCallback.
                        MetadataTask.Callback callback = new TrackInfoPlaybackCallback(this, activityItem);

                        //
                        // Fetch the live stream info.
                        //
                        LiveStreamInfoTask streamInfoTask = new LiveStreamInfoTask(callback);
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{activityItem.uri});
                    } else
                    {
                        handler.post(new TrackInfoEmptyRunnable(this, activityItem));
                    }
                } else
                {
                    // Other tracks read their tags: assets through a file descriptor, anything
                    // else through the URI.
                    pendingItem = activityItem;

                    MetadataTask.Callback callback = new TrackInfoLoadListener(this, activityItem);

                    if (activityItem.isAsset())
                    {
                        // The asset task is handed an open AssetFileDescriptor for the track.
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        metadataTask = task;

                        try
                        {
                            //
                            // Compute the full asset path, using the playlist's asset folder
                            //
                            String name = activityItem.uri;
                            // A dialog restored before the playlist has loaded has no folder.
                            String dir = playlist != null ? playlist.assetFolder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = (dir != null && !"".equals(dir)) ? dir + "/" + name : name;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch clears the fetch state and posts the error
                            // runnable.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        new TrackInfoErrorRunnable(Audio93570.this).run();
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Non-asset tracks are read from their URI by the remote task.
                        RemoteTrackInfoTask newTask = new RemoteTrackInfoTask(callback);
                        metadataTask = newTask;
                        newTask.execute(new String[]{activityItem.uri});
                    }
                }
            } else
            {
                //
                // Nothing to load; drop the progress dialog.
                //
                if (handler != null)
                {
                    // Without a pending item there is nothing to load, so dialog 3 is removed on
                    // the next loop pass.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 inflates its view once and keeps it in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads the scroll from. OK and cancel clear
            // showingTrackInfo, the flag saved with the instance state.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Indeterminate progress while the fetch runs. Cancelling dismisses it; with a
                // task running, the task is cancelled and removeDialog discards the dialog so the
                // next showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                //
                // Save the list position, then reload the playlist
                //
                saveListPosition();
                // The position is saved first so refreshList scrolls back to it when the expanded
                // list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items do nothing without a playlist and then go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // With a loaded track the text comes from the service: its now playing text unless
                // empty or the no_track string, plus the item's URI if shareable. Otherwise the
                // current playlist item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    //
                    // Append the URI if the item wants it shared
                    //
                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null && shareItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += shareItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }

                String nowPlayingText = shareText;
                // An empty text falls back to listening_to with the name of the accent color.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            // Stop is sent only to a bound service, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

    //---------------------------------------------------------------------------------
    // Track list callbacks and context menu

    @Override
    public void onItemClick(int id)
    {
        // Negative ids, such as RecyclerView.NO_POSITION, are ignored.
        if (id >= 0)
        {
            playTrackAt(id);

            //
            // Track event
            //
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The context menu item id is the track index and the group id selects the action. The groups
     * added here (1 to 4, 6, and CacheMenu's 11 to 19) must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int id)
    {
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an existing item; group 6 selects it in
                // onContextItemSelected.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //
            // Add ringtone choices
            //
            if (ringtoneMenuEnabled)
            {
                // The ringtone item needs phone service; setAsSound checks this again.
                if (hasPhoneService())
                {
                    menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu adds the cache items handled as groups 11 to 19 below.
            CacheMenu.addItems(menu, id, playlist, audioService, cacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            //
            // Set Ringtone
            //
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Setting a sound first needs write-settings access, then the storage
                    // permission; each step stores code 1 and the index so onActivityResult or
                    // onRequestPermissionsResult can continue to setAsSound.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, id);
                    } else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                handled = true;
                break;

            //
            // Set Notification Sound?
            //
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, id);
                    } else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                handled = true;
                break;

            //
            // Set Alarm Sound?
            //
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, id);
                    } else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                handled = true;
                break;

            //
            // Share action?
            //
            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    // The share text is built from the chosen row, not the playing track, with the
                    // accent color fallback when empty.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            //
            // Show track information
            //
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // pendingItem is read by onPrepareDialog for dialog 3, which starts the
                        // fetch; the result then opens dialog 2.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;

            //
            // Download the track and play it
            //
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // With the cache service bound the download starts directly; otherwise an
                        // intent starts the service with AUTOPLAY true, and
                        // AudioCacheServiceReceiver plays the track when the download broadcast
                        // comes back.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        } else
                        {
                            Intent startIntent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", true);
                            this.startService(startIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;

            //
            // Download the track without playing it
            //
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    // Same as case 11 but without autoplay.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        } else
                        {
                            Intent startIntent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false);
                            this.startService(startIntent);
                        }
                    }
                }
                handled = true;
                break;

            //
            // Cancel the download
            //
            case 13:
                // Cancelling works only with a bound cache service.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;

            //
            // Play the track
            //
            case 14:
            // Both play groups start the row's track.
            case 15:
                this.playTrackAt(id);

                //
                // Track play event
                //
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            //
            // Pause the playing track
            //
            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause applies only when the service plays our list and this row is its
                    // current index; other rows are ignored but still count as handled.
                    boolean changePlaybackState =
                            (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (changePlaybackState)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                }
                handled = true;
                break;

            //
            // Stop playing track
            //
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean changePlaybackState =
                            (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (changePlaybackState)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                handled = true;
                break;

            //
            // Rewind the track to the start
            //
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean wasValidTarget;

                    // Rewinding our current track seeks the player to 0 and clears the stored
                    // progress; another row only has its stored progress cleared, which needs the
                    // cache service. The rows redraw when either happened.
                    boolean changePlaybackState =
                            (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (changePlaybackState)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }

                        wasValidTarget = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        wasValidTarget = true;
                    } else
                    {
                        wasValidTarget = false;
                    }

                    if (wasValidTarget)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            //
            // Delete download
            //
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise an intent with the
                        // DELETE action starts it.
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                        } else
                        {
                            Intent startIntent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            this.startService(startIntent);
                        }
                    }
                }
                handled = true;
                break;

            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands our list to the service and sends the play action with the current
                // index, or 0 without a playlist.
                if (audioService != null)
                {
                    //
                    // Copy playlist to the service
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A list with no current track sends -1 as the index.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is the same value onStart binds with.
                    intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    //
                    // Fire off play event
                    //
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev)
            {
                // While the service plays our list, prev and next go to it; otherwise they only
                // move our list's current index and redraw the rows, without playing.
                if (isPlayingThisPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else  if (id == R.id.indicator_shuffle)
            {
                // The shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
                // toast; an unknown mode does nothing.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
