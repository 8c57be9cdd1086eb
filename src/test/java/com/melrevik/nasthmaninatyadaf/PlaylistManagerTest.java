/*
 * Tests the playlist manager intent services by calling onHandleIntent directly with LOAD, SAVE,
 * EXPAND and CANCEL actions, then reading back the status each manager keeps and the broadcasts it
 * sends. The first two tests use the first screen's manager. That manager holds its current
 * playlist in a static, so helpers clear it after each use. Later tests loop over all four
 * managers through reflection, because each is a separate class with its own action prefix. A SAVE
 * must run before a LOAD can find the file. A CANCEL sent through onStartCommand turns the next
 * LOAD or EXPAND into a cancelled status. The last test gives an RSS string to the feed parser.
 */
package com.melrevik.nasthmaninatyadaf;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the first screen's manager only, while the extra prefix has no screen
     * number, so the same extra keys serve all four managers in handle().
     */
    private static final String PREFIX = "com.melrevik.nasthmaninatyadaf.Audio93570.PlaylistManager.action.";
    private static final String EXTRA = "com.melrevik.nasthmaninatyadaf.PlaylistManager.extra.";

    /**
     * Created once for each test instance; the tests call onHandleIntent on the test thread
     * instead of going through the service's worker queue.
     */
    private final Audio93570_PlaylistManager manager = Robolectric.buildService(Audio93570_PlaylistManager.class).create().get();

    /**
     * maxAge is in milliseconds: a saved file loads only while it is younger than this, so
     * 86400000 accepts a fresh save and 1 rejects one a few milliseconds old.
     */
    private void load(long maxAge) {
        manager.onHandleIntent(new Intent(PREFIX + "LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * SAVE writes whatever playlist is current, so the built four-track list is set as current
     * first and cleared afterwards, so that a later LOAD alone decides what becomes current; index
     * 1 lets the load check that the position comes back.
     */
    private Playlist saved() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.path = "Audio93570/playlist_525567_550641_93570";
        Playlist playlist = expander.loadTracks(manager, R.array.Audio93570_track_files, R.array.Audio93570_track_titles,
                R.array.Audio93570_track_descriptions, R.array.Audio93570_track_types).build();
        playlist.setCurrentIndex(1);
        Audio93570_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(new Intent(PREFIX + "SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        Audio93570_PlaylistManager.setCurrentPlaylist(null);
        return playlist;
    }

    @Test
    public void aSavedListLoadsOnlyWhileItIsYoungerThanTheMaxAge() throws Exception {
        // No list.json exists yet, so the load reports NOT_FOUND and leaves nothing current.
        load(86400000L);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio93570_PlaylistManager.getStatus(manager));
        assertNull(Audio93570_PlaylistManager.getCurrentPlaylist());

        Playlist playlist = saved();
        assertEquals(PlaylistStatus.SAVED, Audio93570_PlaylistManager.getStatus(manager));
        load(86400000L);
        assertEquals(PlaylistStatus.FRESH, Audio93570_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio93570_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.assetFolder, loaded.assetFolder);
        assertEquals(4, loaded.size());

        // Cleared so that the null check below shows the stale load set nothing; the 5 ms sleep
        // makes the file older than the 1 ms limit.
        Audio93570_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(5);
        load(1);
        assertEquals(PlaylistStatus.STALE, Audio93570_PlaylistManager.getStatus(manager));
        assertNull(Audio93570_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        saved();
        // Sent through onStartCommand so the cancel is taken as it arrives, ahead of any queued
        // work; the next LOAD then ends as CANCELLED_LOADING even though the file exists.
        manager.onStartCommand(new Intent(PREFIX + "CANCEL"), 0, 1);
        load(86400000L);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio93570_PlaylistManager.getStatus(manager));

        // An expander cancelled before it expands builds null instead of a playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        assertNull(expander.expand(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"asset"}).build());
    }

    /**
     * Indexed by screen number 0 to 3, matching the digit appended to "Audio9357" in each
     * manager's action and preference names.
     */
    private static final Class<?>[] MANAGERS = {Audio93570_PlaylistManager.class, Audio93571_PlaylistManager.class,
            Audio93572_PlaylistManager.class, Audio93573_PlaylistManager.class};

    /**
     * The array holds Class<?>, so asSubclass is needed before Robolectric can build the service.
     */
    private static IntentService manager(int screen) {
        return (IntentService) Robolectric.buildService(MANAGERS[screen].asSubclass(IntentService.class)).create().get();
    }

    /**
     * Hands the screen's manager the given intent on its own action, and returns the broadcasts
     * it sent.
     */
    private static List<Intent> handle(int screen, IntentService service, String action, Intent intent) {
        // Clears earlier broadcasts so the returned list holds only those sent for this one
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // IntentService declares onHandleIntent protected, so it is reached through reflection;
        // the action is rewritten to carry this screen's prefix.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class,
                intent.setAction("com.melrevik.nasthmaninatyadaf.Audio9357" + screen + ".PlaylistManager.action." + action)));
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    /**
     * Each manager keeps its status under STATUS in a preference file named after it; mode 0 is
     * MODE_PRIVATE.
     */
    private static String status(int screen) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.melrevik.nasthmaninatyadaf.Audio9357" + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @Test
    public void aListFileThatCannotBeReadEndsInALoadingError() throws Exception {
        for (int screen = 0; screen < 4; screen++) {
            IntentService service = manager(screen);
            // A lone "{" is a truncated JSON object, so the load's parse fails.
            try (OutputStream out = service.openFileOutput("broken.json", 0)) {
                out.write("{".getBytes("UTF-8"));
            }
            List<Intent> sent = handle(screen, service, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), status(screen));
            // The final broadcast carries the status the manager ended on.
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        for (int screen = 0; screen < 4; screen++) {
            IntentService service = manager(screen);
            // An empty playlist is made current so EXPAND has a list to work on; it is cleared
            // again before the asserts, so the next screen starts clean.
            ReflectionHelpers.callStaticMethod(MANAGERS[screen], "setCurrentPlaylist", ClassParameter.from(Playlist.class, new Playlist()));
            service.onStartCommand(new Intent("com.melrevik.nasthmaninatyadaf.Audio9357" + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            List<Intent> sent = handle(screen, service, "EXPAND", new Intent());
            ReflectionHelpers.callStaticMethod(MANAGERS[screen], "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status(screen));
            // Exactly one broadcast: the cancelled expand is reported once, with no progress or
            // other status before it.
            assertEquals(1, sent.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aFeedGivesItsEpisodesWithAnEnclosure() throws Exception {
        // Three items, of which the middle one has no enclosure and is dropped, leaving two; " One
        // " checks that titles are trimmed.
        String rss = "<rss><channel><title>Show</title>"
                + "<item><title> One </title><description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item></channel></rss>";
        List<AudioItem> episodes = Playlist.parseFeed(new ByteArrayInputStream(rss.getBytes("UTF-8")));
        assertEquals(2, episodes.size());
        assertEquals("One", episodes.get(0).title);
        assertEquals("First", episodes.get(0).description);
        assertEquals("http://h/2.mp3", episodes.get(1).uri);
        // Episodes taken from enclosure URLs are typed REMOTE.
        assertSame(AudioItem.TrackType.REMOTE, episodes.get(1).type);
    }
}
