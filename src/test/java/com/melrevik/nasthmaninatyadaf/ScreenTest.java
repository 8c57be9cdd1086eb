/*
 * Drives each of the four audio screens end to end: it opens the screen from the dashboard by
 * tapping its row, then acts on it through views, menus and the row context menu. A Host helper
 * runs the services the screen starts, idles loopers and controls a local media server. Each list
 * has five rows: two assets, two episodes expanded from a feed at rows 2 and 3, and a live stream
 * at row 4. Helpers lay out the list and call host.run after each action, so service commands and
 * state broadcasts settle before asserts read back AudioService and AudioCacheService. Some tests
 * stop or restart the media server or recreate the activity to reach error and restore paths.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of each audio screen, opened from the dashboard as a user would, with the host
 * running the shared AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each test runs once per screen index, named by that index.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{0}, {1}, {2}, {3}});
    }

    private final int screen;
    private Host host;
    private Activity activity;
    /**
     * Kept so that one test can recreate the activity, as a screen turn would.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The screen's track titles from resources; the asset rows at positions 0 and 1 show these.
     */
    private String[] titles;

    public ScreenTest(int screen) {
        this.screen = screen;
    }

    @Before
    public void openFromDashboard() {
        host = new Host();
        activity = open(screen);
    }

    /**
     * Taps the screen's title on the dashboard and starts the screen that the tap asks for.
     */
    Activity open(int row) {
        // A fresh dashboard is built on each call, so calling open again in a test reopens the
        // screen as a user would.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        android.widget.ListView list = (android.widget.ListView) dashboard.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // The tap must ask for this screen's class; the screen is then built from that same
        // intent, so it gets whatever the dashboard put in it.
        assertEquals(Dashboard.SCREENS[row].getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Dashboard.SCREENS[row].asSubclass(Activity.class), started).setup();
        // Lets the screen's services start and its list load before titles are read and the
        // activity is returned.
        host.run();
        String prefix = "Audio9357" + row;
        titles = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(prefix + "_track_titles", "array", host.app.getPackageName()));
        return controller.get();
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Fixed 480x800 layout so view holders exist for every row the tests touch.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the host after the click, so the command reaches AudioService and its state broadcast
     * comes back to the screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    @Test
    public void opensWithItsTitleDeckAndTrackList() {
        assertEquals(activity.getString(Dashboard.TITLES[screen]), activity.getTitle().toString());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total}) {
            assertTrue(shown(id));
        }
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // The player's state broadcasts reach no receiver that other apps can send to.
        int stateReceivers = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.melrevik.nasthmaninatyadaf.broadcast.STATE_CHANGED")) {
                // The flag must be among the receiver's registration flags; at least one such
                // receiver must exist, so the loop cannot pass by finding none.
                assertEquals(android.content.Context.RECEIVER_NOT_EXPORTED, receiver.flags & android.content.Context.RECEIVER_NOT_EXPORTED);
                stateReceivers++;
            }
        }
        assertTrue(stateReceivers > 0);
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() {
        // A screen that is created, started and stopped before host.run connects anything must
        // leave no extra bound connections behind.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Dashboard.SCREENS[screen].asSubclass(Activity.class)).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void rowTapPlaysThatTrackAndTheDeckFollows() {
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals(titles[1], service().getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(titles[1], text(R.id.track_title));
        // Only the playing row is activated; row 0 is checked as well so that a list activating
        // every row would fail.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        assertEquals("0:04", text(R.id.time_total));
    }

    @Test
    public void pausingBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, each blink interval flips the current time: hidden after one interval,
        // shown after two, hidden again after three.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.INTERVAL_MILLIS));

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(titles[0], service().getCurrentItem().title);
        // After resuming, three more intervals leave the time shown, so playing ends the blink
        // with the time visible.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkController.INTERVAL_MILLIS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        tapRow(0);
        click(R.id.next);
        assertEquals(titles[1], service().getCurrentItem().title);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertEquals(titles[0], service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        // Calls the listener as a user drag would, with fromUser true; 2000 ms seeks the player
        // and shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // The deck's repeat button steps OFF to ONE_TRACK to ALL_TRACKS: with OFF the last track's
        // end stops playback, with ONE_TRACK it replays the same row, and with ALL_TRACKS it wraps
        // to row 0 and keeps playing.
        int last = list().getAdapter().getItemCount() - 1;
        tapRow(last);
        // Ends the track directly through the completion callback; no player is passed.
        service().onCompletion(null);
        host.run();
        assertTrue(service().isStopped());

        click(R.id.indicator_repeat);
        tapRow(last);
        service().onCompletion(null);
        host.run();
        assertEquals(rowTitle(last), service().getCurrentItem().title);

        click(R.id.indicator_repeat);
        service().onCompletion(null);
        host.run();
        assertEquals(titles[0], service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    /**
     * Uses a PopupMenu only as a menu container, then runs create and prepare as the framework
     * would, so checked items reflect the current modes.
     */
    private android.view.Menu optionsMenu(Activity screen) {
        android.view.Menu menu = new android.widget.PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int itemId) {
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(itemId));
        host.run();
    }

    @Test
    public void shuffleAndRepeatFromTheDeckAreSavedAndRestored() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Reopening from the dashboard gives a new activity whose options menu must show the modes
        // restored from the earlier clicks.
        Activity again = open(screen);
        android.view.Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Starting from the restored modes, one click turns shuffle off and one click moves repeat
        // from ALL_TRACKS round to OFF; the toasts show immediately, so no host.run is needed.
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOptionsSubmenusSetShuffleAndRepeat() {
        tapRow(0);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        select(R.id.repeat_mode_off);
        // Turning repeat and then shuffle off leaves repeat OFF and the shuffle-off item checked.
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void theOptionsMenuSharesStopsAndGoesToTheCurrentTrack() {
        tapRow(1);
        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text names the playing track, row 1's title.
        assertEquals(activity.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));

        select(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        select(R.id.stop);
        // Stop leaves the service stopped and the deck back on its play button.
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    /**
     * Long-presses the row and returns the titles of its context menu, which stays open.
     */
    private List<String> menu(int position) {
        assertTrue(row(position).performLongClick());
        // The row menu is a platform AlertDialog whose list adapter gives each item's text.
        android.widget.ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Picks the item titled title in the row's context menu.
     */
    private void pick(int position, int title) {
        int i = menu(position).indexOf(activity.getString(title));
        // The message names the missing item if the row's menu lacks it.
        assertTrue(activity.getString(title), i >= 0);
        android.widget.ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(i), i, i);
        Host.idle();
    }

    @Test
    public void theRowMenuSharesTheRowsTrack() {
        // The row menu shares the long-pressed row's track; nothing needs to be playing.
        pick(1, R.string.audio_context_menu_share);
        host.run();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));
    }

    /** The first row's asset tags on each screen: artist, album, year. */
    private static final String[][] ASSET_TAGS = {
            {"Tone Makers", "Morning Tones", "2021"}, {"Tone Makers", "Evening Tones", "2022"},
            {"Chime Works", "Chimes", "2023"}, {"Bell Foundry", "Bells", "2020"}};

    /**
     * Picks Track info in the row's menu and waits (at most 5 s) for the track info dialog, with
     * the fetch running in the background.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        android.widget.ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.audio_context_menu_track_info).equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Polls up to 250 times at 20 ms, about 5 s, running the host each time so the background
        // fetch can post its dialog; only a shown dialog with a title view counts, which excludes
        // the row menu still open underneath.
        for (int tries = 0; tries < 250; tries++) {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("no track info dialog");
        return null;
    }

    /** The text of a track info row, null when the row is hidden. */
    private static String info(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden rows read as null, so assertTags with nulls checks that all three tag rows are
        // hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void assertTags(Dialog dialog, String... tags) {
        assertEquals(Arrays.asList(tags), Arrays.asList(info(dialog, R.id.artist_text),
                info(dialog, R.id.album_text), info(dialog, R.id.year_text)));
    }

    @Test
    public void trackInfoOnATaggedAssetShowsItsTags() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals(titles[0], info(dialog, R.id.title_text));
        assertTags(dialog, ASSET_TAGS[screen]);
    }

    @Test
    public void trackInfoOnAFeedEpisodeShowsTheRemoteTags() throws Exception {
        Dialog dialog = trackInfo(2);
        assertEquals("episode1", info(dialog, R.id.title_text));
        assertTags(dialog, "Stand-in Podcast", "Episodes", "2024");
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsItsStatus() throws Exception {
        Dialog dialog = trackInfo(4);
        assertTrue(info(dialog, R.id.title_text).startsWith("Live"));
        // Before any client connects the status shows the current-listener text with 0 and 0; the
        // status text is the assert message if it fails.
        assertTrue(info(dialog, R.id.shoutcast_text), info(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));
        dialog.dismiss();

        // Holding a connection open to the live stream, and reading from it, makes the server
        // count one listener, so a fresh info dialog shows 1 and 1.
        java.net.URLConnection listener = new java.net.URL("http://127.0.0.1:8089/live").openConnection();
        try (java.io.InputStream in = listener.getInputStream()) {
            assertTrue(in.read(new byte[16]) > 0);
            assertTrue(info(trackInfo(4), R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 1, 1)));
        }
    }

    @Test
    public void trackInfoWithTheServerDownShowsTheTitleOnlyAndDoesNotFetchAgain() throws Exception {
        // With the server down, the info dialog shows only the title and hides the status row.
        Host.stopMediaServer();
        Dialog dialog = trackInfo(4);
        assertEquals("Live", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // Up again, the server would give the status; the stream is not asked a second time.
        Host.startMediaServer();
        dialog = trackInfo(4);
        assertEquals("Live", info(dialog, R.id.title_text));
        assertNull(info(dialog, R.id.shoutcast_text));
        assertTags(dialog, null, null, null);
    }

    @Test
    public void turningTheScreenWhileAnAssetsInfoLoadsKeepsTheScreen() throws Exception {
        // The info task waits behind this one until the screen has turned.
        java.util.concurrent.CountDownLatch turned = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time, so this blocking task keeps the info task
        // queued until the latch opens.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                turned.await();
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        });
        int i = menu(0).indexOf(activity.getString(R.string.audio_context_menu_track_info));
        android.widget.ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(i), i, i);
        try {
            // Recreate stands in for turning the screen while the info task is still waiting.
            activity = controller.recreate().get();
            // Android restores the shown progress dialog and prepares it again; Robolectric keeps
            // its own record of shown dialogs, so the test takes that step.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 3),
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Dialog.class, ShadowDialog.getLatestDialog()));
        } finally {
            // Released in finally so the serial executor is not left blocked for later work even
            // if recreating fails.
            turned.countDown();
        }
        host.run();
        // The recreated screen still lists all five rows once the info task has run.
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void upReturnsToTheDashboard() {
        // Up starts the dashboard and finishes this screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBannerSlotIsHandedToTheAdController() {
        // The screen's banner layout is the slot last handed to the ad controller.
        assertSame(activity.findViewById(R.id.contentAdLayout), AdNetwork.lastBannerSlot);
    }

    @Test
    public void theFirstStartExpandsTheFeedIntoItsEpisodesAndSavesTheList() {
        // A first start expands the feed into two episodes at rows 2 and 3, giving five rows,
        // saves the list to Audio9357N_playlist.json and records SAVED.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("episode1", rowTitle(2));
        assertEquals("episode2", rowTitle(3));
        assertTrue(new java.io.File(activity.getFilesDir(), "Audio9357" + screen + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED.name(), activity.getSharedPreferences(
                "com.melrevik.nasthmaninatyadaf.Audio9357" + screen + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void aSecondStartLoadsTheSavedListWithoutFetching() {
        // With the server stopped, reopening can show the episodes only by loading the saved file.
        Host.stopMediaServer();
        activity = open(screen);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("episode2", rowTitle(3));
    }

    @Test
    public void refreshFetchesTheFeedAgainWhileTheIconSpins() throws Exception {
        // A copy of episode1 as episode3 in the served folder adds a third episode, so a refetch
        // gives six rows with episode3 at row 4.
        java.nio.file.Files.copy(new java.io.File(Host.mediaFolder, "episode1.mp3").toPath(),
                new java.io.File(Host.mediaFolder, "episode3.mp3").toPath());
        android.view.Menu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item shows a spinning action view while fetching; it is cleared once the
        // host has run the fetch.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.run();
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("episode3", rowTitle(4));
    }

    @Test
    public void refreshWithTheServerDownEndsInTheErrorAndStopsTheSpinner() {
        // A failed refresh ends as ERROR_EXPANDING, clears the spinner and keeps the five rows it
        // had.
        Host.stopMediaServer();
        android.view.Menu menu = optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        host.run();
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), activity.getSharedPreferences(
                "com.melrevik.nasthmaninatyadaf.Audio9357" + screen + ".PlaylistManager", 0).getString("STATUS", null));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private String uri(int position) {
        // The row's playlist item, read from the adapter, whose uri keys the cache.
        return ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position)).uri;
    }

    private String status(int position) {
        return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    /**
     * Downloads the first episode through its row menu.
     */
    private void download() {
        // Row 2 is episode1, the first feed episode.
        pick(2, R.string.cache_menu_download);
        host.run();
    }

    @Test
    public void downloadingAnEpisodeCachesItAndTheRowShowsIt() throws Exception {
        download();
        // The cached file holds exactly the bytes the server has for episode1.
        assertArrayEquals(Files.readAllBytes(new File(Host.mediaFolder, "episode1.mp3").toPath()),
                Files.readAllBytes(new File(cache().getFilePath(uri(2))).toPath()));
        assertEquals(activity.getString(R.string.cache_status_downloaded), status(2));
        // Row 3's episode was not downloaded, so its status text stays empty.
        assertEquals("", status(3));
        List<String> menu = menu(2);
        // Once downloaded, the row menu offers delete instead of download.
        assertTrue(menu.contains(activity.getString(R.string.cache_menu_delete_download)));
        assertFalse(menu.contains(activity.getString(R.string.cache_menu_download)));
    }

    @Test
    public void theCacheMapSurvivesARestart() {
        download();
        // The system ends the service once the app is gone; the service saves its map then.
        cache().onDestroy();
        host.run();
        // A new Host and a reopened screen must still see the download that the destroyed service
        // saved.
        host = new Host();
        activity = open(screen);
        assertTrue(cache().isCached(uri(2)));
        assertEquals(activity.getString(R.string.cache_status_downloaded), status(2));
    }

    @Test
    public void aCachedEpisodePlaysFromItsFileWithTheServerStopped() {
        download();
        // Row 3 is streamed first; with the server then stopped, row 2 can play only from its
        // cached file.
        tapRow(3);
        assertTrue(service().isStreaming());
        Host.stopMediaServer();
        pick(2, R.string.cache_menu_play);
        host.run();
        assertEquals("episode1", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeFromItsFileWhileDownloadOnlyDownloads() {
        download();
        // A plain download does not start playback.
        assertFalse(service().isPlaying());
        pick(3, R.string.cache_menu_download_and_play);
        host.run();
        assertEquals(activity.getString(R.string.cache_status_downloaded), status(3));
        assertEquals("episode2", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
    }

    @Test
    public void cancellingASlowDownloadLeavesNoFile() throws Exception {
        // Slows the server's file responses so the cancel can arrive while the download is
        // running.
        Host.mediaServer.fileDelayMs = 200;
        String uri = uri(2);
        pick(2, R.string.cache_menu_download);
        // The downloader's start intent is taken and delivered on a separate thread, leaving the
        // test thread free to send the cancel.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        FileDownloader downloader = host.service(FileDownloader.class);
        Thread downloading = new Thread(() -> host.deliver(download));
        downloading.start();
        // Waits up to 500 tries of 10 ms, about 5 s, for the cache to report DOWNLOADING before
        // cancelling.
        for (int i = 0; i < 500 && cache().getStatus(uri) != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        pick(2, R.string.cache_menu_cancel_download);
        // The downloader takes a cancel in onStartCommand, at once, while it downloads.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits up to 5 s for the cancelled download to finish delivering.
        downloading.join(5000);
        host.run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        // Neither the finished file nor its ".part" file may remain, and the row's status goes
        // back to empty.
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
        assertEquals("", status(2));
    }

    @Test
    public void deletingADownloadRemovesTheFileAndTheStatus() {
        download();
        File file = new File(cache().getFilePath(uri(2)));
        assertTrue(file.exists());
        // Deleting removes the file and the cached state, and the row menu offers download again.
        pick(2, R.string.cache_menu_delete_download);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri(2)));
        assertEquals("", status(2));
        assertTrue(menu(2).contains(activity.getString(R.string.cache_menu_download)));
    }
}
