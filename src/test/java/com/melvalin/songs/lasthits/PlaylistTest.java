/*
 * Tests Playlist on its own, with no service or activity involved. Playlists are built through
 * PlaylistBuilder with every track typed as an asset. The tests check how next and previous move
 * the current index under each RepeatMode, and that a shuffled order is a permutation of the track
 * indexes that next and previous walk in order. They also write a fully set playlist with
 * PlaylistLoader, read it back and compare every field.
 */
package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvalin.songs.lasthits.Playlist.AdvanceReason;
import com.melvalin.songs.lasthits.Playlist.PlaylistBuilder;
import com.melvalin.songs.lasthits.Playlist.PlaylistLoader;
import com.melvalin.songs.lasthits.Playlist.RepeatMode;
import com.melvalin.songs.lasthits.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses each file name as its track's title and third field too, and types every track as an
     * asset. Called with no files, it returns an empty playlist.
     */
    private Playlist playlist(final RepeatMode repeatMode, final String... files) {
        final PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.repeatMode = repeatMode;
        final String[] types = new String[files.length];
        Arrays.fill(types, "asset");

        return builder.setTracks(files, files, files, types).build();
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        // With OFF, index 0 goes to 1 and then to 2 whatever the reason. At the last track next
        // returns false and the index stays at 2.
        final Playlist off = playlist(RepeatMode.OFF, "a", "b", "c");
        assertEquals(0, off.getCurrentIndex());
        assertTrue(off.next(AdvanceReason.COMPLETED));
        assertTrue(off.next(AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        // With ONE_TRACK, a COMPLETED advance from index 2 returns true and stays on 2. A MANUAL
        // advance from the last track returns false.
        final Playlist one = playlist(RepeatMode.ONE_TRACK, "a", "b", "c");
        one.setCurrentIndex(2);
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(AdvanceReason.MANUAL));

        // With ALL_TRACKS, a completed last track wraps from 2 to 0.
        final Playlist all = playlist(RepeatMode.ALL_TRACKS, "a", "b", "c");
        all.setCurrentIndex(2);
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // An empty playlist has nothing to move to, so next fails even under ALL_TRACKS.
        assertFalse(playlist(RepeatMode.ALL_TRACKS).next(AdvanceReason.MANUAL));
    }

    @Test
    public void previousAtTheFirstTrackWrapsOnlyUnderAllTracks() {
        // Under ONE_TRACK, previous from index 0 returns false and the index stays at 0.
        final Playlist off = playlist(RepeatMode.ONE_TRACK, "a", "b", "c");
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // Under ALL_TRACKS, previous from 0 wraps to the last index, 2, and then steps down to 1.
        final Playlist all = playlist(RepeatMode.ALL_TRACKS, "a", "b", "c");
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shuffledPlayOrderIsAPermutationThatNextFollows() {
        final Playlist shuffled = playlist(RepeatMode.OFF, "a", "b", "c", "d", "e", "f");
        // The shuffle mode is set before shuffle() builds the order, which is copied so later
        // calls can't change what the test compares.
        shuffled.shuffleMode = ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        final ArrayList<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        final ArrayList<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        // The sorted order equals 0 to 5 only if each of the six indexes appears exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);

        // Starts on the first position of the shuffled order, so each next should land on the
        // following position.
        shuffled.setCurrentIndex(order.get(0));

        // Five steps for six tracks, each checked against order.get(position).
        for (int position = 1; position < order.size(); ++position) {
            assertTrue(shuffled.next(AdvanceReason.MANUAL));
            assertEquals(order.get(position).intValue(), shuffled.getCurrentIndex());
        }

        // The repeat mode is OFF, so next fails at the end of the order. previous then steps back
        // from position 5 to position 4, not to the track with the next lower index.
        assertFalse(shuffled.next(AdvanceReason.MANUAL));
        assertTrue(shuffled.previous());
        assertEquals(order.get(4).intValue(), shuffled.getCurrentIndex());
    }

    @Test
    public void writtenJsonReadsBackAsAnEqualPlaylist() throws Exception {
        final PlaylistBuilder builder = new PlaylistBuilder(app);
        builder.id = "list";
        builder.name = "Name";
        builder.folder = "songs";
        builder.category = "music";
        builder.format = "mp3";
        builder.activityClassName = Audio572904.class.getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = ShuffleMode.SHUFFLE;
        builder.repeatMode = RepeatMode.ALL_TRACKS;
        builder.expandState = PlaylistBuilder.ExpandState.LOCAL;
        // Track types are matched in any case; an unknown one is a stream for a URL, else an asset.
        final Playlist saved = builder.setTracks(
            new String[]{"a.wav", "http://host/b.mp3", "http://host:8000/", "http://host/d.mp3", "e.wav"},
            new String[]{"A", "B", "C", "D", "É"}, new String[]{"", "b", "c", "d", "e"},
            new String[]{"asset", "STREAM", "Live", "podcast", "podcast"}).build();
        // Artist, album and year are set on an item after build, so the round trip covers them
        // too.
        saved.items.get(1).artist = "Artist";
        saved.items.get(1).album = "Album";
        saved.items.get(1).year = "1999";
        // Index 3 is saved with the playlist and is compared below with the literal 3.
        saved.setCurrentIndex(3);

        // The titles include "É", so comparing the items also covers a non-ASCII character written
        // and read back.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", 0))) {
            new PlaylistLoader(saved).write(out);
        }

        final PlaylistLoader loader = new PlaylistLoader();
        loader.read(app, "list.json");
        // The loader reports DONE and the saved timestamp before any Playlist is built from it.
        assertEquals(PlaylistLoader.LoadState.DONE, loader.state);
        assertEquals(saved.lastUpdated, loader.timestamp);
        final Playlist read = new Playlist(loader, app);

        // Puts all the fields in one list so that a single failure shows every field that differs.
        assertEquals(Arrays.asList(saved.id, saved.name, saved.folder, saved.category, saved.format,
                saved.activityClassName, saved.source, saved.shuffleMode, saved.repeatMode, saved.expansion,
                saved.lastUpdated, saved.items, saved.shuffleOrder, 3),
            Arrays.asList(read.id, read.name, read.folder, read.category, read.format, read.activityClassName,
                read.source, read.shuffleMode, read.repeatMode, read.expansion, read.lastUpdated, read.items,
                read.shuffleOrder, read.getCurrentIndex()));
        // Worked through: "asset" gives ASSET, "STREAM" gives STREAM, "Live" gives LIVE, "podcast"
        // on an http URL gives STREAM, and "podcast" on e.wav gives ASSET.
        assertEquals(Arrays.asList(AudioItem.TrackType.ASSET, AudioItem.TrackType.STREAM, AudioItem.TrackType.LIVE,
                AudioItem.TrackType.STREAM, AudioItem.TrackType.ASSET),
            Arrays.asList(read.items.get(0).trackType, read.items.get(1).trackType, read.items.get(2).trackType,
                read.items.get(3).trackType, read.items.get(4).trackType));
        assertEquals(Arrays.asList("Artist", "Album", "1999"),
            Arrays.asList(read.items.get(1).artist, read.items.get(1).album, read.items.get(1).year));
    }
}
