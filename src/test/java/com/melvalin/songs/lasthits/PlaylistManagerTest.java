/*
 * Tests the playlist manager service by driving it from outside and checking, in order, the local
 * broadcasts it sends. Each test either writes a playlist file through PlaylistLoader and starts
 * the Audio572904 activity, or sends action intents straight to Audio572904_PlaylistManager. The
 * receiver turns each broadcast into a short string in the shared broadcasts list, and the tests
 * compare that list with the expected sequence. Some tests also check the manager's status, its
 * static current playlist, the rows the activity shows and the group ids in each row's context
 * menu. setUp clears the static playlist before each test, and tearDown unregisters the receiver
 * and takes any started activity through the rest of its lifecycle.
 */
package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melvalin.songs.lasthits.Playlist.PlaylistBuilder;
import com.melvalin.songs.lasthits.Playlist.PlaylistLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are PREFIX + "broadcast." + name and service actions are PREFIX +
     * "action." + name. Extras use EXTRA instead, which lacks the Audio572904 segment that PREFIX
     * has.
     */
    private static final String PREFIX = "com.melvalin.songs.lasthits.Audio572904.PlaylistManager.";
    private static final String EXTRA = "com.melvalin.songs.lasthits.PlaylistManager.extra.";
    /**
     * The manager reads and writes this name in the app's private files directory, where
     * openFileOutput puts it.
     */
    private static final String FILE = "Audio572904_playlist.json";
    private static final String ID = "Audio572904/playlist_1012838_833090_572904";
    /**
     * One day is 86,400,000 ms. A file written two days back is reported STALE, while one written
     * a second back loads.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private AppHost host;
    /**
     * Only startActivity sets this, so it stays null in tests that talk only to the service.
     */
    private ActivityController<Audio572904> controller;
    /**
     * The manager's broadcasts: action suffix, plus ":" and the STATUS extra when there is one.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Cuts PREFIX + "broadcast." off the action and appends the status. For example, PREFIX +
     * "broadcast.ERROR" with STATUS "ERROR_SAVING" is recorded as "ERROR:ERROR_SAVING".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String status = intent.getStringExtra(EXTRA + "STATUS");
            broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                + (status != null ? ":" + status : ""));
        }
    };

    @Before
    public void setUp() {
        host = new AppHost();
        // The current playlist is static and would otherwise carry over from an earlier test into
        // this one.
        Audio572904_PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        // A filter rejects an intent that carries a category the filter lacks, so the default
        // category keeps broadcasts that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions are recorded; any other broadcast from the manager is not seen.
        for (final String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
            "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: take this test's receivers out of it.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (controller != null) {
            // Finishes the lifecycle that setup() started, so no activity is left running into the
            // next test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Writes a two-track playlist with the fixed ID to FILE, with its age set by lastUpdated. Mode
     * 0 opens the file as private and replaces any earlier contents.
     */
    private void writePlaylist(final long lastUpdated) throws Exception {
        final PlaylistBuilder builder = new PlaylistBuilder(host.app);
        builder.id = ID;
        // One asset track and one stream track, so the two rows show different context menus.
        final Playlist playlist = builder.setTracks(new String[]{"saved.wav", "http://127.0.0.1/song.mp3"},
            new String[]{"Saved song", "Remote song"}, new String[]{"one", "two"},
            new String[]{"asset", "stream"}).build();
        // Set after build() so that the caller's timestamp, not the build time, decides whether
        // the file counts as fresh.
        playlist.lastUpdated = lastUpdated;
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
            new PlaylistLoader(playlist).write(out);
        }
    }

    private Audio572904 startActivity() {
        // setup() takes the activity through creation to visible before the host settles.
        controller = Robolectric.buildActivity(Audio572904.class).setup();
        host.settle();
        return controller.get();
    }

    /**
     * A RecyclerView only has child rows after it is measured and laid out, so this forces a
     * 480x800 layout first. Only the rows that fit are counted.
     */
    private List<String> rowTitles(final Audio572904 activity) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        final List<String> titles = new ArrayList<>();
        for (int row = 0; row < recycler.getChildCount(); ++row) {
            titles.add(((TextView) recycler.getChildAt(row).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Builds the context menu for the row at this position and checks that every item's id equals
     * the row. It keeps only group ids above 10, in menu order.
     */
    private List<Integer> contextMenuGroups(final Audio572904 activity, final int row) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        final List<Integer> groups = new ArrayList<>();
        for (int index = 0; index < menu.size(); ++index) {
            final MenuItem item = menu.getItem(index);
            assertEquals(row, item.getItemId());
            if (item.getGroupId() > 10) {
                groups.add(item.getGroupId());
            }
        }
        return groups;
    }

    private Intent intent(final String action, final String fileName) {
        // Makes an explicit intent to the manager class. With a null fileName the FILENAME extra
        // is left out, which the SAVE test relies on.
        final Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio572904_PlaylistManager.class);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    private void send(final String action, final String fileName) {
        host.app.startService(intent(action, fileName));
    }

    @Test
    public void freshFileIsShownAndRefreshExpandsTheBundledSongs() throws Exception {
        // A playlist one second old is fresh, so it is loaded rather than expanded.
        writePlaylist(System.currentTimeMillis() - 1000);
        final Audio572904 activity = startActivity();

        // Loaded, then saved straight away by the activity with its modes.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Saved song", "Remote song"), rowTitles(activity));
        // The asset row shows groups 14, 16, 17 and 18. The stream row puts 11, 12, 13 and 19
        // ahead of the same four.
        assertEquals(Arrays.asList(14, 16, 17, 18), contextMenuGroups(activity, 0));
        assertEquals(Arrays.asList(11, 12, 13, 19, 14, 16, 17, 18), contextMenuGroups(activity, 1));

        broadcasts.clear();
        // Refresh expands the playlist, which replaces the two saved rows with the three songs
        // below, and the result is saved again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(Arrays.asList("Morning Tone", "Evening Chord", "Night Pulse"), rowTitles(activity));
    }

    @Test
    public void staleFileIsExpandedAndTheExpansionSavedForTheNextLoad() throws Exception {
        // A playlist two days old is refused as STALE, so the manager expands it and saves the
        // expansion.
        writePlaylist(System.currentTimeMillis() - 2 * DAY);
        final Audio572904 activity = startActivity();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // SAVED is the status of the last step in the sequence.
        assertEquals(PlaylistStatus.SAVED, Audio572904_PlaylistManager.getStatus(host.app));
        assertEquals(Arrays.asList("Morning Tone", "Evening Chord", "Night Pulse"), rowTitles(activity));

        final Playlist expanded = Audio572904_PlaylistManager.getCurrentPlaylist();
        // Reads the file back on its own and compares it with the in-memory playlist, so the next
        // load starts from the expanded tracks with expansion marked DONE.
        final PlaylistLoader loader = new PlaylistLoader();
        loader.read(host.app, FILE);
        final Playlist saved = new Playlist(loader, host.app);
        assertEquals(Arrays.asList(ID, PlaylistBuilder.ExpandState.DONE, expanded.lastUpdated, expanded.items),
            Arrays.asList(saved.id, saved.expansion, saved.lastUpdated, saved.items));
    }

    @Test
    public void missingAndBrokenFilesAreNotLoaded() throws Exception {
        // No file has been written yet, so the load reports NOT_FOUND.
        send("LOAD", FILE);
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio572904_PlaylistManager.getStatus(host.app));

        // Truncated JSON gives ERROR_LOADING, and the current playlist stays null afterwards.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write("{\"id\": \"broken".getBytes("UTF-8"));
        }
        send("LOAD", FILE);
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
        assertNull(Audio572904_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() {
        // The first SAVE has no current playlist, since setUp cleared it. The second has a
        // playlist but no file name. Both fail, and no file is created.
        send("SAVE", FILE);
        host.settle();
        Audio572904_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(host.app).build());
        send("SAVE", null);
        host.settle();

        assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), broadcasts);
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelDuringALoadDropsItsResultAndTheQueuedExpand() throws Exception {
        // The file is a pipe, so the load waits in it until the cancel has come and the test writes.
        final File file = host.app.getFileStreamPath(FILE);
        // No file has been written in this test, so the files directory may not exist yet, and
        // mkfifo needs it.
        file.getParentFile().mkdirs();
        // An exit code of 0 means the pipe was made; this needs a mkfifo command on the machine
        // running the test.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        final Playlist shown = new PlaylistBuilder(host.app).build();
        Audio572904_PlaylistManager.setCurrentPlaylist(shown);
        // Takes the service instance so that the three commands can be delivered directly, in
        // order and with start ids 1 to 3, with no settling in between.
        final Audio572904_PlaylistManager manager =
            host.service(new ComponentName(host.app, Audio572904_PlaylistManager.class));
        manager.onStartCommand(intent("LOAD", FILE), 0, 1);
        manager.onStartCommand(intent("EXPAND", FILE), 0, 2);
        manager.onStartCommand(intent("CANCEL", null), 0, 3);
        // Writing only after the cancel has been delivered means the load can finish reading only
        // once it is already cancelled.
        writePlaylist(System.currentTimeMillis());
        host.settle();

        // The load result and the queued expand are both dropped. The status is that of the
        // expand, and the shown playlist is still equal to the one set before.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio572904_PlaylistManager.getStatus(host.app));
        assertEquals(shown, Audio572904_PlaylistManager.getCurrentPlaylist());
    }
}
