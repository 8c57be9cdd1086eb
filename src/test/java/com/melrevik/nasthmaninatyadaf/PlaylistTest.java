/*
 * Checks Playlist's rules on the first screen's four tracks: bounds on the current index, lookups
 * by index and URI, next and previous under each repeat mode and advance reason, list identity
 * against content equality, shuffle keeping the current track, and TimeFormat's output. A fresh
 * playlist is built before each test, so index and repeat-mode changes do not carry over between
 * tests.
 */
package com.melrevik.nasthmaninatyadaf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Playlist playlist;

    @Before
    public void buildFromTheFirstScreensArrays() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Audio93570/playlist_525567_550641_93570";
        playlist = expander.loadTracks(RuntimeEnvironment.getApplication(), R.array.Audio93570_track_files,
                R.array.Audio93570_track_titles, R.array.Audio93570_track_descriptions, R.array.Audio93570_track_types).build();
    }

    @Test
    public void indexRules() {
        // A new playlist has no current track: index -1 and a null current item, and -1 is never
        // reported as current.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isCurrentIndex(-1));
        // 5 is past the last index 3, so the index stays -1 instead of being clamped.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals("daybreak.mp3", playlist.getItemUri(1));
        assertEquals(1, playlist.indexOfUri("daybreak.mp3"));
        assertEquals(0, playlist.indexOf(playlist.getItem(0)));
        assertEquals(-1, playlist.indexOfUri("missing.mp3"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        playlist.setCurrentIndex(3);
        // At the last track with repeat OFF, a manual next stays on 3, while a track end returns
        // -1 for end of list.
        assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_END));

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track ends; a manual next still moves from 2 to 3.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 gives 0, then previous from 0 gives 3, then 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(3, playlist.previous());
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at the first track stays at 0.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndSameListRulesHold() {
        // An empty expander builds a list with its own id; copying the id makes the two the same
        // list while their contents still differ.
        Playlist other = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication()).build();
        assertFalse(playlist.isSameList(other));
        other.id = playlist.id;
        assertTrue(playlist.isSameList(other));
        assertFalse(playlist.contentEquals(other));
        assertTrue(playlist.contentEquals(playlist));

        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Shuffle is random, so it runs ten times, and each time the track that was current must
        // still be current and no track may be lost.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertTrue(current.matches(playlist.getCurrentItem()));
            assertEquals(4, playlist.size());
        }
    }

    @Test
    public void timeFormat() {
        // Negative times clamp to 0:00; 9999 ms truncates to 9 s; 725000 ms is 12 min 5 s; 3601000
        // ms adds an hour field, giving 1:00:01.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("0:09", TimeFormat.format(9999));
        assertEquals("12:05", TimeFormat.format(725000));
        assertEquals("1:00:01", TimeFormat.format(3601000));
    }
}
