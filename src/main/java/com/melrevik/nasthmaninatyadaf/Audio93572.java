/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback by binding to AudioService and sending it play,
 * pause, stop, previous and next intents. Broadcast receivers registered in onStart and
 * unregistered in onStop carry player state, position, now-playing text and errors, playlist load
 * and expand results from Audio93572_PlaylistManager, and download completions back into the seek
 * bar, time labels and list rows. A second bound service, AudioCacheService, keeps per-track cache
 * status, which CacheStateTask reconciles off the main thread. Shuffle and repeat modes live in
 * shared preferences and are copied onto both the local playlist and the service's playlist. Row
 * menu actions set ringtone, notification or alarm sounds after write-settings and storage
 * permission steps, and open a track info dialog filled by background metadata tasks.
 */
package com.melrevik.nasthmaninatyadaf;

import android.Manifest;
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
import android.text.TextUtils;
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
 * Acts as its own click listener for the transport and mode buttons, and as the adapter's row
 * click and row menu listener. Every user action therefore ends in onClick, onItemClick,
 * onContextItemSelected or onOptionsItemSelected, and all of them reach the service through
 * playTrack or through intents built from the service's action names.
 */
public class Audio93572
	extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemMenuListener
{
	/**
	 * Dialog ids for showDialog, which onCreateDialog and onPrepareDialog switch on.
	 * DIALOG_TRACK_INFO shows the details already fetched. DIALOG_GET_TRACK_INFO is the progress
	 * dialog, and preparing it is what starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request. It is kept apart from codes 1 to 3, which are used for the runtime
	 * storage permission requests and arrive in onRequestPermissionsResult instead.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	//
	// Instance variables (global: unique for each Audio93572 instance)
	//
	String trackInfoTitle;
	/**
	 * The track info fields are filled by showTrackInfo and read by onPrepareDialog to fill the
	 * dialog. They are also written to and restored from the instance state bundle, so an open
	 * info dialog shows the same text after the activity is recreated.
	 */
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState captures it only while the
	 * dialog is showing, and onPrepareDialog applies it with a posted scrollTo. showTrackInfo
	 * resets it to 0, so a new dialog opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means no color has been chosen yet, and onCreate then fills in the accent color. Share
	 * texts pass this value to AppColors.getColorName when there is no track text to share.
	 */
	int appColor = -1;
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch background is not -1. The same
	 * value is painted on the music controls layout.
	 */
	private int toolbarColor; // the swatch color of the action-bar (if any)
	/**
	 * applyToolbarColor overwrites this and inactiveColor from the toolbar theme or from the
	 * swatch content color. Icons tinted before that call use the starting value.
	 */
	private int activeColor = -536870913; // highlighted color for "on" state indicators.
	private int inactiveColor = -536870913; // non-highlighted color for "off" state indicators.
	/**
	 * Last text given to setTrackTitle, stored even when no title view exists. Receivers compare
	 * it with the no_track string to decide whether to blank the title on stop. It is saved as
	 * StatusText and restored in onCreate.
	 */
	private String statusText;

	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. It controls saving in onStop and reloading in onRestart, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected or setupList starts track 0 and clears the flag. Whichever of
	 * them runs first with both the playlist and the service available does this.
	 */
	private boolean pendingInitialPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean configChanging; // "true" if config change in progress
	protected RecyclerView recyclerView; // recyclerView showing track titles.

	/**
	 * The item whose info is being fetched. Listeners compare their own item with it by identity,
	 * so clearing or replacing it makes a late result from an earlier fetch be ignored. It is
	 * saved as the GettingTrackInfo parcelable, and a restored value tells onCreate that a fetch
	 * was under way.
	 */
	AudioItem trackInfoItem; // track info item, if showing track info dialog
	/**
	 * Options menu refresh item. It is null before the menu exists and when needsRefresh is false.
	 * startRefreshIcon puts a progress action view on it and stopRefreshIcon removes that view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request for the refresh progress view made before the menu exists.
	 * onCreateOptionsMenu applies it once the item is found. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. onCreate sets it when the playlist is expandable, and
	 * it is saved across recreation.
	 */
	private boolean needsRefresh;

	/**
	 * The list shown by the adapter. onServiceConnected may replace it with the service's own
	 * instance when both are the same list. After that, changes made in place, such as a shuffle
	 * or a new current index, are shared with the service.
	 */
	private Playlist playlist;

	// player and playlist adapter view
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Binding is
     * asynchronous, so most paths check it for null and do nothing, or fall back to local state,
     * until the connection arrives.
     */
    private AudioService audioService;
	/**
	 * The view fields are looked up lazily with findViewById. onStop clears seekBar and
	 * trackTitleView, so the next lookup finds the views of the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet. onStart binds
	 * only when both flags are false, and onStop unbinds when either is true, so each bind is
	 * matched by exactly one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each receiver is created and registered in onStart only while its field is null. onStop
	 * unregisters it and nulls the field, so only one instance of each is registered per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only one of the two buttons is visible at a time. updatePlayPauseButtons picks which one.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Phase of the blink shown while paused. BlinkCallbackHandler flips it on every tick.
	 */
	private boolean blinkOn = false;
    /**
     * Runs BlinkCallbackHandler repeatedly while playback is paused, which makes the current time
     * label blink.
     */
    private BlinkController blinkController = new BlinkController(new BlinkCallbackHandler());

    /**
	 * instance variables for handling permission requests:
	 */
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and this index carry a sound
	 * request through the rationale dialog, the permission result and the write-settings screen.
	 * -1 in either field means no request. Each decline, cancel and permission result resets both
	 * fields.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new mode message replaces the one on screen instead of being
	 * queued behind it.
	 */
	private Toast toast = null;

	/**
	 * Instance variables for caching
	 */
	private CacheStore cacheStore;
	/**
	 * Cleared by onStop and by onServiceDisconnected.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives. Menu actions that need it while it is null start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * cacheSync starts a new pass only when this is null or its last run has finished, so at most
	 * one pass runs at a time. onStop cancels it and clears it.
	 */
	private CacheStateTask cacheStateTask;
	/**
	 * Hands the rows the cache and starts the cache state task, unless one has yet to finish.
	 */
	private final Runnable cacheSync = new Runnable() {
		@Override
		public void run() {
			PlaylistAdapter.setCache(recyclerView, audioCacheService);
			if (audioCacheService != null && (cacheStateTask == null ||
					cacheStateTask.getStatus() == AsyncTask.Status.FINISHED)) {
				cacheStateTask = new CacheStateTask();
				// The task reads the playlist and both services through this reference, so the
				// reference must be set before execute.
				cacheStateTask.activity = Audio93572.this;
				cacheStateTask.execute();
			}
		}
	};
	/**
	 * Receiver returned by PlaylistAdapter.watchCache, which runs cacheSync. onStart sets it on
	 * every start and onStop unregisters it on every stop.
	 */
	private BroadcastReceiver cacheWatcher;
	/**
	 * Uri of the last live stream whose lookup returned no metadata. onPrepareDialog shows an
	 * empty info dialog for that uri instead of looking it up again. It is saved under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * These flags gate the row menu entries and the share action in the options menu.
	 * onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

    //------------------------------------------------------------
    // Inner (nested) classes
	//------------------------------------------------------------

	/**
	 * Receives messages from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this activity's playlist, so
		 * playback of another list cannot move this screen's seek bar, buttons or title.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if (TextUtils.equals(
						action, "com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED"
				)){
					String stateName =
							intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.STATE");
					intent.getIntExtra(
							"com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE",
							0
					);
					// Enum valueOf throws when the STATE extra is missing or is not an exact
					// PlaybackState name, so the sender must put the constant's name there.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// A new track is loading: the title comes from the service, the pause
						// button is shown, blinking stops and the time restarts at 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// On stop the progress is reset and the title is blanked, unless the label
						// already reads no_track, which is kept.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// updateSeekBar reloads the duration, position and title and starts the
						// one-second progressUpdater loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Pause shows the play button and keeps the time label blinking until a
						// Preparing, Playing or Stopped state arrives.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn after any state change so their look follows the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if (TextUtils.equals(
						action, "com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED"
				)) {
					// The bar and the label are set together from the same extra, which defaults
					// to 0 when it is absent.
					if (seekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				}
				else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED"
				)){
					String nowPlayingText =
							intent.getStringExtra(
									"com.melrevik.nasthmaninatyadaf.extra.NOW_PLAYING_TEXT"
							);
					// An empty text shows no_track. A non-empty text that arrives while the
					// service is stopped is blanked, unless the label already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.broadcast.ERROR"
				)){
					String errorMessage =
							intent.getStringExtra(
									"com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE"
							);
					// A broadcast with no message leaves the current title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
        }
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET"
			)){
			}
			else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR"
			)){
			}
		}
	}
	/**
	 * Receives status messages from Audio93572_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the playlist with the manager's
		 * current one while keeping the stored modes. NOT_LOADED falls back to expanding, and an
		 * expand error stops the progress view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_LOADED"
				)){
				// Decided before playlist is replaced: the service's list counts as this
				// activity's list when it is null or is the same list as the old playlist. Only
				// then is the new list pushed to the service.
				boolean isServiceList;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isServiceList = servicePlaylist == null || servicePlaylist.isSameList(playlist);
				}
				else {
					isServiceList = false;
				}
				// The modes come from preferences, not from the loaded list, so a reload keeps the
				// shuffle and repeat modes the user set last.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist newPlaylist = Audio93572_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before setupList, so the adapter gets a list whose current
					// index and player state already match the service.
					syncPlaylist(playlist);
					setupList();
					refreshModeIcons();
					// Saving here also makes the loaded list the manager's current playlist,
					// because savePlaylist sets it before sending SAVE.
					savePlaylist();
					if (isServiceList) {
						// audioService cannot be null here: isServiceList is only ever true when
						// audioService was non-null.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// The blink restarts when the service is paused on this list, since a list
					// swap does not change the playback state.
					if (audioService != null && isPlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			)){
				// A load that finds nothing usable falls back to expanding the playlist from the
				// track resource arrays.
				refreshPlaylist();
			}
			else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			)){
				// Same replacement as for a loaded list, except that savePlaylist is not called,
				// because refreshPlaylist asks the manager to save after expanding. The progress
				// view stops whether or not a new list arrived.
				boolean isServiceList;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					isServiceList = servicePlaylist == null || servicePlaylist.isSameList(playlist);
				}
				else {
					isServiceList = false;
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist newPlaylist = Audio93572_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					setupList();
					refreshModeIcons();
					if (isServiceList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshIcon();
			}
			else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_SAVED"
			)){
			}
			else if (TextUtils.equals(
					action, "com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.ERROR"
			)){
				// This local shadows the statusText field. The extra holds a PlaylistStatus name,
				// and valueOf throws for any other non-null value.
				String statusText = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
						// Only an expand error stops the progress view. Other statuses leave the
						// screen as it is.
						case ERROR_EXPANDING:
							stopRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Receives notifications from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * A finished download starts playback only when the broadcast asks for autoplay and its
		 * FROM_URI is still in the current playlist. indexOfUri gives -1 for an unknown uri and
		 * for a missing playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			int itemIndex = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false) && itemIndex != -1) {
				playTrack(itemIndex);
			}
		}
	}
	/**
	 * Updates the cache state asynchronously.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio93572 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean notifyDataSetChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once, so the whole pass uses the same values even if they
				// change meanwhile.
				boolean checkFiles = CacheSettings.isFileCheckEnabled();
				boolean prefetchItems = CacheSettings.isPrefetchEnabled();
				int count;
				AudioItem currentItem;
				// With the player bound, statuses are also reconciled with what the player is
				// doing. Without it, only the cached flags are checked against the files.
				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSameList(
							activity.audioService.getPlaylist()
					);
					// When the service plays another list, the current-item branches below are
					// skipped anyway, because every one of them is also gated by
					// isPlayingPlaylist.
					currentItem = isPlayingPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					// isCancelled is checked for every item, so onStop's cancel ends the pass part
					// way through instead of walking the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// The cached flag is cleared unless checkFiles is true
									// and the file is still on disk.
									if (!(checkFiles && activity.cachedFileExists(uri))) {
										activity.audioCacheService.setCached(uri, false);
										notifyDataSetChanged = true;
									}
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items are downloaded only when prefetchItems is set, and
								// never for live streams or non-downloadable items.
								if (prefetchItems && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(
												uri, CacheItem.CacheStatus.STOPPED
										);
										notifyDataSetChanged = true;
									}
								}
							}
							// The current item then gets STREAMING, PLAYING or PAUSED from the
							// service state, and a stopped service leaves the status set above.
							// Example: a row marked PLAYING while the service is paused on it
							// keeps that status in the first check, then becomes PAUSED here.
							if (isPlayingPlaylist) {
								if (isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(
													uri, CacheItem.CacheStatus.STREAMING
											);
											notifyDataSetChanged = true;
										} else {
											activity.audioCacheService.setStatus(
													uri, CacheItem.CacheStatus.PLAYING
											);
											notifyDataSetChanged = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(
												uri, CacheItem.CacheStatus.PAUSED
										);
										notifyDataSetChanged = true;
									}
								}
							}
						}
					}
				}
				else {
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(checkFiles && activity.cachedFileExists(uri))) {
										activity.audioCacheService.setCached(uri, false);
										notifyDataSetChanged = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed as a Boolean result and unboxed again in onPostExecute.
			return notifyDataSetChanged;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean notifyDataSetChanged = (Boolean) result;
			if (!isCancelled()) {
				// Rows are redrawn only when the pass changed something and the list view still
				// exists.
				if (notifyDataSetChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	//------------------------------------------------------------
	// Static (and synchronized) variables
	//------------------------------------------------------------
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it can
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled. onPrepareDialog
	 * fills the dialog only while it is set. When it survives recreation, onCreate loads the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private static boolean firstRun = true;
	/**
	 * The running info fetch. The progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Content view of the info dialog. It is inflated in onCreateDialog and searched again by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;

    //------------------------------------------------------------
    // Service connections
    //------------------------------------------------------------
    private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's reference and then reconciles playlists. A service
		// with no list, or an empty one, gets this playlist. A service whose list is the same list
		// replaces ours, so the activity, the adapter and the service all share one instance.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = ((LocalBinder) service);
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused on connection starts the blink at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service takes over this playlist without auto-resume and from start position
				// 0.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Use the service's playlist if it matches this one.
				else if (playlist.isSameList(servicePlaylist)) {
					// From here on the adapter and this activity change the service's own playlist
					// instance in place.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingInitialPlay) {
					playTrack(0);
					pendingInitialPlay = false;
				}
			}
			// The mode icons are refreshed from the stored modes whether or not a playlist exists.
			refreshModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Marks the index as current, then asks the service to play it with an intent that carries
	 * TRACK_INDEX. After the start intent it binds when not bound, or refreshes the seek bar when
	 * already bound. Without a service only the local current index moves.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. A null item, because there is no adapter or nothing at
		// that index, stops here and the service is not touched.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null) {
			if (audioService != null){
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio93572.this, audioService.getClass());
				intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				// Clearing the cached title view makes setTrackTitle look it up again, and it lets
				// updateSeekBar refill the title from the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound){
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = ((LocalBinder) service);
			// The service comes from the binder's reference; cacheBound was already set by onStart
			// and is set again here.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The service is asked to load its saved state from the named file before cacheSync
			// hands it to the rows and starts a state pass.
			audioCacheService.requestLoad("Audio93572_cache.dat");
			cacheSync.run();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	//------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------
	private void setTrackTitle(String text) {
		// The text is stored before the view is looked up, so a title set before the controls
		// exist can still be saved and compared later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON file with the given age limit. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while an
	 * info dialog is being restored and one day otherwise.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.LOAD",
				null, Audio93572.this, Audio93572_PlaylistManager.class
		);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93572_playlist.json");
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	/**
	 * Gives the manager a freshly built playlist as its current one, then sends an EXPAND of the
	 * four track resource arrays with save-after-expanding set. The PLAYLIST_EXPANDED or ERROR
	 * broadcast stops the progress view started at the end.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.EXPAND",
				null, Audio93572.this.getApplicationContext(), Audio93572_PlaylistManager.class
		);
		// The expander carries the stored modes and this class name as owner, so the list it
		// builds keeps them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio93572/playlist_525567_550641_93572";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio93572_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93572_track_files);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93572_track_titles);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93572_track_descriptions);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93572_track_types);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93572_playlist.json");
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshIcon();
	}
	/**
	 * The manager takes the list to save from its current-playlist slot, which is why the slot is
	 * set just before the SAVE intent goes out.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.action.SAVE",
				null, Audio93572.this, Audio93572_PlaylistManager.class
		);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93572_playlist.json");
		Audio93572_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * True when the service's list is the same list as this one by isSameList. prev, next, the
	 * pause button and the receivers use it to choose between commanding the service and changing
	 * only the local list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameList(audioService.getPlaylist());
	}
	/**
	 * Before API level M there is no separate write-settings grant, so the grant always counts as
	 * given.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
				Settings.System.canWrite(this);
	}
	/**
	 * False for a missing service, a null uri or an empty uri. Otherwise it checks whether the
	 * file path the service gives for the uri exists.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}
	/**
	 * Creates the adapter the first time and only swaps the list in on later calls. It then runs
	 * cacheSync and scrolls to the listIndex stored by saveListState.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null){
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this, this, this, playlist, R.layout.audio_list_row_audio93572
						)
				);
			}
			else {
				PlaylistAdapter recyclerViewAdapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (recyclerViewAdapter != null) {
					recyclerViewAdapter.setPlaylist(playlist);
				}
			}
			cacheSync.run();
			// auto-scroll to the saved list position:
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// Initial play starts only when the service is stopped, or paused on another list. A
			// playing service, or one paused on this list, is left alone, and the flag is cleared
			// either way.
			if (pendingInitialPlay && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingInitialPlay = false;
			}
		}
	}
	/**
	 * Maps the three RingtoneManager types to labels used in messages. Any other type throws
	 * IllegalArgumentException, so callers may pass only those three types.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType){
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}
	private void setCurrentTime(String currentTime) {
		// Looked up once and kept until onStop; a layout without the view makes the call do
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
    private void setSound(int itemIndex, int type) {
		// Checks mounted storage, the playlist, the item and the type in turn, and shows a long
		// toast at the first failure. Only when all pass does it hand the item, the asset folder
		// and the type to SetRingtoneService. Live streams are refused for every type, and
		// ringtones are also refused on devices without phone support.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			Playlist currentPlaylist = this.playlist;
			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(itemIndex) ?
						currentPlaylist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_ITEM",
								item
						);
						intent.putExtra(
								"com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.assetFolder
						);
						intent.putExtra(
								"com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_TYPE",
								type
						);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this activity's list. Example: playing is true but the
		// service plays another list, so showPauseButton is false and play stays visible.
		boolean showPauseButton = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}
	private void stopBlinking() {
		// Blinking stops only once the time view has been found, and the view is left visible.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private void startBlinking() {
		// The controller drives BlinkCallbackHandler until stopBlinking is called.
		if (blinkController != null) {
			blinkController.start();
		}
	}
	private boolean hasPhone() {
		// A missing TelephonyManager counts as having a phone, so only a device that reports
		// PHONE_TYPE_NONE is treated as having none.
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}
	private void startRefreshIcon() {
		if (refreshItem != null) {
			// If the menu item doesn't exist yet, startProgressWhenReady records the request, and
			// onCreateOptionsMenu starts the spinner once the item is found.
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	private void stopRefreshIcon() {
		// It also clears any pending request, so onCreateOptionsMenu cannot start the progress
		// view after the work has ended.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}
	private void resetProgress() {
		// Unlike stopBlinking, this looks the bar up when it is not cached yet, so a reset before
		// the first lookup still shows 0.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void refreshModeIcons() {
		// Both icons are drawn from the stored modes, not from the playlist fields.
		updateShuffleIcon(currentShuffleMode());
		updateRepeatIcon(currentRepeatMode());
	}
	private void updateSeekBar() {
        // The bar is looked up on every call. It is enabled only for this activity's list and,
        // when a track is loaded, filled with the duration, position, times and title from the
        // service. -1 from getCurrentPosition or getDuration shows 0:00.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// The first tick comes one second later, and progressUpdater then posts
						// itself again for as long as the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
                // The listener is set again on every call. A drag seeks the service only while it
                // plays this list, but the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
				// The buttons follow the service's real playing state, which matters when this
				// runs from onStart or onServiceConnected rather than from a state broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
            }
			else {
				seekBar.setEnabled(false);
			}
        }
	}
	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". When
	 * hasShareableUri() is set the uri follows after a space. An item with no title shows just its uri, or
	 * "". Non-empty text is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item) {
		// An item with no title and no uri, or a null item, gives "", so callers can test the
		// length to choose their own fallback text.
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				// Format: "Title (Artist, Album, Year)"
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				String uri = item.uri;
				nowPlayingText = uri != null && uri.length() > 0 ? item.uri : "";
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	/**
	 * Applies the mode to the local list and to the service's list, shuffling each one when
	 * SHUFFLE is chosen. It then updates the icon, stores PLAYLIST_MODE and shows the message if
	 * there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		// servicePlaylist could be non-null and in a different order than playlist:
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled only when its order differs from the local list. This
			// keeps an instance shared with playlist, which was just shuffled above, from being
			// shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))){
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so currentShuffleMode called right afterwards reads
				// the new mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}
	private void saveListState() {
		// Stores the first fully visible row, or 0 when no row is fully visible, together with the
		// playlist's player state and current index when a playlist exists. setupList scrolls back
		// to listIndex.
		if (layoutManager != null) {
			int firstVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Unlike shuffle, the service gets the repeat mode through its own setter rather than
		// through its playlist's field.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences =
				getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0){
			showToast(message);
		}
	}
	private Playlist.ShuffleMode currentShuffleMode() {
		// Whenever preferences exist they decide, with SEQUENTIAL as the default, so the playlist
		// and service fallbacks apply only when getSharedPreferences returns null. A stored name
		// that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.melrevik.nasthmaninatyadaf.AudioActivity", Context.MODE_PRIVATE
		);
		if (preferences != null) {
			String modeName = preferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
			);
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode currentRepeatMode() {
		// Same order as currentShuffleMode, with OFF as the default and REPEAT_MODE as the key.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.melrevik.nasthmaninatyadaf.AudioActivity", Context.MODE_PRIVATE
		);
		if (preferences != null) {
			String modeName = preferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()
			);
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and only tints it with the active color. Every other
		// mode restores the shuffle drawable and tints it with the inactive color.
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
					);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK swaps in the repeat-one drawable. For ALL_TRACKS the later SRC_IN filter with
		// activeColor is the one left on the view.
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					int color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
					);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	){
		// Both buttons share one listener, which tells them apart by its which argument. Back or a
		// touch outside goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		// Records the request first, so the rationale dialog and onRequestPermissionsResult can
		// use it. Without storage permission it asks for it, showing the rationale dialog first
		// when the platform suggests one. With permission it sets the sound at once and clears the
		// pending values.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						rationale,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										// The stored code is passed as the request code, so the
										// result comes back to the matching case of
										// onRequestPermissionsResult, where the stored index is
										// used.
										ActivityCompat.requestPermissions(
												Audio93572.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
				);
			}
		}
		else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping that
			// onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1:
					setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	private void requestWriteSettings(int requestCode, int itemIndex) {
		// Always shows the rationale first. OK opens the system write-settings screen for this
		// package, and onActivityResult picks up the stored request when the user comes back.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				rationale,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.melrevik.nasthmaninatyadaf"));
								startActivityForResult(
										intent,
										Audio93572.WRITE_SETTINGS_PERMISSION_REQUEST_CODE
								);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}
	private void syncPlaylist(Playlist p) {
		// Prepares p before handing it to the service. When the service list's content differs
		// from the playlist field but it is the same list, p's current index moves to the item the
		// service plays, found first by item and then by uri. An unrelated service list leaves
		// everything as it is. Otherwise p takes the player state and becomes the service's list
		// at position 0.
		if (audioService != null && p != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.contentEquals(playlist)) {
					if (currentPlaylist.isSameList(p)) {
						int currentIndex = currentPlaylist.getCurrentIndex();
						// The service list's own index is used only if it points at the item the
						// service is playing. Example: index 3 holds another item than
						// getCurrentItem, and the playing item sits at 5 in p, so p's index
						// becomes 5.
						if (currentIndex == -1 ||
								!AudioItem.areSame(
										currentPlaylist.getItem(currentIndex),
										audioService.getCurrentItem()
								)
						) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								currentIndex = p.indexOf(audioItem);
								if (currentIndex == -1) {
									currentIndex = p.indexOfUri(audioItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						// -1 or an out-of-range index leaves p's current index as it was.
						if (p.isValidIndex(currentIndex)) {
							p.setCurrentIndex(currentIndex);
						}
					} else {
						// the service is playing an unrelated playlist: leave it alone
						return;
					}
				}
				p.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(p);
			audioService.startPosition = 0;
		}
	}
	private void showToast(String message) {
		// A null or empty message shows nothing; otherwise the shared toast's text is replaced and
		// it is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private boolean differsFromLastBadHtml(String urlString) {
		// False for a null uri and for the uri recorded as giving no metadata.
		return urlString != null && !urlString.equals(lastBadHtml);
	}
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	private void applyToolbarColor(int color) {
		// -1 means no swatch color. The active color then comes from the toolbar theme's
		// foreground, or stays as it was when there is no theme. The inactive color is derived
		// from the active one through the theme when there is one, and equals it otherwise.
		if (color == -1) {
			int themeResId = ThemeAttrs.getResourceId(
					Audio93572.this, R.attr.toolbar_theme
			);
			if (themeResId != 0) {
				activeColor = ThemeAttrs.getForegroundColor(
						ThemeAttrs.loadTheme(Audio93572.this, themeResId)
				);
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeResId = ThemeAttrs.getResourceId(
				Audio93572.this, R.attr.toolbar_theme
		);
		if (themeResId != 0) {
			inactiveColor = ThemeAttrs.getInactiveColor(
					ThemeAttrs.loadTheme(Audio93572.this, themeResId), activeColor
			);
		}
		// Transport buttons, the title and both time labels take the active color. The shuffle and
		// repeat indicators take the inactive color until updateShuffleIcon or updateRepeatIcon
		// tints the selected mode.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to shuffle mode indicators:
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	//------------------------------------------------------------
	// Context menu handling for playlist items
	//------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The menu item id carries the row index and the group id carries the action, as set by
		// onCreateItemMenu and CacheMenu.addItems. Each handled group returns true even when its
		// guard skips the action, and unknown groups go to the superclass.
		final int itemIndex = item.getItemId();
		AudioItem audioItem;
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Sound actions pass the write-settings check first and then the storage
					// permission step. The group number doubles as the request code.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemIndex);
						}
						else {
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemIndex);
						}
						else {
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemIndex);
						}
						else {
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				case 4:
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									// An item with no text of its own shares listening_to filled
									// with the color name from AppColors.
									String appTitle = AppColors.getColorName(this, appColor);
									nowPlayingText = getString(R.string.listening_to, appTitle);
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null){
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// trackInfoItem must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the fetch.
							this.trackInfoItem = audioItem;
							showDialog(Audio93572.DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							// With a bound cache service the download starts directly. Otherwise a
							// DOWNLOAD intent with AUTOPLAY true is sent, and
							// AudioCacheServiceReceiver plays the track when a DOWNLOADED
							// broadcast carries AUTOPLAY and a uri in the list.
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri, false, true
								);
							}
							else {
								Intent intent = new Intent(
										"com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.melrevik.nasthmaninatyadaf.extra.FROM_URI",
										audioItem.uri
								);
								intent.putExtra(
										"com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY",
										true
								);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() &&
								!audioItem.type.isLiveStream()) {
							// The same download without autoplay, so the track is only stored.
							if (audioCacheService != null) {
								audioCacheService.download(
										audioItem.uri, false, false
								);
							}
							else {
								Intent intent = new Intent(
										"com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.melrevik.nasthmaninatyadaf.extra.FROM_URI",
										audioItem.uri
								);
								intent.putExtra(
										"com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY",
										false
								);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the selection does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the row the service is currently playing from
					// this list.
					if (audioService != null && playlist != null &&
							playlist.isSameList(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(),
								null, Audio93572.this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSameList(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(),
								null, Audio93572.this, audioService.getClass()));
					}
					break;
				case 18:
					// For the playing row the service also seeks to 0. Any other row only has its
					// stored progress cleared, which needs the cache service. Rows are redrawn
					// only when a reset happened.
					if (audioService != null && playlist != null) {
						boolean progressReset;
						if (playlist.isSameList(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
							}
							progressReset = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
							progressReset = true;
						}
						else {
							progressReset = false;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// With no bound cache service the delete goes out as a DELETE intent
							// carrying the uri.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent(
										"com.melrevik.nasthmaninatyadaf.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra(
										"com.melrevik.nasthmaninatyadaf.extra.FROM_URI",
										audioItem.uri
								);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	//------------------------------------------------------------
	// PlaylistAdapter.ItemClickListener interface implementation
	//------------------------------------------------------------
	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes are ignored, so a click on a row without a valid position starts
		// nothing.
		if (itemIndex >= 0) {
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	//------------------------------------------------------------
	// PlaylistAdapter.ItemMenuListener interface implementation
	//------------------------------------------------------------
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
		// Builds the row menu with the row index as every item id, so onContextItemSelected knows
		// which row was chosen. The ringtone entry appears only on devices with a phone, and
		// CacheMenu adds further entries based on the list and both services.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasPhone()){
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption){
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption){
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption){
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
			CacheMenu.addItems(menu, itemIndex, playlist, audioService, audioCacheService);
		}
	}
	//------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------
    /**
     * Implementation of the inherited abstract method that specifies
     * the layout of this activity.
     */
    @Override
    protected void setContentView() {
		// Called by the base activity to install this layout, which holds the controls stub, the
		// list and the ad layout.
		setContentView(R.layout.audio_main);
    }
	@Override
    protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio93572_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	@Override
    protected boolean isParentReachable() {
		// The shared checker answers whether the parent screen can be reached for the material
		// style.
		return Audio93572.parentChecker.isReachable(this, "material");
    }
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, sets up the list, restores the dialog and
        // refresh state, and then obtains a playlist. Expandable track lists go through the
        // manager unless it is busy, while plain ones are built from resources and shown at once.
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93572_activity_title);
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null){
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.next);
		if (imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null){
			imageButton.setOnClickListener(this);
		}
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null){
			imageButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// to improve performance when content size does not change
		recyclerView.setHasFixedSize(true);
		// use linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The accent color is taken only on first use, so a value set earlier is kept.
		if (appColor == -1) {
			appColor = AppColors.getAccentColor(this);
		}
		// instance variables related to the track-info dialog:
		boolean gettingTrackInfo = false;
		// Restores the fields onSaveInstanceState wrote, under the same keys. A restored
		// trackInfoItem means a fetch was under way when the activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingInitialPlay = false;
		// When the manager is idle the list is decided here. When it is already loading or
		// expanding, its broadcast will deliver the list, so only the flags and the progress view
		// are set up.
		if (!Audio93572_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio93572_track_types,
					R.array.Audio93572_track_files
			);
			if (playlistExpandable) {
				needsRefresh = true; // playlist is expandable
				// A restored info dialog loads with max age 0. Other starts accept a file up to a
				// day old: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int.
				if (showingTrackInfo || gettingTrackInfo) {
					loadPlaylist(0);
				}
				else {
					long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // 1 day
					loadPlaylist(maxAgeMilliseconds);
				}
			}
			else {
				// Lists that need no expanding skip the manager entirely and are shown at once.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio93572/playlist_525567_550641_93572";
				Playlist.PlaylistExpander resourceExpander = expander.loadTracks(
						this,
						R.array.Audio93572_track_files,
						R.array.Audio93572_track_titles,
						R.array.Audio93572_track_descriptions,
						R.array.Audio93572_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = currentRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				setupList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// assume initially that the playlist is expandable:
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio93572_track_types,
						R.array.Audio93572_track_files
				);
				needsRefresh = playlistExpandable;
			}
			if (Audio93572_PlaylistManager.isExpanding(this)) {
				startRefreshIcon();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdController.attach(
                this, (LinearLayout)findViewById(R.id.contentAdLayout)
        );
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take its colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
    }
    /**
     * Inflates the options menu and configures the share and refresh items.
     */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and then keeps or removes the share and refresh items according to
        // showShareAction and needsRefresh.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
        // With refresh enabled, the item is remembered for the progress view and a request made
        // earlier is applied now. Otherwise it is removed and refreshItem cleared, so
        // startRefreshIcon only records requests.
        if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshIcon();
			}
		}
		else {
			refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Items that leave result false, such as the shuffle items and repeat items without a
		// playlist, are passed on to the superclass after any work done here.
		switch (item.getItemId()){
            case R.id.share:
				result = true;
				String nowPlayingText = "";
				// The share text prefers the loaded track's now-playing text plus a shareable uri,
				// then the local current item's text, and finally listening_to filled with the app
				// color name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem =
							audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1){
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					String appTitle = AppColors.getColorName(this, appColor);
					nowPlayingText = getString(R.string.listening_to, appTitle);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(intent);
                break;
            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, Audio93572.this, audioService.getClass()));
				}
				result = true;
                break;
            case R.id.refresh:
				// The list position is saved before refreshing, so setupList can scroll back to it
				// when the expanded list arrives.
				saveListState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
                break;
            case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // play current track
					result = true;
				}
				else {
					result = false;
				}
				break;
            case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); // play all tracks
					result = true;
				}
				else {
					result = false;
				}
                break;
            case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				result = true;
                break;
            default:
                result = false;
                break;
        }
		return (result) || super.onOptionsItemSelected(item);
    }
	/**
     * Creates the track info and "getting track info" dialogs.
     * @param id the dialog ID
     * @return dialog        the dialog built
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        // Both dialogs are managed dialogs. The info dialog is reused and refilled in
        // onPrepareDialog, while the progress dialog is removed with removeDialog whenever a fetch
        // ends or is cancelled, so the next showDialog builds and prepares it afresh.
        Dialog dialog;
        switch (id){
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(
						this
				).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(Audio93572.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// The cancel tears things down only when a fetch is running. It
								// drops the item so a late result is ignored.
								if (metadataTask != null){
									metadataTask.cancel(true);
									metadataTask = null;
									trackInfoItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
								}
							}
						}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/**
	 * Fills in the track info dialog, or starts fetching the track
	 * info when the progress dialog is shown.
	 * @param id
	 * @param dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each section of the info dialog shows its heading, divider and text together when its
		// field is non-empty, and hides all three otherwise. The title is always shown, with a
		// placeholder when it is empty.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO){
			if (showingTrackInfo && trackInfoView != null) {
				/**
				 * Track title
				 */
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				/**
				 * Track artist
				 */
				View heading =
						trackInfoView.findViewById(R.id.artist_heading);
				View divider =
						trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				/**
				 * Track album
				 */
				heading =
						trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				/**
				 * Track year
				 */
				heading =
						trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				/**
				 * ShoutCast stream metadata
				 */
				heading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				/**
				 * Track description
				 */
				heading =
						trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description is laid
							// out. trackInfoScrollY restores a saved position or starts at the
							// top.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch. Live streams use LiveStreamInfoTask
			// unless their uri last gave no metadata, assets are opened from the playlist's asset
			// folder, and other items use RemoteTrackInfoTask. The task is kept in metadataTask so
			// cancel and onDestroy can stop it.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBadHtml(audioItem.uri)) {
						this.trackInfoItem = audioItem;
						MetadataTask.Callback infoListener =
								new Audio93572_TrackInfoPlaybackCallback(this, audioItem);
						LiveStreamInfoTask urlInfoTask = new LiveStreamInfoTask(infoListener);
						metadataTask = urlInfoTask;
						urlInfoTask.execute(audioItem.uri);
					}
					else {
						handler.post(new Audio93572_TrackInfoEmptyRunnable(this, audioItem));
					}
				} else {
					this.trackInfoItem = audioItem;
					MetadataTask.Callback listener =
							new Audio93572_TrackInfoLoadListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetInfoTask =
								new AssetTrackInfoTask(listener);
						metadataTask = assetInfoTask;
						try {
							AssetFileDescriptor assetFileDescriptor;
							String fileName = audioItem.uri;
							// A dialog restored before the playlist has loaded has no folder.
							String folder = playlist != null ? playlist.assetFolder : null;
							String path;
							if (folder != null && !"".equals(folder)) {
								// Example: folder music and uri a.mp3 give the asset path
								// music/a.mp3.
								path = folder + "/" + fileName;
							}
							else {
								path = fileName;
							}
							assetFileDescriptor = getAssets().openFd(path);
							assetInfoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							// On failure the fetch state is cleared and the error runnable is
							// posted, so it runs after this preparation has returned.
							e.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new Runnable() {
											@Override
											public final void run() {
												new Audio93572_TrackInfoErrorRunnable(Audio93572.this).run();
											}
										});
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteInfoTask =
								new RemoteTrackInfoTask(listener);
						metadataTask = remoteInfoTask;
						remoteInfoTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no item there is nothing to fetch, so the progress dialog is removed on the
				// next turn of the main loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	@Override
	protected void onStart() {
		// Binds the player and cache services and registers the receivers each time the activity
		// becomes visible. onStop undoes each of these steps, so the two methods must stay in
		// step.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.melrevik.nasthmaninatyadaf.audio.action.START", null,
					Audio93572.this, AudioService.class
			);
			intent.putExtra(
					"com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0
			);
			// Binding with the START action does not start playback; playTrack and onClick send
			// the start intents that do.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is attached too, and the rows are redrawn on its status changes.
		if (!cacheBound) {
			// Set at once, so onStop also unbinds a bind still in flight.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// cacheWatcher is replaced on every start, matching the unregister in every onStop.
		cacheWatcher = PlaylistAdapter.watchCache(this, recyclerView, cacheSync);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED"
			);
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				AudioCacheService.registerLocalReceiver(this, audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET"
			);
			filter.addAction("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93572.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the controls from a service that may already be bound, since the connection
		// callback does not run again for an existing binding.
		updateSeekBar();
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio93572.this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(
							"com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX",
							currentIndex);
					intent.putExtra(
							"com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0
					);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, Audio93572.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, Audio93572.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, Audio93572.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, Audio93572.this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF. Each change shows a toast.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				switch (repeatMode) {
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
	@Override
	protected void onPause() {
		// The list position and current track are saved on every pause, so they are on disk before
		// the activity may be destroyed.
		super.onPause();
		saveListState();
		configChanging = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
    protected void onResume() {
        super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdController.refresh();
			PlaylistStatus playlistStatus =
					Audio93572_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED){
				refreshPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED){
				long maxAgeMilliseconds = 1000 * 60 * 60 * 24; // 1 day
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onUserLeaveHint() {
		// don't do anything here
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio93572_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		unregisterReceiver(cacheWatcher);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshIcon();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	/**
	 * Called with the result of a permissions request.
	 * @param requestCode the request code (1: ringtone,
	 *                    2: notification sound, 3: alarm sound).
	 * @param permissions permissions requested.
	 * @param grantResults indicates whether permission granted.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults
	){
		// A denial or an empty result for codes 1 to 3 drops the request without a message. The
		// pending values are cleared afterwards in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the stored request is replayed through
		// setSoundWithPermission, which then runs the storage permission step. If the grant is
		// still missing, the request is dropped.
		if (requestCode == Audio93572.WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored modes each time the menu is prepared, so
		// the checks follow changes made with the indicator buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				int modeMenuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(modeMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int modeMenuItemId;
				switch (repeatMode) {
					case OFF:
						modeMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						modeMenuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(modeMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
		// A -1 background leaves the controls' background as it is. contentColor goes to
		// applyToolbarColor, where -1 again falls back to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(contentColor);
	}
	//------------------------------------------------------------
	// Non-public instance methods
	//------------------------------------------------------------
	final class InfoListener implements MetadataTask.Callback {
		private AudioItem audioItem;
		Audio93572 activity;
		protected InfoListener(Audio93572 owner, AudioItem item) {
			super();
			audioItem = item;
			activity = owner;
		}
		@Override
		public void onResult(final TrackMetadata trackMetadata) {
			// Identity comparison: a cancelled or replaced fetch has changed trackInfoItem, so its
			// late result is dropped.
			if (trackInfoItem == audioItem) {
				if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
					// remember the stream so the lookup is not repeated
					lastBadHtml = audioItem.uri;
				}
				showTrackInfo(audioItem, trackMetadata);
			}
		}
	}
	/**
	 * Like InfoListener, but it shows every result for the awaited item without recording anything
	 * in lastBadHtml.
	 */
	final class TrackInfoListener implements MetadataTask.Callback {
		private AudioItem audioItem;
		Audio93572 activity;
		protected TrackInfoListener(Audio93572 owner, AudioItem item) {
			super();
			audioItem = item;
			activity = owner;
		}
		@Override
		public void onResult(final TrackMetadata trackMetadata) {
			if (trackInfoItem == audioItem) {
				showTrackInfo(audioItem, trackMetadata);
			}
		}
	}
    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, builds
     * the fields from the item and the metadata, and shows the info dialog. With metadata the song
     * title goes below the item title after a blank line, and the stream block puts status,
     * listeners, peak, max and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		this.metadataTask = null;
        this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// dismiss progress indicator:
					removeDialog(DIALOG_GET_TRACK_INFO);
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLineString = System.getProperty("line.separator");
						// A status of 0 is shown as offline; any other value is shown as
						// online.
						boolean isOnline = metadata.status != 0;
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle =
									audioItem.title + newLineString + newLineString +
											metadata.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = isOnline ?
								getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newLineString +
								getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners
								);
						trackInfoShoutcast += newLineString +
								getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners
								);
						trackInfoShoutcast += newLineString +
								getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners
								);
						trackInfoShoutcast += newLineString +
								getString(
										R.string.metadata_bitrate,
										metadata.bitrate
								);
					}
					// Artist, album and year are always cleared here, so those dialog sections
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// show the dialog:
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
    }
	/** The fetch is over: the task and item are dropped, as showTrackInfo does. */
	void clearTrackInfoTask() {
		this.metadataTask = null;
		this.trackInfoItem = null;
	}
	/** A newly shown track info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	/** Nothing to do before showDialog: onPrepareDialog fills the dialog from the fields. */
	void updateTrackInfoDialog() {
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	final class BlinkCallbackHandler implements Runnable {
		/**
		 * Each tick flips the current time label between visible and invisible. stopBlinking
		 * leaves it visible.
		 */
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}
	/**
	 * Refreshes the seek bar and the time label once a second while playing, and stops
	 * rescheduling once playback stops or the bar or service is gone. A -1 position is passed to
	 * the bar as it is, while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable(){
		final static int updateInterval = 1000; // update once per second
		@Override
		public final void run(){
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getCurrentPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormat.format(msec));
					}
					else {
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, updateInterval);
					}
				}
			}
		}
	};
}
