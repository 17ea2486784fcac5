/*
 * Tests Playlist's stepping on playlists of plain asset items, added directly to items. next is
 * checked both by its return value, which tells whether it moved, and by the index it leaves. The
 * shuffle tests set shuffleMode before calling shuffle, and they compare orders through
 * hasSameOrder and the order field.
 */
package com.SylaTia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The play-order rules the player rests on: repeat modes at the ends, and the shuffle order. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The titles T0, T1, ... and file names t0.ogg, ... keep every item distinct.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < tracks; i++) {
            playlist.items.add(new AudioItem("t" + i + ".ogg", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousHonourTheRepeatModeAtTheEnds() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last track with repeat OFF, a completed track does not advance and the index
        // stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on completion, yet a MANUAL next still moves from 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous then wraps from 0 back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEveryTrackOnce() {
        Playlist playlist = playlist(20);
        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        int[] visited = new int[20];
        Set<Integer> seen = new HashSet<>();
        // The walk starts at the current track, which shuffle must keep in first place.
        visited[0] = playlist.getCurrentIndex();
        seen.add(visited[0]);
        for (int i = 1; i < 20; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(7, visited[0]);
        assertEquals(20, seen.size());
        // After 20 visits the order is used up, and next returns false when repeat is off.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));

        // Walks back from visited[18] to visited[0], which proves that previous follows the
        // shuffled order and not index order.
        for (int i = 18; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited[i], playlist.getCurrentIndex());
        }
    }

    @Test
    public void aCopyHasTheSameOrderUntilOnlyOneIsShuffled() {
        Playlist playlist = playlist(20);
        Playlist copy = playlist(20);
        // Two separate playlists of equal items compare equal, so hasSameOrder compares content
        // and not identity.
        assertTrue(copy.hasSameOrder(playlist));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        // Only playlist was shuffled, so copy keeps index order. With 20 tracks, a shuffle that
        // happens to match index order is very unlikely.
        assertFalse(copy.hasSameOrder(playlist));
        // The clone gives copy the same order without sharing the array.
        copy.order = playlist.order.clone();
        assertTrue(copy.hasSameOrder(playlist));

        // The order is the same but the item at 3 differs, so the comparison covers the items too.
        copy.items.set(3, new AudioItem("other.ogg", "Other", "", AudioItem.TrackType.ASSET));
        assertFalse(copy.hasSameOrder(playlist));
    }
}
