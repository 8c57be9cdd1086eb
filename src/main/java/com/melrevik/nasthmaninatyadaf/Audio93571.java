/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows, transport buttons, a seek bar
 * and a title line that all drive and mirror a bound AudioService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Audio93571_PlaylistManager service,
 * whose broadcasts replace the playlist field and hand it on to the audio service. The audio
 * service, the cache service and four broadcast receivers are attached in onStart and released in
 * onStop, so every playback update reaches the screen only between those two calls. Shuffle and
 * repeat modes live in shared preferences and are copied onto the playlist and the service
 * whenever either changes. Row context menus lead to a track info dialog, sharing, cache downloads
 * and a permission chain that ends in SetRingtoneService.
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
import android.graphics.drawable.Drawable;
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
 * Registers itself as the click listener for every transport button and as the row click and row
 * menu listener of PlaylistAdapter, so onClick, onItemClick and onCreateItemMenu all dispatch on
 * ids rather than on separate listener objects.
 */
public class Audio93571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes this activity and the
     * key "material" to it.
     */
    private static AndromoActivity.ParentChecker parentFinder = new AndromoActivity.ParentChecker();

    /**
     * These small overrides answer the AndromoActivity base: the analytics title and type, that
     * this is a list screen rather than a detail screen, the parent classes read from a string
     * array, and that the toolbar is on.
     */
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio93571_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() { return parentFinder.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    /**
     * onCreate looks up R.id.recycler and calls setHasFixedSize on it with no null check, so the
     * audio_main layout must contain that view; the other ids it looks up may be missing.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Lowercases the type name and appends a suffix, so the result is always "audio_event".
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Turns a RingtoneManager sound type into the label used inside the error toasts of
     * setItemAsSound; the three TYPE_ constants passed by checkSoundPermission and
     * onRequestPermissionsResult are the only accepted values, anything else throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    /**
     * Examples: title "T", artist "A" and year "Y" give "T (A, Y)", and an album "B" alone gives
     * "T (B)". A remote item appends its URI after a space. With no title, the URI alone is used,
     * and a null item yields empty text. Non-empty text is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                // A field counts only when it is non-null and non-empty, so an empty artist string
                // is skipped exactly like a missing one.
                boolean haveArtist, haveAlbum, haveYear;
                haveArtist = (item.artist != null && item.artist.length() > 0);
                haveAlbum = (item.album != null && item.album.length() > 0);
                haveYear = (item.year != null && item.year.length() > 0);
                // The brackets are added only when at least one of the three fields is present; a
                // title with no artist, album or year stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    // The first field present opens the list and each later one is joined by ", ":
                    // artist "A" with album "B" gives "T (A, B)", and a year "Y" alone gives "T
                    // (Y)".
                    if (haveArtist) {
                        text += item.artist;
                        if (haveAlbum) {
                            text += ", " + item.album;
                        }
                        if (haveYear) {
                            text += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        text += item.album;
                        if (haveYear) {
                            text += ", " + item.year;
                        }
                    } else if (haveYear) {
                        text += item.year;
                    }
                    text += ")";
                }
                // The URI is appended only for items whose hasShareableUri is true; text holds the
                // non-empty title here, so a space separates the two, as in "T (A) uri".
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        } else {
            text = "";
        }
        // Empty text is returned as "" rather than wrapped, so callers can tell nothing was found
        // and substitute their own share text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Vibrant color from the toolbar swatch, painted behind the music controls; it stays 0 until
     * onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved under "StatusText" and shown again by
     * onCreate after recreation, and the receivers compare it with the no_track string before
     * blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use checks
     * it for null first because a click can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Bound cache service; null until cacheServiceConnection connects, and the cache actions fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The trackInfo fields hold the content of the track info dialog; showTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState stores them so a recreated dialog
     * shows the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set when the Info menu entry is chosen and cleared when
     * the fetch ends, fails or is cancelled, and saved so a recreated progress dialog restarts the
     * fetch for the same item.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed; isNewErrorHtml compares against it so
     * the same stream is not fetched again. Being volatile, a value written on one thread is seen
     * by reads on the others.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    /**
     * The refresh menu item, or null before onCreateOptionsMenu runs or when the refresh entry was
     * removed; showRefreshProgress falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the accent color as not yet read; onCreate fills it from AppColors only in that
     * case.
     */
    int accentColor = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Start tints for the controls, used until applyToolbarColor derives both from the toolbar
     * theme or the palette color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting marks a bindService call that has not connected yet; onStart and playTrackAt
     * check both flags to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the matching context menu entries and are checked again when the choice is handled, so
     * clearing one both hides the entry and ignores a stale selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each tick alternates the current-time text between visible and invisible, making the elapsed
     * time flash while playback is paused; stopBlinking leaves it visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; it reschedules itself only while isPlaying
     * is true, so the polling ends by itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the service's LocalBinder; the service object is read from its
            // serviceReference.
            LocalBinder localBinder = (LocalBinder)binder;
            audioService = (AudioService)localBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the screen attaches gets the blinking time at
            // once, as a Paused broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this screen's list,
                // starting at position 0 without auto-resume.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameList(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            // Icons are refreshed from the saved preferences after the bind, because the modes may
            // have changed while the screen was away.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio93571_activity_title);

        // The music controls are inflated from their stub before any button lookup, since the
        // play, pause, prev, next, shuffle and repeat views live in that layout; a failed inflate
        // hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
           stub.setLayoutResource(R.layout.music_controls);
           // View.NO_ID keeps the id declared by the inflated layout's own root.
           stub.setInflatedId(View.NO_ID);
           View inflated = stub.inflate();
           if (inflated == null) {
               stub.setVisibility(View.GONE);
           }
        }
        // The null checks keep any button already cached; each found button routes its clicks to
        // onClick, and a missing button is simply skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A vertical LinearLayoutManager is kept in a field because savePlaybackPosition and
        // refreshPlaylistView read and restore the first visible row through it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        // A recreated activity restores the dialog state, the title text, the pending spinner and
        // the expandable flag from the keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Starts false on every creation; playback on resume happens only if a later step sets it.
        refreshOnResume = false;
        // When the playlist manager is idle the list is prepared here; when it is already loading
        // or expanding, its broadcast will deliver the playlist instead.
        if (!Audio93571_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio93571_track_types, R.array.Audio93571_track_files);
            // Expandable playlists are loaded from the saved JSON file by the manager service;
            // with a track info dialog open or pending, 0 is passed as the maximum age instead of
            // ONE_DAY_MILLIS.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo && (pendingTrackInfoItem == null)) {
                    loadPlaylistFile(ONE_DAY_MILLIS);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                // A fixed playlist is built right here from the track file, title, description and
                // type arrays, with the saved shuffle and repeat modes, and shown at once without
                // a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio93571/playlist_525567_550641_93571";
                Playlist.PlaylistExpander loaded = expander.loadTracks(this, R.array.Audio93571_track_files, R.array.Audio93571_track_titles, R.array.Audio93571_track_descriptions, R.array.Audio93571_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }

        } else {
            // Only a fresh start recomputes the expandable flag; after recreation the saved value
            // read above is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio93571_track_types, R.array.Audio93571_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its refresh spinner back, or a deferred request if
            // the menu is not built yet.
            if (Audio93571_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // While this activity is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBanner = findViewById(R.id.contentAdLayout);
        AdController.attach(this, adBanner);

        // The default display's rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for the toolbar theme's foreground color, since no palette
        // color is known yet.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int titleColor) {
        // A vibrant color of -1 means none was found, and the controls keep their background; the
        // title color is applied either way.
        if (vibrantColor != -1) {
        	toolbarColor = vibrantColor;
        	LinearLayout musicControls = findViewById(R.id.music_controls);
        	if (musicControls != null) {
        	    musicControls.setBackgroundColor(toolbarColor);
        	}
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Paints the controls in two tints: play, pause, prev, next and both time labels take the
     * active color, while shuffle and repeat start with the inactive color that updateShuffleIcon
     * and updateRepeatIcon later replace for modes that are on. A color of -1 means "take the
     * theme's foreground"; the inactive tint comes from the toolbar theme whenever one is set,
     * else equals the active tint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.loadTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.loadTheme(this, themeId), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml: with lastBadHtml "u", the URL
     * "u" gives false and "v" gives true; a null URL always gives false.
     */
    private boolean isNewErrorHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Receives finished metadata from a fetch callback and shows it in the track info dialog. Task
     * state is cleared at once, while the dialog work is posted to the handler so it runs on the
     * UI thread whatever thread the callback came from.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    // With no metadata the title is the track title alone and the stream block is
                    // empty, which hides that section in onPrepareDialog.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A known song title is added below the track title after a blank line,
                        // e.g. "Station" and "Song" give "Station", an empty line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online; the block then lists current and
                        // unique listeners, peak and maximum listeners and bitrate on separate
                        // lines.
                        String online = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = 
                            online + newLine + 
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Album, artist and year are blanked so their sections are hidden, and the
                    // scroll offset is reset so the dialog opens at the top.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /** The fetch is over: the task and pending item are dropped, as showTrackInfo does. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A newly shown track info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Nothing to do before showDialog: onPrepareDialog fills the dialog from the fields. */
    void updateTrackInfoDialog() {
    }

    private boolean refreshOnResume;
    private Toast toast = null;
    /**
     * One Toast is reused, so a quick run of mode changes replaces the text on screen instead of
     * queueing several toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * Reads the saved repeat mode, OFF by default; valueOf throws if the stored name is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Applies a repeat mode to the service and the playlist, updates the icon and stores the mode
     * with commit, which writes synchronously, so getRepeatMode at once sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Chooses icon and tint from the mode: ONE_TRACK shows the repeat-one icon in the active tint,
     * ALL_TRACKS the plain repeat icon in the active tint, and OFF or any other value the plain
     * icon in the inactive tint. A null mode would throw in the switch, which getRepeatMode never
     * returns.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int id = -1;
        Drawable drawable = null;
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case ONE_TRACK: {
                id = R.drawable.ic_repeat_one_black_24dp;
                drawable = getResources().getDrawable(id);
                view.setImageDrawable(drawable);
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;}
            case ALL_TRACKS: {
                id = R.drawable.ic_repeat_black_24dp;
                drawable = getResources().getDrawable(id);
                view.setImageDrawable(drawable);
                view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;}
            case OFF: {
                id = R.drawable.ic_repeat_black_24dp;
                drawable = getResources().getDrawable(id);
                view.setImageDrawable(drawable);
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;}
            default: {
                id = R.drawable.ic_repeat_black_24dp;
                drawable = getResources().getDrawable(id);
                view.setImageDrawable(drawable);
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;}
            }
        }
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL by default; as with repeat, an unknown stored name
     * makes valueOf throw, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Turning shuffle on reorders this screen's list; the service's list is reordered only when
     * its order differs from the one just produced, so a service holding the same list is not
     * shuffled a second time. Turning it off only changes the mode field.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !current.hasSameOrder(playlist) : true)) {
                current.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.melrevik.nasthmaninatyadaf.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * SHUFFLE only retints the current drawable in the active color, while SEQUENTIAL and any
     * other mode reset the shuffle icon in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int id = -1;
        Drawable drawable = null;
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SHUFFLE: {
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;}
            case SEQUENTIAL: {
                id = R.drawable.ic_shuffle_black_24dp;
                drawable = getResources().getDrawable(id);
                button.setImageDrawable(drawable);
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;}
            default: {
                id = R.drawable.ic_shuffle_black_24dp;
                drawable = getResources().getDrawable(id);
                button.setImageDrawable(drawable);
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;}
            }
        }
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    private boolean playlistExpandable;
    /**
     * Asks the manager service to load Audio93571_playlist.json, passing the age limit as an
     * extra; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.LOAD", null, this, Audio93571_PlaylistManager.class);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93571_playlist.json");
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }
    /**
     * Looks the seek bar up again on every call, because onStop drops the reference. The bar is
     * enabled only while the service plays this screen's list; then its maximum becomes the track
     * duration, the times are filled in, and the one-second updater starts if playback is running.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when titleView is null; playTrackAt nulls it on
                    // purpose so the new track's text is written here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormat.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * statusText is stored even when the title view cannot be found, so it can still be saved and
     * shown after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    /**
     * The time label is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts, so the service writes this exact object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.SAVE", null, this, Audio93571_PlaylistManager.class);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93571_playlist.json");
        Audio93571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Builds a playlist shell with the asset path, expand mode, saved modes and owner class, and
     * passes the resource array ids so the manager service fills in the tracks and saves the file
     * when done. The application context serves as the intent's context, and the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93571_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio93571/playlist_525567_550641_93571";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio93571_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93571_track_files);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93571_track_titles);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93571_track_descriptions);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93571_track_types);
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.FILENAME", "Audio93571_playlist.json");
        intent.putExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Creates the adapter on first use and later only swaps its playlist, so the row views are
     * kept. It then syncs the cache state and scrolls to the row index that savePlaybackPosition
     * stored, 0 if none.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio93571));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            cacheSync.run();
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a paused service on the same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /**
     * Selects the row and asks the service to play it. Nothing is sent unless the adapter has an
     * item at that index and the service is bound. After startService the title view is dropped so
     * updateSeekBar writes the new title; an unbound screen binds instead, and onServiceConnected
     * then does the seek bar work.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a row no longer in the adapter, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids name the action, while each entry's item id carries the row index;
     * onContextItemSelected reads both back.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int INFO_CONTEXT_GROUP = 6;
    private static final int DOWNLOAD_CONTEXT_GROUP = 11;
    private static final int DOWNLOAD_FOR_LATER_CONTEXT_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP = 13;
    private static final int PLAY_CONTEXT_GROUP = 14;
    private static final int PLAY_AT_BEGINNING_CONTEXT_GROUP = 15;
    private static final int PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int RESET_PROGRESS_CONTEXT_GROUP = 18;
    private static final int DELETE_CONTEXT_GROUP = 19;
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_SOUND_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_share);
            }
            CacheMenu.addItems(menu, index, playlist, audioService, cacheService);
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index, as set by onCreateItemMenu; -1 goes straight to the base
		// class.
		int index = item.getItemId();
		boolean result = true;

		if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            
            // Info only records the item and opens the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case INFO_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;}

            // Setting a sound takes two stages: on API 23 and later the system write-settings
            // grant is checked first, then the storage runtime permission, and only then
            // setItemAsSound runs. The request code doubles as the sound type, so the later
            // callbacks know which sound to set.
            case RINGTONE_CONTEXT_GROUP: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        checkWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                break;}

            case NOTIFICATION_SOUND_CONTEXT_GROUP: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                    } else {
                        checkWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
                    }
                }
                break;}

            case ALARM_SOUND_CONTEXT_GROUP: {
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkSoundPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                    } else {
                        checkWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, index);
                    }
                }
                break;}

            // Shares the row as plain text through ACTION_SEND; when describeItem yields nothing,
            // a listening_to text built from the accent color's name is shared instead.
            case SHARE_CONTEXT_GROUP: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;}

            // Downloads are offered only for cacheable items that are not live streams. Without a
            // bound cache service the request goes out as a DOWNLOAD intent; AUTOPLAY true here
            // means AudioCacheServiceReceiver plays the row once a DOWNLOADED broadcast carrying
            // that flag arrives.
            case DOWNLOAD_CONTEXT_GROUP : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;}
            // Same as Download except for the last argument of download and AUTOPLAY false, so the
            // track is stored without being played.
            case DOWNLOAD_FOR_LATER_CONTEXT_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;}
            // Cancelling needs the bound cache service; with none, the choice does nothing.
            case CANCEL_DOWNLOAD_CONTEXT_GROUP: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;}

            case PLAY_CONTEXT_GROUP : {
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;}
            case PLAY_AT_BEGINNING_CONTEXT_GROUP : {
                playTrackAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;}

            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing; for any other row the choice is ignored.
            case PAUSE_CONTEXT_GROUP : {
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean alreadyPlaying = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (alreadyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;}
            case STOP_CONTEXT_GROUP : {
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean alreadyPlaying = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (alreadyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;}
            // For the current track the service rewinds to 0 and the stored cache progress is
            // cleared; for other rows only the stored progress is cleared, which needs the cache
            // service. The rows are redrawn only when something changed.
            case RESET_PROGRESS_CONTEXT_GROUP : {
                boolean update = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean alreadyPlaying = isPlayingPlaylist && playlist.isCurrentIndex(index);
                    if (alreadyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        update = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        update = true;
                    }
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;}
            // Deleting goes to the bound cache service directly, or to AudioCacheService through a
            // DELETE intent when it is not bound.
            case DELETE_CONTEXT_GROUP : {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;}

            default : {
				result = super.onContextItemSelected(item);
            }

            }
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // The scroll position is saved before the playlist is rebuilt, so refreshPlaylistView can
        // restore it when the expanded list arrives.
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Share text comes from the service's now-playing text plus the current track's URI when a
        // track is loaded, otherwise from describeItem on the playlist's current row, and finally
        // from the accent-color fallback. A now-playing text equal to the no_track string is not
        // shared.
        case R.id.share: {
            String text = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = describeItem(audioItem);
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getColorName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;}
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;}
        case R.id.stop: {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;}
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat entries take effect only once a playlist exists; otherwise handled stays false
        // and the base class sees the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        default:
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share entry is pinned to the toolbar with its own icon; with sharing hidden it is
        // removed.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for expandable playlists; a spinner requested before the
        // menu existed is started now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the saved modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL ticks "on", and an unknown repeat mode ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                case OFF: id = R.id.repeat_mode_off; break;
                default: id = R.id.repeat_mode_off; break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * Builds the two managed dialogs. The info view is kept in trackInfoView because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset; OK or cancel
     * clears showingTrackInfo so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;}
        case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds it afresh and a late result cannot reopen the info dialog.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
            });
            break;}
        default: {
            dialog = super.onCreateDialog(id);
            break;}
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Runs each time the info dialog is shown and fills it from the trackInfo fields.
            // Artist, album, year, stream status and description each have a heading, a divider
            // line and a text view that are shown or hidden together, depending on whether the
            // field is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                View view = null;
                View expander;
                TextView textView;
                TextView textValue;

                textValue = trackInfoView.findViewById(R.id.title_text);
                if (textValue != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textValue.setText(trackInfoTitle);
                    } else {
                        textValue.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                expander = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                expander = trackInfoView.findViewById(R.id.album_line);
                textValue = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoAlbum);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                expander = trackInfoView.findViewById(R.id.year_line);
                textValue = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoYear);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                expander = trackInfoView.findViewById(R.id.shoutcast_line);
                textValue = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoShoutcast);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                expander = trackInfoView.findViewById(R.id.description_line);
                textValue = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(trackInfoDescription);
                        textValue.setVisibility(View.VISIBLE);
                        // The saved offset is posted rather than applied at once, so it runs after
                        // the description text has been set; showTrackInfo resets it to 0 for new
                        // content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (expander != null) {
                        expander.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }
            }
            break;}
        case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
            // Preparing the progress dialog starts the fetch, picking one of three task types:
            // live stream status for streams, embedded tags for bundled assets, and a remote read
            // for other URIs. Each task is stored in trackInfoTask so it can be cancelled.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI matches lastBadHtml is not fetched again; an empty result
                    // is posted instead.
                    if (!isNewErrorHtml(item.uri)) {
                        handler.post(new Audio93571_TrackInfoEmptyRunnable(this, item));
                    } else {
                        pendingTrackInfoItem = item;
                        // A failed fetch is remembered in lastBadHtml by the PlaybackCallback.
                        MetadataTask.Callback callback = new Audio93571_TrackInfoPlaybackCallback(this, item);
                        LiveStreamInfoTask live;
                        trackInfoTask = live = new LiveStreamInfoTask(callback);
                        live.execute(new String[] { item.uri });
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataTask.Callback callback = new Audio93571_TrackInfoLoadListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask asset;
                        trackInfoTask = asset = new AssetTrackInfoTask(callback);
                        try {
                            String path = item.uri;
                            // A dialog restored before the playlist has loaded has no folder.
                            String folder = playlist != null ? playlist.assetFolder : null;
                            // Asset URIs are relative to the playlist's asset folder, e.g. folder
                            // "Audio93571" and uri "a.mp3" open "Audio93571/a.mp3"; a null or
                            // empty folder uses the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            asset.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            // A missing asset closes the progress dialog with a toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio93571_TrackInfoErrorRunnable(Audio93571.this).run();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remote;
                        trackInfoTask = remote = new RemoteTrackInfoTask(callback);
                        remote.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, such as a dialog restored without one, the dismissal and
                // toast are posted instead of done inside onPrepareDialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            Toast.makeText(Audio93571.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;}
        default: {
            break;}
        }
    }

    /**
     * Drops the spinner and any deferred request, so a menu built later does not start one.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Puts a spinner in place of the refresh icon; before the menu exists, the request is recorded
     * and onCreateOptionsMenu honors it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
    /**
     * Saves the dialog and refresh state under the keys onCreate reads back. The scroll offset is
     * taken from the live scroll view only while the info dialog is showing; otherwise the key is
     * left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
    /**
     * Each time the screen leaves the foreground the first visible row is saved, so the list
     * reopens at the same place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }
	
    @Override
    protected void onRestart() {
        // On return from the background, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED expands again, SAVED reloads the file if it is under a day
        // old, and other statuses leave the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdController.refresh();
            PlaylistStatus status = Audio93571_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY_MILLIS);
            }
        }
    }
	
    @Override
    protected void onUserLeaveHint() {
    }
	
    @Override
    protected void onResume() {
        super.onResume();
    }
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    @Override
    protected void onStart() {
        // Binds the audio service with a START intent unless a bind is live or in flight; the
        // player type is read from PodcastPreferences, while the extra sent is 0.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.melrevik.nasthmaninatyadaf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is attached too, and the rows are redrawn on its status changes.
        if (!cacheBound) {
            // Set at once, so onStop also unbinds a bind still in flight.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache watcher is registered on every start and unregistered in onStop, and redraws
        // the rows through cacheSync.
        cacheWatcher = PlaylistAdapter.watchCache(this, recyclerView, cacheSync);
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a start after a stop registers a fresh one. The audio receiver takes
        // state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.AudioCache.broadcast.DOWNLOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar and buttons up to date with a service that was already bound before
        // the stop.
        updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back only when it is expandable and the manager is neither
        // saving nor expanding.
        boolean shouldSave = (playlistExpandable && !Audio93571_PlaylistManager.isSavingOrExpanding(this));
        if (shouldSave) {
            savePlaylist();
        }
        // A cache scan still running is cancelled, so its onPostExecute does not redraw rows of a
        // stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        unregisterReceiver(cacheWatcher);
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so updateSeekBar and setTrackTitle look them up again after
        // a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled and the service reference dropped; the binding itself
        // was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
	
    /**
     * Saves the first fully visible row, 0 when none is fully visible, along with the playlist's
     * player state and current track, in this activity's preferences; refreshPlaylistView scrolls
     * back to the saved row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The three sound request codes match the sound types used by the context menu and
     * onRequestPermissionsResult; 50 is kept apart so onActivityResult can tell the settings
     * screen's return.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    private static final int SET_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Remembers the sound type and row, then explains why write access is needed. OK opens the
     * system screen for this package's write-settings permission and waits for onActivityResult;
     * Cancel, back or an outside tap clear the pending request.
     */
    private void checkWriteSettingsPermission(int soundType, final int audioTrackIndex) {
    	pendingPermissionType = soundType;
    	pendingPermissionTrack = audioTrackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String actionName = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(actionName);
                        String uriString = "package:com.melrevik.nasthmaninatyadaf";
                        intent.setData(Uri.parse(uriString));
                        startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
                        break;}
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;}
                    default: {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        break;}
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            }
        );
    	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, a granted write permission continues with the
        // storage check for the remembered request; a refusal drops it.
        switch (requestCode) {
        case SET_WRITE_SETTINGS_REQUEST: {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkSoundPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
                break;}
        default: {
            break;}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 in either field means no permission request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Sets the sound at once if storage write access is granted. Otherwise it shows a rationale
     * dialog first when Android asks for one, or requests the permission directly; the sound type
     * is the request code, and onRequestPermissionsResult finishes the job. The pending fields are
     * cleared after a direct set.
     */
    private void checkSoundPermission(final int soundType, final int audioTrackIndex) {
    	pendingPermissionType = soundType;
    	pendingPermissionTrack = audioTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio93571.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;}
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;}
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;}
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch(soundType) {
            case RINGTONE_PERMISSION_REQUEST: {
                setItemAsSound(audioTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;}
            case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                setItemAsSound(audioTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;}
            case ALARM_SOUND_PERMISSION_REQUEST: {
                setItemAsSound(audioTrackIndex, RingtoneManager.TYPE_ALARM);
                break;}
            default: { break; }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * A single listener serves both buttons and tells them apart by the which argument; cancelling
     * the dialog calls the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted sound request sets the remembered row as that sound type; a denial, or an
        // empty result array from an interrupted request, sets nothing. The pending fields are
        // cleared in every case.
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
        case NOTIFICATION_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
        case ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default: {super.onRequestPermissionsResult(requestCode, permissions, grantResults);break;}
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * Before API 23 there is no separate grant for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * A device whose TelephonyManager reports PHONE_TYPE_NONE has no telephony; a missing manager
     * counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyEnabled = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephonyEnabled;
    }

    /**
     * True only when the service's current playlist is the same list as this screen's, by
     * isSameList; most playback broadcasts and controls check this before touching the screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Refuses when external storage is not mounted, when the row is invalid, for live streams, and
     * for ringtones on devices without telephony, each with its own toast. Otherwise
     * SetRingtoneService gets the item, the asset folder and the sound type, and the result comes
     * back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops only when the time view is known, and leaves the label visible whatever phase the
     * blink had reached.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar and the elapsed time back to zero after a stop, looking the bar up if the
     * reference was dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only for a bound cache service and a non-empty URI whose cache file path exists on
     * disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it plays the same list.
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service already holds the same contents no index repair is needed;
                // otherwise a different list is not handed over at all.
                if (!currentPlaylist.contentEquals(playlist)) {
                    if (!currentPlaylist.isSameList(current)) {
                        return;
                    }
                    // If the service's index is unset or points at a different item from the one
                    // actually playing, the playing item is looked up in the new list, first by
                    // item and then by URI, so the highlight stays on the right row.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = current.indexOf(currentTrack);
                            if (index == -1) {
                                index = current.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (current.isValidIndex(index)) {
                        current.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before being handed over, with
                // position 0.
                current.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart and set to null in onStop, so a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrevik.nasthmaninatyadaf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrevik.nasthmaninatyadaf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles the playlist manager's results. The isPlayingPlaylist flag is computed before the
     * playlist field is replaced, so it compares against the old list, and a service with no
     * playlist counts as playing it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist current = Audio93571_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    // The saved modes override those stored in the loaded file, so a mode changed
                    // while loading is kept.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back once it has been merged with the saved
                    // modes.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one too old, means the tracks must be built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist current = Audio93571_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.melrevik.nasthmaninatyadaf.Audio93571.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect here, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshProgress();
                        break;}
                    default: {
                        break;}
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Mirrors the audio service on screen. Every broadcast is ignored unless the service is
     * playing this screen's list, so another playlist's playback never moves this seek bar or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.STATE");
                    intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                    // A stop zeroes the seek bar, shows the play button and steady time, and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;}
                    // While preparing, the pause button shows at once and the time reads 0:00
                    // until playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;}
                    // Playing reinstalls the seek bar and restarts the one-second updater through
                    // updateSeekBar.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;}
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;}
                    default: {

                        break;}
                    }

                    // Every state change redraws the rows so the current row's indicator follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.melrevik.nasthmaninatyadaf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.melrevik.nasthmaninatyadaf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.melrevik.nasthmaninatyadaf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; while stopped, any other text is
                    // replaced by a blank title unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.melrevik.nasthmaninatyadaf.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the track title.
                    String error = intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Plays a freshly downloaded track when the broadcast asks for autoplay and its URI is in this
     * playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.melrevik.nasthmaninatyadaf.extra.FROM_URI")) : -1;
            if (intent.getBooleanExtra("com.melrevik.nasthmaninatyadaf.extra.AUTOPLAY", false) && index != -1) {
                playTrackAt(index);
            }
        }
    }
    
    /**
     * Scans the playlist off the UI thread and brings cache entries in line with reality; it
     * returns true when any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio93571 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean checkFiles = CacheSettings.isFileCheckEnabled();
                boolean autoDownload = CacheSettings.isPrefetchEnabled();
                // Without the audio service only the cached flags are checked: an entry stays
                // cached only when file checking is on and its file exists.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem info = activity.cacheService.getItem(key);
                                if (info.cached) {
                                    boolean valid = checkFiles && activity.cachedFileExists(key);
                                    if (!valid) {
                                        activity.cacheService.setCached(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With the service, the current item is the one playing from this list, or an
                    // empty item that matches no row when another list plays.
                    boolean playingPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.contains(key)) {
                            CacheItem info = activity.cacheService.getItem(key);
                            if (info.cached) {
                                boolean valid = checkFiles && activity.cachedFileExists(key);
                                if (!valid) {
                                    activity.cacheService.setCached(key, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus status = info.status;
                            // With prefetch on, queued cacheable non-stream items start
                            // downloading in the background without autoplay.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!playingPlaylist || !isCurrentItem) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING from the service while it
                        // plays, or PAUSED while paused; a stopped service leaves its status as it
                        // is.
                        if (playingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled scan, as after onStop, does not redraw.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private CacheLoadTask cacheState;
    /**
     * Last scan started by cacheSync; onStop cancels it.
     */
    private CacheStateTask cacheTask;
    /**
     * Hands the rows the cache and starts the cache state task, unless one has yet to finish.
     */
    private final Runnable cacheSync = new Runnable() {
        @Override
        public void run() {
            PlaylistAdapter.setCache(recyclerView, cacheService);
            if (cacheService != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheStateTask();
                cacheTask.activity = Audio93571.this;
                cacheTask.execute();
            }
        }
    };
    private BroadcastReceiver cacheWatcher;
    /**
     * On connect it loads the Audio93571_cache.dat state and runs a cache scan. Disconnect only
     * clears the flags, leaving cacheService set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            cacheService = (AudioCacheService)localBinder.serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio93571_cache.dat");
            cacheSync.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Exactly one of play and pause is visible: pause while this screen's list is actually
     * playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play: {
                // Play hands this screen's list to the service and starts the playlist's current
                // index, 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.melrevik.nasthmaninatyadaf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;}
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;}
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;}
            case R.id.prev: {
                // While the service plays this list, prev and next are sent to it; otherwise only
                // the playlist's own cursor moves and the rows are redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;}
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;}
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;}
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;}
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;}
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;}
                default: {
                    break;}
                }
                break;}
            default: {
                break;}
            }
        }
    }

    /**
     * Tells the base class not to apply its custom window color to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
}
