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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio93573
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	/**
	 * -1 means no colour has been set yet; onCreate replaces it with the app's theme colour.
	 */
	int themeColor = -1;

	private static boolean defaultFlag = true;

	private String statusText;

	protected RecyclerView recyclerView;
	private View trackInfoView;

	protected LinearLayoutManager layoutManager;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Decides whether the options menu keeps the refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the first track should start once the playlist and the service are both ready.
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the menu item existed.
	 */
	private boolean progressPending;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private CacheLoadTask cacheTask;
	private CacheUpdateTask cacheUpdateTask;
	// Hands the rows the cache and starts the cache update task, unless one has yet to finish
	private final Runnable cacheSync = new Runnable()
	{
		@Override
		public void run()
		{
			PlaylistAdapter.setCache(Audio93573.this.recyclerView, Audio93573.this.cacheService);
			if (Audio93573.this.cacheService != null && (Audio93573.this.cacheUpdateTask == null ||
				Audio93573.this.cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				Audio93573.this.cacheUpdateTask = new CacheUpdateTask();
				Audio93573.this.cacheUpdateTask.activity = Audio93573.this;
				Audio93573.this.cacheUpdateTask.execute();
			}
		}
	};
	private BroadcastReceiver cacheWatcher;
	/**
	 * True while the track info dialog is open; saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Pending permission request: the sound type and the track position it applies to.
	 */
	private int pendingPermissionType = -1;
	/**
	 * -1 means no request is pending. Type 1, 2 or 3 selects ringtone, notification or alarm and
	 * also serves as the permission request code.
	 */
	private int pendingTrackPosition = -1;

	// Cached copy of the playerType preference
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int toolbarColor;
	/**
	 * True when the track types make the playlist expandable. It controls saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind in
	 * progress, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;

	/**
	 * Indicates if the features are enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;


	/**
	 * State the blinker applies on its next run.
	 */
	private boolean labelVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// data for the track info dialog
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can show them again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	MetadataTask trackInfoTask;
	/**
	 * Compared with a live stream's URI before its info is fetched. Saved under the key
	 * LastBad7Html, which onCreate reads back.
	 */
	volatile String lastBadHtml;
	AudioItem pendingTrackItem;
	private int lastRotation = -1;
	/**
	 * Runs once the player service is bound and reconciles playlists. A service with no playlist,
	 * or an empty one, gets this activity's playlist. A service that already holds the same
	 * playlist keeps its instance, and the activity adopts that instance so both share track
	 * state. A service playing some other playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
			final IBinder service)
		{
			// The binder must be a LocalBinder whose reference points at the AudioService; a
			// binder of any other type fails this cast.
			Audio93573.this.audioService =
				(AudioService) ((LocalBinder) service).serviceReference.get();
			Audio93573.this.serviceBound = true;
			Audio93573.this.updateSeekBar();

			// A paused player makes the current-time label blink, just as the STATE_CHANGED
			// handler does.
			if (Audio93573.this.audioService.getPlaybackState() ==
				AudioService.PlaybackState.Paused)
			{
				Audio93573.this.startLabelBlink();
			}

			// If we have an audio playlist, send it to the service
			if (Audio93573.this.playlist != null &&
				Audio93573.this.audioService != null)
			{
				// Does the service have a playlist already?
				Playlist playlist = Audio93573.this.audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0)
				{
					// No playlist yet. Share ours with it.
					Audio93573.this.audioService.setPlaylist(Audio93573.this.playlist);
					Audio93573.this.audioService.startPosition = 0;
					Audio93573.this.audioService.setAutoResume(false);
				}
				else if (Audio93573.this.playlist.isSameList(playlist))
				{
					// The service has the same playlist. Use its copy.
					Audio93573.this.playlist = playlist;
					Audio93573.this.audioService.startPosition = 0;
					Audio93573.this.audioService.setAutoResume(false);
					// The adapter must also be pointed at the adopted instance, or the list would
					// keep drawing the object that was just replaced.
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio93573
						.this.recyclerView.getAdapter();
					if (playlistAdapter != null)
					{
						playlistAdapter.setPlaylist(playlist);
					}
				}

				// A pending refresh asks for playback from the first track. That needs the
				// service, so it is honoured here and then cleared.
				if (Audio93573.this.refreshPending)
				{
					Audio93573.this.playTrack(0);
					Audio93573.this.refreshPending = false;
				}
			}

			Audio93573.this.updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			Audio93573.this.serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name,
			final IBinder service)
		{
			Audio93573.this.cacheService =
				(AudioCacheService) ((LocalBinder) service).serviceReference.get();
			Audio93573.this.cacheServiceBound = true;

			// Have the cache item list loaded
			Audio93573.this.cacheService.requestLoad("Audio93573_cache.dat");
			Audio93573.this.cacheSync.run();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// The cache task reference is dropped together with the connection, and nothing here
			// restarts it.
			Audio93573.this.cacheServiceBound = false;
			Audio93573.this.cacheTask = null;
		}
	};
	/**
	 * Each run flips the time label between visible and invisible. labelVisible holds the state
	 * for the next run, so consecutive runs alternate.
	 */
	private BlinkController labelBlinker = new BlinkController(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (Audio93573.this.currentTimeView != null)
				{
					if (Audio93573.this.labelVisible)
					{
						Audio93573.this.currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						Audio93573.this.currentTimeView.setVisibility(View.INVISIBLE);
					}
					Audio93573.this.labelVisible = !Audio93573.this.labelVisible;
				}
			}
		});
	/**
	 * Refreshes the seek bar and the current time once. It reschedules itself every 1000 ms only
	 * while the service reports playing, so the chain ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio93573.this.audioService != null)
			{
				if (Audio93573.this.seekBar != null)
				{
					int position;
					position = Audio93573.this.audioService.getCurrentPosition();
					// A position of -1 means there is none. The bar clamps the value into its
					// range, and the label shows 0:00.
					if (position != -1)
					{
						Audio93573.this.seekBar.setProgress(position);
						Audio93573.this.setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						Audio93573.this.seekBar.setProgress(position);
						Audio93573.this.setCurrentTime("0:00");
					}

					if (Audio93573.this.audioService.isPlaying())
					{
						// Post again to do the next update
						Audio93573.this.seekBar.postDelayed(Audio93573.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the text used when sharing a track. For example, title "Song", album "Live", year
	 * "1999" and no artist give "Song (Live, 1999)". If the item shares its URI, a space and the
	 * URI follow. With no title, the URI alone is used and is not appended a second time. A null
	 * item gives an empty name. A non-empty name is passed through the listening_to string.
	 */
	private String buildTrackDescription(AudioItem trackItem)
	{
		String trackName = "";

		if (trackItem != null)
		{
			trackName = trackItem.title;
			if (trackName != null && trackName.length() > 0)
			{
				// Do we know album, artist, and year?
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					trackName += " (";
					if (haveAlbum)
					{
						trackName += album;
						if (haveArtist)
						{
							trackName += ", " + artist;
						}
						if (haveYear)
						{
							trackName += ", " + year;
						}
					}
					else if (haveArtist)
					{
						trackName += artist;
						if (haveYear)
						{
							trackName += ", " + year;
						}
					}
					else if (haveYear)
					{
						trackName += year;
					}

					trackName += ")";
				}
				if (trackItem.hasShareableUri())
				{
					if (trackName.length() > 0)
					{
						// Add a space to separate the two parts
						trackName += " ";
					}
					trackName += trackItem.uri;
				}
			}
			else
			{
				// No track name. Use the URI instead, if any.
				if (trackItem.uri != null && trackItem.uri.length() > 0)
				{
					trackName = trackItem.uri;
				}
				else
				{
					trackName = "";
				}
			}
		}

		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/**
	 * The type doubles as the permission request code: 1 for ringtone, 2 for notification, 3 for
	 * alarm. Type and position are stored first because the permission answer arrives in a
	 * separate callback that carries only the request code. When permission is already held, any
	 * other type does nothing but still clears the pending request.
	 */
	private void setSoundWithPermission(int type, int position)
	{
		this.pendingPermissionType = type;
		this.pendingTrackPosition = position;

		// Check if we have write permission
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Report why we need this permission
				Audio93573.this.showConfirmDialog(
					Audio93573.this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending type is the request code, so
									// onRequestPermissionsResult can map the answer back to the
									// sound type.
									ActivityCompat.requestPermissions(Audio93573.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										Audio93573.this.pendingPermissionType);

									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel: user doesn't want to allow access to external storage
									Audio93573.this.pendingPermissionType = -1;
									Audio93573.this.pendingTrackPosition = -1;

									break;

								// Any other button counts as a refusal and drops the pending
								// request, as does cancelling the dialog.
								default:
									// Cancel: user doesn't want to allow access to storage
									Audio93573.this.pendingPermissionType = -1;
									Audio93573.this.pendingTrackPosition = -1;

									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface alertDialogInterface)
						{
							// Cancel: user doesn't want to allow access to external storage
							Audio93573.this.pendingPermissionType = -1;
							Audio93573.this.pendingTrackPosition = -1;
						}
					});
			}
			else
			{
				// No explanation needed, simply request permission
				ActivityCompat.requestPermissions(this,
					new String[]
					{
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type);
			}
		}
		else
		{
			// We already have permission. Do the save operation at once.
			switch (type)
			{
				case 1:
					this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					this.setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear the pending permission request
			this.pendingPermissionType = -1;
			this.pendingTrackPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAgeMillis limits how
	 * old that file may be. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the second one triggers expansion from resources. The file name must match the one used by
	 * savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.LOAD",
			null,
			this,
			Audio93573_PlaylistManager.class);
		intent.putExtra(
			"com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME",
			"Audio93573_playlist" + ".json");
		intent.putExtra(
			"com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the fields shown by the track info dialog; the item must not be null. Artist, album
	 * and year are always cleared here, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfoFields(AudioItem item, TrackMetadata md)
	{
		String lineSeparator = System.getProperty("line.separator");

		// Metadata counts only when it is not the very object TrackMetadata.empty() returns,
		// since the check is by identity. With a song title, the title reads, for example, "Radio
		// One", a blank line, then "Tune". Without one, only the item title is shown.
		if (md != null && md != TrackMetadata.empty())
		{
			// The metadata can give us information about the track
			if (md.getSongTitle().length() > 0)
			{
				// There is a current song playing
				this.trackInfoTitle = item.title + lineSeparator +
					lineSeparator +
					md.getSongTitle();
			}
			else
			{
				// No current song. At most indicate the name of the station
				this.trackInfoTitle = item.title;
			}

			// Build Shoutcast info
			this.trackInfoShoutcast = (md.status != 0 ?
				this.getString(R.string.metadata_status_online) :
				this.getString(R.string.metadata_status_offline)) +
				lineSeparator +
				this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(md.currentListeners),
					Integer.valueOf(md.uniqueListeners)) +
				lineSeparator +
				this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(md.peakListeners)) +
				lineSeparator +
				this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(md.maxListeners)) +
				lineSeparator +
				this.getString(R.string.metadata_bitrate, Integer.valueOf(md.bitrate));
		}
		else
		{
			// No metadata
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Metadata listeners may be called off the UI thread, so the dialog work is posted to the
	 * handler, which is created on the main thread together with the activity. The task and the
	 * pending item are cleared first, so a later onSaveInstanceState does not store the item and
	 * start another fetch after recreation.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata md)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;

		// Run on the UI thread
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Close the progress dialog
					Audio93573.this.removeDialog(3);

					// The fields must be set before showDialog(2), because onPrepareDialog reads
					// them whenever the dialog is shown. The scroll position starts at the top for
					// each new result.
					Audio93573.this.setTrackInfoFields(item, md);
					Audio93573.this.trackInfoScrollY = 0;
					Audio93573.this.showingTrackInfo = true;
					Audio93573.this.showDialog(2);
					Audio93573.this.isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The fetch is over: the task and the pending item are dropped, as showTrackInfo does.
	 */
	void clearTrackInfoTask()
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * A newly shown track info dialog opens scrolled to the top; onPrepareDialog fills it from
	 * the fields.
	 */
	void resetTrackInfoScroll()
	{
		this.trackInfoScrollY = 0;
	}

	/**
	 * This screen takes no wake lock while the info is fetched, so there is nothing to release.
	 */
	void releaseTrackInfoWakeLock()
	{
	}

	/**
	 * SHUFFLE only recolours the icon with the accent colour and keeps its drawable. Every other
	 * mode resets the drawable and uses the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = this
			.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}

	/**
	 * Applies a shuffle mode to the activity's playlist, the service's playlist, the indicator and
	 * the stored preference. The toast appears only for non-empty text, so the options menu passes
	 * null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		Playlist pl;

		// Set it on the playlist
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Enters shuffle mode. Create shuffle sequence.
				this.playlist.shuffle();
			}
		}

		// Set it on the service's playlist
		pl = this.audioService != null ? this.audioService.getPlaylist() : null;
		// The service's playlist is updated separately. It is reshuffled only when it does not
		// share items with the activity's playlist, which was already shuffled above.
		if (pl != null)
		{
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				/*
				 * Enters shuffle mode. Create shuffle sequence. Do not do it when sharing
				 * the contents of this playlist.
				 */
				if (this.playlist == null || !pl.hasSameOrder(this.playlist))
				{
					pl.shuffle();
				}
			}
		}

		// Update the shuffle indicator
		this.updateShuffleIndicator(mode);

		// Save the current playlist shuffle mode
		SharedPreferences preferences =
			this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// The mode is stored by enum name and read back with valueOf, so renaming a
				// constant makes the stored value fail to parse. commit writes synchronously on
				// the calling thread.
				editor.putString(
					"PLAYLIST_MODE",
					mode.name());
				editor.commit();
			}
		}

		// Display a toast
		if (toast != null && toast.length() > 0)
		{
			this.showToast(toast);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = this
			.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeAttrs.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service, the activity's playlist, the indicator and the stored
	 * preference. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// Set it on the service
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}

		// Set it on the playlist
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}

		// Update the repeat indicator
		this.updateRepeatIndicator(mode);

		// Save the current playlist repeat mode
		SharedPreferences preferences =
			this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name under REPEAT_MODE; getRepeatMode parses it with valueOf, so
				// constant names must stay stable.
				editor.putString(
					"REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}

		// Display a toast
		if (toast != null && toast.length() > 0)
		{
			this.showToast(toast);
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so a
	 * service playing another playlist leaves these controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (Audio93573.this.isPlayingCurrentPlaylist())
			{
				// Notifications for the currently playing playlist
				if ("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED".equals(action))
				{
					String s = intent
						.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.STATE");
					intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not the exact name of a
					// PlaybackState constant.
					AudioService.PlaybackState state =
						AudioService.PlaybackState
							.valueOf(s);
					switch (state)
					{
						case Preparing:
							if (Audio93573.this.audioService != null)
							{
								Audio93573.this.setTrackTitle(Audio93573.this.audioService.getNowPlayingText());
							}
							Audio93573.this.updatePlayPauseButtons(true);
							Audio93573.this.stopLabelBlink();
							if (Audio93573.this.seekBar != null)
							{
								Audio93573.this.seekBar.setProgress(0);
							}
							Audio93573.this.setCurrentTime("0:00");
							break;

						case Playing:
							Audio93573.this.updateSeekBar();
							Audio93573.this.updatePlayPauseButtons(true);
							Audio93573.this.stopLabelBlink();
							break;

						case Paused:
							Audio93573.this.updatePlayPauseButtons(false);
							Audio93573.this.startLabelBlink();
							break;

						// Stopped resets the bar and shows the time label steadily. The title is
						// erased unless it already reads no_track.
						case Stopped:
							Audio93573.this.resetSeekBar();
							Audio93573.this.updatePlayPauseButtons(false);
							Audio93573.this.stopLabelBlink();
							if (Audio93573.this.statusText != null
								&&
								!Audio93573.this.statusText
									.equals(Audio93573.this
										.getString(
											R.string.no_track)))
							{
								// Clear the track title unless it shows "no track"
								Audio93573.this.setTrackTitle("");
							}
							break;

						default:
							break;
					}

					// Refresh all visible cells, in case the playing state changed
					final PlaylistAdapter playlistAdapter = (PlaylistAdapter)
						Audio93573.this.recyclerView.getAdapter();
					// All rows are redrawn because any of them may show the play state that just
					// changed.
					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED".equals(action))
				{
					if (Audio93573.this.seekBar != null)
					{
						int position = intent.getIntExtra(
							"com.melrevik.nasthmaninatyadaf.extra.SEEK_POSITION",
							0);
						Audio93573.this.seekBar.setProgress(position);
						Audio93573.this.setCurrentTime(TimeFormat.format(position));
					}
				}
				else if ("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Change the track title
					String text = intent.getStringExtra(
						"com.melrevik.nasthmaninatyadaf.extra.NOW_PLAYING_TEXT");
					// Non-empty text that arrives while the player is stopped is discarded unless
					// the status is no_track. Empty or null text puts no_track back.
					if (text != null && text.length() != 0)
					{
						// Do not restore the previous status text if player is stopped
						if (Audio93573.this.audioService != null)
						{
							AudioService.PlaybackState playerState;
							playerState = Audio93573.this.audioService.getPlaybackState();
							if (playerState == AudioService.PlaybackState.Stopped)
							{
								// Erase the title unless it shows "no track"
								if (Audio93573.this.statusText != null &&
									!Audio93573.this.statusText.
										equals(Audio93573.this.getString(R.string.no_track)))
								{
									text = "";
								}
							}
						}
					}
					else
					{
						// Empty track title. Reset the track title to the default.
						text = Audio93573.this.getString(R.string.no_track);
					}
					Audio93573.this.setTrackTitle(text);
				}
				else if ("com.melrevik.nasthmaninatyadaf.broadcast.TRACK_CHANGED".equals(action))
				{
					// Nothing to do
				}
				else if ("com.melrevik.nasthmaninatyadaf.broadcast.ERROR".equals(action))
				{
					String message = intent
						.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE");
					if (message != null)
					{
						// Show the error message
						Audio93573.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			int position = (Audio93573.this.playlist != null)
				? Audio93573.this.playlist.indexOfUri(intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false) && position != -1)
			{
				Audio93573.this.playTrack(position);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Track set as a ringtone
			}
			else if ("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR".equals(action))
			{
				// Error setting track as a ringtone
			}
		}
	}

	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED share one path. Only a loaded list is saved back and
	 * refreshes the seek bar, and only expansion ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
				"com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isLoaded =
					"com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
				// Computed before this.playlist is replaced, so it compares the service against
				// the list shown until now. A service without a playlist also counts. It stays
				// false when no service is bound, which keeps the service call below from running
				// on a null reference.
				boolean serviceIsPlayingThisPlaylist = false;
				if (Audio93573.this.audioService != null)
				{
					Playlist p = Audio93573.this.audioService.getPlaylist();
					serviceIsPlayingThisPlaylist =
						p == null ||
							p.isSameList(Audio93573.this.playlist);
				}

				// Modes are read from the preferences and overwrite whatever the manager built
				// into the new list.
				Playlist.RepeatMode repeatMode = Audio93573.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio93573.this.getShuffleMode();
				Playlist newPlaylist = Audio93573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Set the new playlist
					Audio93573.this.playlist = newPlaylist;

					// Set the repeat and shuffle modes
					Audio93573.this.playlist.repeatMode = repeatMode;
					Audio93573.this.playlist.shuffleMode = shuffleMode;

					// If we were playing that playlist, copy track state from old to new one
					Audio93573.this.applyPlaylist(Audio93573.this.playlist);

					Audio93573.this.setupTrackList();
					Audio93573.this.updateModeIndicators();

					// Only a loaded list is saved from here. Expansion requests are sent with
					// SAVE_AFTER_EXPANDING set instead.
					if (isLoaded)
					{
						// Save the playlist
						Audio93573.this.savePlaylist();
					}

					if (serviceIsPlayingThisPlaylist)
					{
						// Use it in the service as well
						Audio93573.this.audioService.setPlaylist(Audio93573.this.playlist);
						Audio93573.this.audioService.startPosition = 0;
					}

					if (isLoaded)
					{
						// Update the seek bar
						Audio93573.this.updateSeekBar();

						if (Audio93573.this.audioService != null &&
							Audio93573.this.isPlayingCurrentPlaylist())
						{
							if (Audio93573.this.audioService.getPlaybackState()
								== AudioService.PlaybackState.Paused)
							{
								Audio93573.this.startLabelBlink();
							}
						}
					}
				}

				if (!isLoaded)
				{
					// Expanding is done
					Audio93573.this.stopRefreshing();
				}
			}
			else if ("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so the list is rebuilt from the track resources.
				Audio93573.this.expandPlaylist();
			}
			else if ("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// There was some kind of error. Retrieve the status.
				String status = intent.getStringExtra(
					"com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING acts: it ends the refresh animation that expandPlaylist
					// started.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							// Could not create the playlist
							Audio93573.this.stopRefreshing();

							break;

						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Background task that brings cache item flags and statuses in line with the files on disk and
	 * with the service's state. activity must be assigned before execute. The result is a Boolean
	 * that says whether any entry changed. Both loops stop at the next item once the task is
	 * cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio93573 activity;

		@Override
		protected final Object doInBackground(final java.lang.Object[] params)
		{
			boolean serviceIsPlayingThisPlaylist = false;
			boolean changed = false;
			int itemCount;

			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Check if the cached files should be verified
				boolean checkFiles = CacheSettings.isFileCheckEnabled();
				boolean continueDownloading = CacheSettings.isPrefetchEnabled();

				if (this.activity.audioService != null)
				{
					AudioItem nowPlayingItem;
					// A now-playing item exists only when the service plays this playlist;
					// otherwise every track is compared against AudioItem.empty().
					serviceIsPlayingThisPlaylist = this.activity.playlist.isSameList(
						this.activity.audioService.getPlaylist());
					nowPlayingItem = serviceIsPlayingThisPlaylist ?
						this.activity.audioService.getCurrentItem() :
						AudioItem.empty();
					itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri;
							boolean isNowPlaying;
							uri = trackItem.uri;
							isNowPlaying = trackItem.matches(nowPlayingItem);
							if (this.activity.cacheService.contains(uri))
							{
								// The cached item exists
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// The cached item says the file exists. Verify it.
									boolean exists = checkFiles &&
										this.activity.cacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										new File(this.activity.cacheService
											.getFilePath(uri)).exists();
									if (!exists)
									{
										// File does not exist. Reset the cached flag.
										this.activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}

								// QUEUED downloads resume only when resuming is enabled, and only
								// for cacheable, non-live items. A PLAYING or STREAMING status on
								// any item other than the one the service is playing is reset to
								// STOPPED.
								CacheItem.CacheStatus status = cacheItem.status;
								if (continueDownloading && status == CacheItem.CacheStatus.QUEUED)
								{
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
									{
										// This item was a queued download. Continue it.
										this.activity.cacheService.download(trackItem.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!serviceIsPlayingThisPlaylist || !isNowPlaying))
								{
									// This item is not the one being played. Reset its status.
									this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// Is the item now playing?
							if (serviceIsPlayingThisPlaylist && isNowPlaying)
							{
								// Set the cache item's status according to the service's state
								if (this.activity.audioService.isPlaying())
								{
									// The playing item is tagged STREAMING or PLAYING according to
									// how the service plays it, or PAUSED when paused. In any
									// other state its status is left as it is.
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}

				}
				else
				{
					// We are not connected to the service.
					itemCount = this.activity.playlist.size();
					// Without the service only the cached-file flags are checked; play statuses
					// stay as they are.
					for (int i = 0; i < itemCount && !this.isCancelled(); i++)
					{
						AudioItem trackItem = this.activity.playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							// The cached item exists
							if (this.activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// The cached item says the file exists. Verify it.
									boolean exists = checkFiles &&
										this.activity.cacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										new File(this.activity.cacheService
											.getFilePath(uri)).exists();
									if (!exists)
									{
										// File does not exist. Reset the cached flag.
										this.activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do
		}

		@Override
		protected final void onPostExecute(final java.lang.Object obj)
		{
			// The cast relies on doInBackground returning a Boolean. Rows are redrawn only when
			// something changed.
			final Boolean changed = (Boolean) obj;

			// If the task was not cancelled, update the cache indicators
			if (!this.isCancelled() && changed.booleanValue())
			{
				if (this.activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter =
						this.activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

				}
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(
			this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of Play and Pause is visible. Pause shows only while playing and only when the
	 * service's playlist is this one. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentPlaylistPlaying = isPlaying && this.isPlayingCurrentPlaylist();
		// Manage the Play button
		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isCurrentPlaylistPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		// Manage the Pause button
		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isCurrentPlaylistPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null string never counts as different.
	 */
	private boolean isDifferentFromLastHtml(String url)
	{
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Used for all three sound types when WRITE_SETTINGS is not granted, before the storage
	 * permission step. It sends the user to the system settings screen. The return arrives in
	 * onActivityResult under request code 50, which resumes with the stored type and position.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		this.pendingPermissionType = type;
		this.pendingTrackPosition = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent;
							permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI selects this app's entry on the settings screen, so
							// it must match the application id.
							permissionIntent.setData(Uri.parse("package:com.melrevik.nasthmaninatyadaf"));
							Audio93573.this.startActivityForResult(permissionIntent, 50);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel: user doesn't want to allow access to settings
							Audio93573.this.pendingPermissionType = -1;
							Audio93573.this.pendingTrackPosition = -1;

							break;

						default:
							// Cancel: user doesn't want to allow access to settings
							Audio93573.this.pendingPermissionType = -1;
							Audio93573.this.pendingTrackPosition = -1;

							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface alertDialogInterface)
				{
					// Cancel: user doesn't want to allow access to settings
					Audio93573.this.pendingPermissionType = -1;
					Audio93573.this.pendingTrackPosition = -1;
				}
			});
	}

	/*
	Apply a newly loaded playlist, possibly overwriting the current one. If the currently
	playing playlist is this one, we need to copy some information from the current one over to
	it.
	*/
	private void applyPlaylist(Playlist newPlaylist)
	{
		if (this.audioService != null && newPlaylist != null)
		{
			// Get the playing playlist
			Playlist playingPlaylist = this.audioService.getPlaylist();
			// When the service has no playlist, the new list is simply handed to it. When the
			// service plays the activity's current list, only the playback state is carried over.
			if (playingPlaylist != null)
			{
				Playlist.prepare();
				// Do we have to copy status items?
				if (!playingPlaylist.contentEquals(this.playlist))
				{
					// The service is playing some other list, so the new list takes over only when
					// it is the same list as the playing one; otherwise nothing changes.
					if (!playingPlaylist.isSameList(newPlaylist))
					{
						return;
					}

					int trackIndex;

					// Which track index should we use?
					trackIndex = playingPlaylist.getCurrentIndex();
					// The playing list's index is trusted only while it still points at the item
					// the service is playing. Otherwise the item is looked up in the new list,
					// first as an item and then by URI.
					if (trackIndex == -1 ||
						!AudioItem
							.areSame(playingPlaylist.getItem(trackIndex),
								this.audioService.getCurrentItem()))
					{
						// Try to find the current track index in the new playlist
						AudioItem currentTrackItem = this.audioService.getCurrentItem();
						if (currentTrackItem != null)
						{
							// Attempt to find the current item in the new playlist
							trackIndex = newPlaylist.indexOf(currentTrackItem);
							if (trackIndex == -1)
							{
								// Not found directly. Try to find one with the same URI.
								trackIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						}
						else
						{
							// There was no current track
							trackIndex = -1;
						}
					}

					// If we could determine a new current track, make it current
					if (newPlaylist.isValidIndex(trackIndex))
					{
						// An index of -1, or one outside the new list, leaves its current index
						// unchanged.
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copy the playback state
				newPlaylist.playerState = this.audioService.getPlaybackState();
			}

			// Set the new playlist
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is reused, so rapid toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(toastString);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means the accent is taken from the toolbar theme's foreground colour; any other value is
	 * used as given. The inactive colour is dimmed from the accent. Without a toolbar theme
	 * attribute (resource id 0), it equals the accent, and a -1 request leaves the accent at its
	 * previous value. Shuffle and repeat start in the inactive colour until their update methods
	 * recolour them.
	 */
	private void applyThemeColors(int themeColor)
	{
		if (themeColor == -1)
		{
			// Determine the color from the theme
			int resId = ThemeAttrs.getResourceId(this,
				R.attr.toolbar_theme);
			if (resId != 0)
			{
				this.accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.loadTheme(this, resId));
			}
		}
		else
		{
			// Use the color we've been given
			this.accentColor = themeColor;
		}
		// Calculate an inactive icon color
		this.inactiveColor = this.accentColor;
		int resId = ThemeAttrs.getResourceId(this,
			R.attr.toolbar_theme);
		if (resId != 0)
		{
			this.inactiveColor = ThemeAttrs.getInactiveColor(
				ThemeAttrs.loadTheme(this, resId),
				this.accentColor);
		}
		// The Play icon
		ImageView imageView = this.findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The Pause icon
		imageView = this.findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The track title in the toolbar
		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		// The current time
		textView = this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		// The Prev button
		imageView = this.findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The Next button
		imageView = this.findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The shuffle indicator
		imageView = this.findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The repeat indicator
		imageView = this.findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The total time
		textView = this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Below API 23 (M), WRITE_SETTINGS is granted at install time. From M on, the user has to
	 * allow it on the system settings screen.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			canWrite = true;
		}
		else
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. SetRingtoneService does the actual work and reports back with
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsSound(int trackPosition, int type)
	{
		AudioItem trackItem;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				trackItem = null;
				if (this.playlist.isValidIndex(trackPosition))
				{
					trackItem = this.playlist.getItem(trackPosition);
				}
				if (trackItem != null)
				{
					// type must be one of the three RingtoneManager types, because
					// getSoundTypeName throws for anything else. Notification and alarm sounds
					// stay allowed without telephony.
					if (trackItem.type.isLiveStream())
					{
						// Cannot set live streams as sounds
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Cannot set ringtones on a device without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					}
					else
					{
						// Have the service set the sound
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.assetFolder);
						intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else
				{
					// No such item
					Toast.makeText(Audio93573.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// No playlist
				Toast.makeText(Audio93573.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio93573.this, getString(R.string.unable_to_set_no_external_storage,
				this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String timeString)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeString);
		}
	}

	/**
	 * The current index is set even when the adapter has no item at that position. Nothing is
	 * played while no service reference exists.
	 */
	private void playTrack(int position)
	{
		AudioItem item;

		if (this.playlist != null)
		{
			// Make the selected track the current one
			this.playlist.setCurrentIndex(position);
		}
		// Get the selected item
		item = null;
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)
			Audio93573.this.recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			item = (AudioItem) playlistAdapter.getItem(position);
		}

		if (item != null)
		{
			// Set the playlist for the service
			if (Audio93573.this.audioService != null)
			{
				Audio93573.this.audioService.setPlaylist(this.playlist);
				Audio93573.this.audioService.startPosition = 0;
				Audio93573.this.audioService.setAutoResume(false);

				// Play the selected track
				Intent playIntent = new Intent(
					Audio93573.this.audioService.getPlayAction(),
					null,
					this,
					Audio93573.this.audioService.getClass());
				playIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", position);

				Audio93573.this.startService(playIntent);

				// Clearing the cached title view makes updateSeekBar, which sets the title only
				// when that view is null, fetch the new title from the service.
				Audio93573.this.trackTitleView = null;
				if (!Audio93573.this.serviceBound)
				{
					// The service is not bound. Try to bind to it.
					this.serviceBindRequested = true;
					// When the connection is not up yet, the play intent doubles as the bind
					// intent, and onServiceConnected refreshes the controls.
					Audio93573.this.bindService(playIntent, Audio93573.this.playerConnection,
						Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Update the progress view
					Audio93573.this.updateSeekBar();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			// There is no seekbar. Try to find one.
			this.seekBar = this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * statusText is stored even when no view exists, so it reaches onSaveInstanceState and the
	 * no_track comparisons in the receiver.
	 */
	private void setTrackTitle(String title)
	{
		// Save the new track title
		this.statusText = title;

		if (this.trackTitleView == null)
		{
			// There is no trackTitleView. Try to find one.
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist description goes to the manager through a static field before the service
	 * starts, because the intent carries only resource ids, flags and the file name. The path must
	 * equal the one used by createCheckedPlaylist. The refresh animation runs until EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio93573_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Describe the playlist to expand
		expander.path = "Audio93573/playlist_525567_550641_93573";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();

		expander.ownerClassName = this.getClass().getName();
		Audio93573_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio93573_track_files);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio93573_track_titles);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio93573_track_descriptions);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio93573_track_types);

		intent.putExtra(
			"com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME",
			"Audio93573" + "_playlist" + ".json");
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		this.startRefreshing();
	}

	/**
	 * The adapter is created once and then only handed the new playlist. The scroll position comes
	 * from listIndex in this activity's own preferences, which saveListPosition writes.
	 */
	private void setupTrackList()
	{
		// Make sure the recycler view is defined
		if (this.recyclerView != null)
		{
			// Create a new recycler adapter
			if (this.recyclerView.getAdapter() == null)
			{
				this.recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio93573));
			}
			else
			{
				// Just update the current one
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio93573.this.recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			this.cacheSync.run();

			// Scroll to the last visible position, if any was saved. The default is the first item.
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				// Get the saved last index. If it's not saved, start with the top of the list.
				int index = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(index);
				}
			}

			// If we are refreshing the playlist, start playing the first track
			if (this.refreshPending)
			{
				if (this.playlist != null && this.audioService != null)
				{
					boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
					// A refresh starts track 0 only if the service is idle, or paused on a
					// different playlist. The flag is cleared only once both a playlist and a
					// service exist.
					if (this.audioService.isStopped() ||
						this.audioService.isPaused() && !samePlaylist)
					{
						this.playTrack(0);
					}
					this.refreshPending = false;
				}
			}
		}
	}

	/**
	 * valueOf never returns null and the stored default is OFF, so the fallbacks below run only
	 * when no preferences object is returned. An unknown stored name throws
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// Get the saved repeat mode
		SharedPreferences preferences =
			this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode
				.valueOf(preferences.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			// Not saved. Try to get it from the current playlist's repeat mode.
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				// Get it from the audioService
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode: the default is SEQUENTIAL, the fallbacks apply only without
	 * preferences, and an unknown stored name throws.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// Get the saved shuffle mode
		SharedPreferences preferences =
			this.getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Get it from the preferences
			shuffleMode = Playlist.ShuffleMode
				.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		}
		if (shuffleMode == null)
		{
			// Not saved. Try to get it from the current playlist.
			if (this.playlist != null)
			{
				// Get it from the playlist
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				// Get it from the audioService
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void saveListPosition()
	{
		// Save the last known visible index
		if (this.layoutManager != null)
		{
			// NO_POSITION (-1) is stored as 0, so a later scrollToPosition always gets a valid
			// index. Nothing is saved without a layout manager.
			int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
			{
				// No fully visible item. Use the first item instead.
				firstVisibleItemIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemIndex);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service reference or the playlist is null.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist =
			this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameList(this.audioService.getPlaylist());
		return isPlayingCurrentPlaylist;
	}

	/**
	 * A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE rules it
	 * out, so the ringtone option disappears only on devices that say they have no phone.
	 */
	private boolean hasTelephony()
	{
		boolean hasCellularNetwork;
		TelephonyManager telephonyManager;
		hasCellularNetwork = false;
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasCellularNetwork = true;
		}
		return hasCellularNetwork;
	}

	/**
	 * When the menu does not exist yet, progressPending tells onCreateOptionsMenu to start the
	 * animation. The flag also survives recreation under StartProgressWhenActionReady.
	 */
	private void startRefreshing()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressPending = false;
		}
		else
		{
			// The action might get created later in onCreateOptionsMenu()
			this.progressPending = true;
		}
	}

	/**
	 * Stops the blinker and shows the time label steadily. Used for the preparing, playing and
	 * stopped states, and only once the time view has been found.
	 */
	private void stopLabelBlink()
	{
		if (this.labelBlinker != null)
		{
			if (this.currentTimeView != null)
			{
				this.labelBlinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE); // Start visible
			}
		}
	}

	private void stopRefreshing()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressPending = false;
	}

	/**
	 * Starts the blinker; used when playback is paused.
	 */
	private void startLabelBlink()
	{
		if (this.labelBlinker != null)
		{
			this.labelBlinker.start();
		}
	}

	/**
	 * The bar is looked up on every call because onStop clears the reference. Max is the duration
	 * and progress is the position, in the same units TimeFormat formats. The bar is enabled only
	 * while the service plays this playlist.
	 */
	private void updateSeekBar()
	{
		this.seekBar = Audio93573.this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (Audio93573.this.audioService != null && this.isPlayingCurrentPlaylist())
			{
				// There is a current track. Get some info about it.
				this.seekBar.setEnabled(true);
				if (Audio93573.this.audioService.isTrackLoaded())
				{
					this.seekBar.setMax(Audio93573.this.audioService.getDuration());
					if (Audio93573.this.trackTitleView == null)
					{
						Audio93573.this.setTrackTitle(Audio93573.this.audioService.getNowPlayingText());
					}

					int position;
					// Update the progress bar to the current playing position
					position = Audio93573.this.audioService.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						Audio93573.this.setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						Audio93573.this.setCurrentTime("0:00");
					}
					int duration = Audio93573.this.audioService.getDuration();
					if (duration != -1)
					{
						Audio93573.this.setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						Audio93573.this.setTotalTime("0:00");
					}

					// Starts the periodic progress refresh; it stops by itself once playback
					// stops.
					if (Audio93573.this.audioService.isPlaying())
					{
						// Post the next update
						this.seekBar.postDelayed(Audio93573.this.progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
						final boolean fromUser)
					{
						// Only user drags reach seekTo, so setProgress calls from the updater
						// never feed back into the service.
						if (fromUser && Audio93573.this.audioService != null)
						{
							// While the user is dragging, update the position, but only if we are playing this playlist
							if (Audio93573.this.isPlayingCurrentPlaylist())
							{
								Audio93573.this.audioService.seekTo(progress);
							}

							//	Update the current time to match the progress
							Audio93573.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					/*
					 * The rest of the OnSeekBarChangeListener interface
					 */
					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar)
					{
						// Nothing to do
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar)
					{
						// Nothing to do
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);

			}
		}
	}

	/**
	 * The playlist goes to the manager through a static field, since the intent carries only the
	 * file name. That name must match loadPlaylist's.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.action.SAVE",
			null,
			this,
			Audio93573_PlaylistManager.class);
		intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME",
			"Audio93573_playlist.json");
		Audio93573_PlaylistManager
			.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateModeIndicators()
	{
		// Both indicators follow the stored preferences, not the playlist's own fields.
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/*
	ItemClickListener
	*/
	@Override
	public void onItemClick(final int position)
	{
		// Negative positions such as NO_POSITION are ignored.
		if (position >= 0)
		{
			// Play the selected item
			this.playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemMenu(
		ContextMenu menu,
		int position)
	{
		// The group id names the action and the item id carries the row position;
		// onContextItemSelected decodes both. Groups 1 to 3 equal the sound type codes used for
		// the permission requests, and 6 opens the track info.
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when it is enabled and the device reports
			// telephony.
			if (this.ringtoneMenuEnabled && this.hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			CacheMenu.addItems(menu, position, this.playlist, this.audioService, this.cacheService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio93573_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
		final Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission. resultCode is not
		// consulted; the permission is checked again directly. When it is granted, the flow
		// continues to the storage permission step with the stored type and position.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1)
				{
					this.setSoundWithPermission(this.pendingPermissionType, this.pendingTrackPosition);
				}
			}
			else
			{
				// Clear the pending permission request
				this.pendingPermissionType = -1;
				this.pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/*
	OnClickListener
	*/
	@Override
	public void onClick(final View view)
	{
		int id;

		if (view != null)
		{
			id = view.getId();
			if (R.id.play == id)
			{
				// Play always hands this activity's playlist to the service and starts at its
				// current index, or at 0 without a playlist.
				if (this.audioService != null)
				{
					Intent intent;

					// Have the service play our playlist
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					intent = new Intent(this.audioService.getPlayAction(),
						null,
						this,
						this.audioService.getClass());
					if (this.playlist != null)
					{
						intent.putExtra(
							"com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX",
							this.playlist.getCurrentIndex());
					}
					else
					{
						intent.putExtra(
							"com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX",
							0);
					}
					int playerType = 0;
					intent.putExtra(
						"com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE",
						playerType);

					this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			{
				if (R.id.pause == id)
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(
							this.audioService.getPauseAction(),
							null,
							this,
							this.audioService.getClass());
						this.startService(intent);
					}
				}
				else if (R.id.stop == id)
				{
					if (this.audioService != null)
					{
						Intent intent = new Intent(
							this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass());
						this.startService(intent);
					}
				}
				else if (R.id.prev == id)
				{
					// Goto previous song
					if (this.isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(this.audioService.getPreviousAction(),
							null,
							this,
							this.audioService.getClass());
						this.startService(intent);
					}
					else
					{
						// Not playing this playlist. Just move its current track back.
						if (this.playlist != null)
						{
							// The service is playing another list, so only this list's current
							// index moves, and the rows are redrawn to show it.
							this.playlist.previous();
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (R.id.next == id)
				{
					if (this.isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(this.audioService.getNextAction(),
							null,
							this,
							this.audioService.getClass());
						this.startService(intent);
					}
					else
					{
						// Not playing this playlist. Just move its current track forward.
						if (this.playlist != null)
						{
							this.playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (R.id.indicator_shuffle == id)
				{
					// Toggle the shuffle mode
					String toast;
					// Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						toast = getString(R.string.audio_shuffle_is_on);
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
					}
					else
					{
						toast = getString(R.string.audio_shuffle_is_off);
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
					}
				}
				else if (R.id.indicator_repeat == id)
				{
					String toast;

					// Toggle the repeat mode
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					// Each tap moves to the next mode: OFF, ONE_TRACK, ALL_TRACKS, then back to
					// OFF.
					switch (repeatMode)
					{
						case OFF:
							toast = getString(R.string.repeating_current_song);
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
							break;

						case ONE_TRACK:
							toast = getString(R.string.repeating_all_songs);
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
							break;

						case ALL_TRACKS:
							toast = getString(R.string.repeat_is_off);
							this.setRepeatMode(Playlist.RepeatMode.OFF, toast);
							break;
					}
				}

			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem trackItem;
		boolean handled = false;

		int position = item.getItemId();
		// handled is set for every known group even when its feature is disabled, so those groups
		// never reach the superclass.
		if (position != RecyclerView.NO_POSITION)
		{
			switch (item.getGroupId())
			{
				case 1:

					// Set the selected track as the ringtone
					if (this.ringtoneMenuEnabled)
					{
						// The WRITE_SETTINGS permission is obtained before the storage permission;
						// both are needed before SetRingtoneService is started.
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(1, position);
						}
						else
						{
							this.requestWriteSettingsPermission(1, position);
						}
					}
					handled = true;
					break;

				case 2:

					// Set the selected track as the notification sound
					if (this.notificationMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(2, position);
						}
						else
						{
							this.requestWriteSettingsPermission(2, position);
						}
					}
					handled = true;
					break;

				case 3:

					// Set the selected track as the alarm sound
					if (this.alarmMenuEnabled)
					{
						if (this.canWriteSettings())
						{
							this.setSoundWithPermission(3, position);
						}
						else
						{
							this.requestWriteSettingsPermission(3, position);
						}
					}
					handled = true;
					break;

				case 4:

					// Share the track name
					if (this.shareMenuEnabled)
					{
						Intent sendIntent = null;
						String shareText = "";

						if (this.playlist != null)
						{
							AudioItem sharedItem = this.playlist.getItem(position);
							if (sharedItem != null)
							{
								shareText = this.buildTrackDescription(sharedItem);
								if (shareText.length() == 0)
								{
									shareText = this.getString(R.string.listening_to,
										AppColors.getColorName(this, this.themeColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								// No such item
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// No playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;

				case 6:
					// Show the track information
					if (this.playlist != null)
					{
						trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							// Live and stored tracks both open progress dialog 3. onPrepareDialog
							// chooses which fetch to run from pendingTrackItem.
							if (trackItem.type.isLiveStream())
							{
								this.pendingTrackItem = trackItem;
								this.showDialog(3);
							}
							else
							{
								this.pendingTrackItem = trackItem;
								this.showDialog(3);
							}
						}
					}
					handled = true;
					break;

				case 11:
					// Cache this item in the background and start playing it immediately
					if (this.playlist != null)
					{
						trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							// Only cacheable, non-live items are downloaded. A bound cache service
							// is called directly; otherwise an intent starts it. Group 11 asks for
							// autoplay and group 12 does not.
							if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
							{
								// Start the download
								if (this.cacheService != null)
								{
									this.cacheService.download(trackItem.uri, false, true);
								}
								else
								{
									// Request the service to start to cache the item in the background
									Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", true);
									this.startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}

					handled = true;
					break;

				case 12:
					// Cache this item in the background
					if (this.playlist != null)
					{
						trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
							{
								if (this.cacheService != null)
								{
									this.cacheService.download(trackItem.uri, false, false);
								}
								else
								{
									// Request the service to start to cache the item in the background
									Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false);
									this.startService(intent);
								}
							}
						}
					}

					handled = true;
					break;

				case 13:
					// Cancel the download
					if (this.playlist != null && this.cacheService != null)
					{
						trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							this.cacheService.cancelDownload(trackItem.uri);
						}
					}

					handled = true;
					break;

				case 14:
					// Play the selected track
					this.playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 15:
					// Play the selected track
					this.playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;

				case 16:
					// Pause playback of the selected item, if it is the current one
					if (this.audioService != null && this.playlist != null)
					{
						// Acts only when the row is the current track of the playlist the service
						// is playing.
						boolean shouldPause = this.playlist.isSameList(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position);
						if (shouldPause)
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 17:
					// Stop playback
					if (this.audioService != null && this.playlist != null)
					{
						boolean shouldStop = this.playlist.isSameList(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position);
						if (shouldStop)
						{
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent intent = new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;

				case 18:
					// Reset playback to the beginning
					if (this.audioService != null && this.playlist != null)
					{
						boolean shouldUpdate;
						// On the current track this seeks to 0 and also resets the saved cache
						// progress. Other rows only lose their saved progress, which requires the
						// cache service.
						boolean shouldStop = this.playlist.isSameList(this.audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(position);
						if (shouldStop)
						{
							// Tell the service to start at the beginning
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);

							// Reset the saved progress of the cache item
							if (this.cacheService != null)
							{
								this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
							}

							shouldUpdate = true;
						}
						else if (this.cacheService != null)
						{
							// Reset the saved progress of the cache item
							this.cacheService.setProgress(this.playlist.getItemUri(position), 0);

							shouldUpdate = true;
						}
						else
						{
							shouldUpdate = false;
						}
						if (shouldUpdate)
						{
							// Refresh the progress bars
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;

				case 19:
					// Delete the file from the cache
					if (this.playlist != null)
					{
						trackItem = this.playlist.getItem(position);
						if (trackItem != null)
						{
							// Without a bound cache service, the deletion is requested through a
							// DELETE intent instead.
							if (this.cacheService != null)
							{
								// Delete the file
								this.cacheService.deleteFile(trackItem.uri);
							}
							else
							{
								// The cache service isn't bound. Ask it to delete the file.
								Intent cacheIntent;
								cacheIntent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								cacheIntent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", trackItem.uri);
								this.startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled)
		{
			// The item was not handled. Defer it to the superclass.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ViewStub viewStub;

		// Set the title so the app bar can be created
		this.setToolbarTitle(R.string.Audio93573_activity_title);

		// Inflate the play controls
		viewStub = this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub must be inflated before the buttons are looked up, because they live in the
			// music_controls layout. An inflated id of View.NO_ID keeps the root's own id, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			viewStub.setLayoutResource(R.layout.music_controls);
			// Don't override the id
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Set the button click listeners
		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = this.findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Set up the track list
		this.recyclerView = this.findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; it is used here without a null check.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1)
		{
			this.themeColor = AppColors.getAccentColor(this);
		}

		// Check the arguments
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Get the settings from the bundle
			this.showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState
				.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// We are retrieving the track info if the item is not null
			showTrackInfo = this.pendingTrackItem != null;
			// Get the state of the track info dialog, if it was open
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			// Set the scroll position of the track info dialog
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get the status text last set on the activity
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				// Immediately set it
				this.setTrackTitle(this.statusText);
			}

			// Read some playlist states
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.refreshPending = false;
		// Nothing new is started while the manager is busy. Its result arrives through the
		// receiver registered in onStart.
		if (!Audio93573_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Set up the list according to whether the playlist is expandable
			if (Playlist.isExpandable(this,
				R.array.Audio93573_track_types,
				R.array.Audio93573_track_files))
			{
				// Try to load the previously saved playlist
				this.playlistExpandable = true;
				needRefreshAction = true;
				// The maximum age is 0 while a track info dialog is open or its fetch is pending,
				// otherwise 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms).
				this.loadPlaylist(showingTrackInfo || showTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// The playlist is statically defined. Build it now.
				this.createCheckedPlaylist();
				this.playlistExpandable = false;
				this.setupTrackList();
			}
		}
		else
		{
			// The playlist manager is loading or expanding the playlist
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio93573_track_types,
					R.array.Audio93573_track_files);
				needRefreshAction = this.playlistExpandable;
			}
			if (Audio93573_PlaylistManager.isExpanding(this))
			{
				this.startRefreshing();
			}
		}

		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdController.attach(
			this,
			(LinearLayout) this.findViewById(
				R.id.contentAdLayout));

		Display display = ((WindowManager) this.getSystemService(
			Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 derives the colours from the theme; onToolbarSwatchReady may replace them later.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Managed dialogs are created once per id, and onPrepareDialog fills them on every
			// show. Closing either way clears showingTrackInfo, so the dialog is not reopened
			// after recreation.
			case 2: // The dialog for the track information
				this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
				dialog = new android.support.v7.app.AlertDialog.Builder(
					this).setTitle(R.string.audio_context_menu_track_info)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							Audio93573.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							Audio93573.this.showingTrackInfo = false;
						}
					}).create();
				break;

			case 3: // The progress dialog to get track data
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(
					this.getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and forgets the item, so
				// onSaveInstanceState no longer stores it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancel the running task when the user cancels the dialog
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						if (Audio93573.this.trackInfoTask != null)
						{
							Audio93573.this.trackInfoTask.cancel(true);
							Audio93573.this.trackInfoTask = null;
							Audio93573.this.pendingTrackItem = null;
							Audio93573.this.removeDialog(3);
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action if sharing is enabled
		if (this.shareOptionEnabled)
		{
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Simply remove it
			menu.removeItem(R.id.share);
		}

		// Cache the refresh action
		if (this.needRefreshAction)
		{
			// The refresh item is kept only when needRefreshAction is set. A refresh requested
			// before the menu existed starts animating now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				this.startRefreshing();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Any metadata fetch is cancelled and the pending item dropped when the activity goes
		// away.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;

		// Clear references to the service
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();
		// Share prefers the service's current track, then the playlist's current item. When both
		// give nothing, the app name is used.
		if (R.id.share == id)
		{
			Intent sendIntent = null;
			String shareText = "";

			// Tell the user a little about this track
			if (this.audioService != null && this.audioService.isTrackLoaded())
			{
				String text = this.audioService.getNowPlayingText();
				if (text != null && text.length() > 0 &&
					!text.equals(this.getString(R.string.no_track)))
				{
					shareText = this.getString(R.string.listening_to, text);
				}
				// Add the track URL, if needed
				AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (audioItem.hasShareableUri())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
			}
			else
			{
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Make up a suitable name for the current track
					shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
				}
			}
			if (shareText.length() == 0)
			{
				shareText = this.getString(R.string.listening_to, AppColors.getColorName(
					this, this.themeColor));
			}

			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);

			handled = true;
		}
		else if (R.id.stop == id)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(),
					null,
					this,
					this.audioService.getClass());
				this.startService(intent);
			}

			handled = true;
		}
		else if (R.id.refresh == id)
		{
			// Refresh the playlist
			this.saveListPosition();
			// The list position is saved first, so setupTrackList can restore the scroll when the
			// expanded list arrives.
			this.expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (R.id.shuffle_mode_on == id)
		{
			// This is a radio button menu item. Turn shuffle on.
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (R.id.shuffle_mode_off == id)
		{
			// This is a radio button menu item. Turn shuffle off.
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
		}
		else if (R.id.repeat_mode_off == id)
		{
			// The repeat menu items act only when a playlist exists; otherwise the item goes on to
			// the superclass.
			if (this.playlist != null)
			{
				// This is a radio button menu item. Turn repeat off.
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (R.id.repeat_mode_single == id)
		{
			if (this.playlist != null)
			{
				// This is a radio button menu item. Turn on repeat of a single song.
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (R.id.repeat_mode_all == id)
		{
			if (this.playlist != null)
			{
				// This is a radio button menu item. Turn on repeat of all songs.
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (R.id.goto_current_track == id)
		{
			// No current item
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (!handled)
		{
			// We didn't handle the item. Offer it to our superclass.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so setupTrackList restores the same scroll position after a
		// reload.
		this.saveListPosition();

		// We are not retaining this instance
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section of the info dialog, with its heading and line, is hidden when its text is
		// empty.
		if (id == 2)
		{
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView titleView = this
						.trackInfoView.
							findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleView.setText(this.trackInfoTitle);
						}
						else
						{
							titleView.setText(this.getString(R.string.track_has_no_title));
						}
					}
					View heading = this.trackInfoView.findViewById(R.id.artist_heading);
					View line = this.trackInfoView.findViewById(R.id.artist_line);
					TextView textView = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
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
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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
					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					textView = this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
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
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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
					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					textView = this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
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
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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
					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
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
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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
					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					textView = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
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
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out the
								// description text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audio93573.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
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
		}
		else if (id == 3)
		{
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null)
			{
				// A live stream is queried only when its URI differs from lastBadHtml. Otherwise
				// the dialog opens at once with empty metadata.
				if (trackItem.type.isLiveStream())
				{
					// Only fetch the stream info if this station's page is not the last bad one
					boolean shouldFetch = this.isDifferentFromLastHtml(trackItem.uri);
					if (shouldFetch)
					{
						this.pendingTrackItem = trackItem;
						// A failed fetch is remembered in lastBadHtml by the PlaybackCallback.
						MetadataTask.Callback metadataListener = new Audio93573_TrackInfoPlaybackCallback(this, trackItem);
						LiveStreamInfoTask infoTask =
							new LiveStreamInfoTask(metadataListener);
						this.trackInfoTask = infoTask;
						infoTask.execute(new String[]
						{
							trackItem.uri
						});
					}
					else
					{
						this.handler.post(new Audio93573_TrackInfoEmptyRunnable(this, trackItem));
					}
				}
				else
				{
					MetadataTask.Callback metadataListener;
					this.pendingTrackItem = trackItem;
					metadataListener = new Audio93573_TrackInfoLoadListener(this, trackItem);
					if (trackItem.isAsset())
					{
						AssetTrackInfoTask infoTask =
							new AssetTrackInfoTask(metadataListener);
						this.trackInfoTask = infoTask;
						try
						{
							String uri = trackItem.uri;
							// A dialog restored before the playlist has loaded has no folder.
							String folder = this.playlist != null ? this.playlist.assetFolder : null;
							// For example, folder "tracks" and URI "a.mp3" open the asset
							// "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								uri = folder + "/" + uri;
							}
							// AssetManager.openFd works only for assets stored uncompressed. On
							// IOException, the progress dialog closes with a toast.
							infoTask.execute(new AssetFileDescriptor[]
							{
								this.getAssets().openFd(uri)
							});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null)
							{
								this.handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Tell that the track's info cannot be read
										new Audio93573_TrackInfoErrorRunnable(Audio93573.this).run();
									}
								});
							}
						}
					}
					else
					{
						RemoteTrackInfoTask infoTask =
							new RemoteTrackInfoTask(metadataListener);
						this.trackInfoTask = infoTask;
						infoTask.execute(new String[]
						{
							trackItem.uri
						});
					}

				}
			}
			else
			{
				// No item to get the info for. Close the progress dialog.
				if (this.handler != null)
				{
					// Without an item, the removal is posted so it runs after showDialog(3) has
					// finished.
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Audio93573.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The radio items are checked to match the stored modes each time the menu opens.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu shuffleModeSubmenu = mi.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				int radioId;
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					radioId = R.id.shuffle_mode_off;
				}
				else
				{
					radioId = R.id.shuffle_mode_on;
				}
				mi = shuffleModeSubmenu.findItem(radioId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu repeatModeSubmenu = mi.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				int radioId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						radioId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						radioId = R.id.repeat_mode_all;
						break;

					default:
						radioId = R.id.repeat_mode_off;
						break;

				}
				mi = repeatModeSubmenu.findItem(radioId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from setSoundWithPermission. The pending request is cleared after
		// every answer, granted or not, including codes passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted! Create the ringtone
					this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted! Create the notification sound
					this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted! Create the alarm sound
					this.setAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;

		}

		// Clear the pending permission request
		this.pendingPermissionType = -1;
		this.pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. EXPANDED rebuilds the list, SAVED
		// reloads it if it is at most 24 hours old, and any other status does nothing.
		if (this.playlistExpandable)
		{
			// Refresh the ad
			AdController.refresh();
			// Expand the playlist again, or reload the saved one
			PlaylistStatus playlistStatus = Audio93573_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the saved playlist, if it is not older than 24 hours
				this.loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Builds the playlist from the track resources.
	 */
	private void createCheckedPlaylist()
	{
		// The path must equal the one used by expandPlaylist, so both ways of building describe
		// the same playlist.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio93573/playlist_525567_550641_93573";

		Playlist.PlaylistExpander resourceExpander = playlistExpander.loadTracks(this,
			R.array.Audio93573_track_files, R.array.Audio93573_track_titles,
			R.array.Audio93573_track_descriptions,
			R.array.Audio93573_track_types);
		resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// These will come from preferences
		resourceExpander.shuffleMode = this.getShuffleMode();
		resourceExpander.repeatMode = this.getRepeatMode();
		resourceExpander.ownerClassName = this.getClass().getName();

		this.playlist = resourceExpander.build();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the flag that indicates we are retaining this instance
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the audio item we are getting the metadata for
		if (this.pendingTrackItem != null)
		{
			// The item is saved only while its info fetch is pending. onCreate treats its presence
			// as a fetch to resume.
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		// Save the state of the track info dialog
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Save the scroll position of the track info dialog
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			// The scroll position is stored only while the dialog is showing; onCreate reads 0
			// otherwise.
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// The status of a pending refresh
		outState.putBoolean(
			"StartProgressWhenActionReady",
			this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Save the status text
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter filter;

		// Cache the player type
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Is the service bound or being bound?
		if (!this.serviceBound && !this.serviceBindRequested)
		{
			// Start the service and bind to it
			Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.audio.action.START",
				null,
				this,
				AudioService.class);
			int playerType = 0;
			intent.putExtra(
				"com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE",
				playerType);

			// The flag is set before bindService, so another onStart during the pending connection
			// does not bind again. onStop resets both flags after unbinding.
			this.serviceBindRequested = true;
			this.bindService(intent,
				this.playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Attach the cache service too, and redraw the rows on its status changes
		if (!this.cacheServiceBound)
		{
			// Set at once, so onStop also unbinds a bind still in flight.
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		this.cacheWatcher = PlaylistAdapter.watchCache(this, this.recyclerView, this.cacheSync);
		// Register the broadcast receivers
		if (this.audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				AudioCacheService.registerLocalReceiver(this, this.audioServiceReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null)
		{
			filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.cacheReceiver == null)
		{
			filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(this.cacheReceiver, filter);
		}
		if (this.playlistReceiver == null)
		{
			filter =
				new IntentFilter("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93573.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// onStop cleared the bar reference, so it is looked up again here.
		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Save the playlist unless the playlist manager is busy with it
		if (this.playlistExpandable && !Audio93573_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saved only for expandable lists, and only when the manager is not already saving or
			// expanding.
			this.savePlaylist();
		}
		if (this.cacheUpdateTask != null)
		{
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		// A bind still in flight, or one whose service disconnected, is unbound too, and both
		// binding flags are reset.
		if (this.serviceBound || this.serviceBindRequested)
		{
			// Unbind from the player service
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		this.unregisterReceiver(this.cacheWatcher);
		// Unregister the broadcast receivers
		if (this.audioServiceReceiver != null)
		{
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.cacheReceiver != null)
		{
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clear the references to the progress and currently playing views
		this.trackTitleView = null;
		this.seekBar = null;

		// Stop the animation in the refresh item
		this.stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor)
	{
		// -1 means no primary colour was found, so the controls keep their background. The accent
		// goes to applyThemeColors, where -1 means the colour is derived from the theme.
		if (primaryColor != -1)
		{
			// Color the music controls like the toolbar
			this.toolbarColor = primaryColor;
			LinearLayout linearLayout = this.findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// Apply the theme colors
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
}
