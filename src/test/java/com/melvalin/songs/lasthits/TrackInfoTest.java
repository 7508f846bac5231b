/*
 * Robolectric tests of the track-info dialog reached from a list row's context menu, covering
 * bundled, remote, unreadable and live-stream songs. Each test builds a fresh AppHost, optionally
 * writes a playlist file before the activity starts, picks the row's menu item of group 6 with
 * choose, settles the host, and compares the dialog's visible texts, joined by info, with an
 * expected string. Song tags come from ShadowMediaMetadataRetriever and stream stats from a local
 * HttpServer made by serve. Rotation is modelled with recreate, and cancellation by cancelling the
 * progress dialog.
 */
package com.melvalin.songs.lasthits;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Saves the playlist (files, titles, descriptions, types) if given, then starts the activity. */
    static ActivityController<Audio572904> start(final AppHost host, final String[]... tracks) throws IOException {
        // The varargs are four parallel arrays indexed by row: files, titles, descriptions and
        // types. With none given, no playlist file is written. Passing one to three arrays would
        // throw at setTracks.
        if (tracks.length > 0) {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
            builder.id = "Audio572904/playlist_1012838_833090_572904";
            builder.setTracks(tracks[0], tracks[1], tracks[2], tracks[3]);
            // Mode 0 is Context.MODE_PRIVATE, so any earlier playlist file is replaced.
            try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio572904_playlist.json", 0))) {
                new Playlist.PlaylistLoader(builder.build()).write(out);
            }
        }
        final ActivityController<Audio572904> controller = Robolectric.buildActivity(Audio572904.class).setup();
        host.settle();
        return controller;
    }

    /** Opens the row's context menu and picks its item of the given group. */
    static void choose(final Audio572904 activity, final int row, final int group) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is measured and laid out by hand so that getChildAt(row) returns a bound row. A
        // row outside the 800-pixel height would be null and throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The row fills this menu builder with its context items without showing a menu. The first
        // item whose group matches is passed to onContextItemSelected, just as a pick by the user
        // would be.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(index));
                return;
            }
        }
        fail("row " + row + " has no item of group " + group);
    }

    /** Serves 127.0.0.1:port/7.html with the body (none: 404) once the gate opens. */
    static HttpServer serve(final String body, final CountDownLatch gate) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back later; a backlog of 0
        // uses the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a null body no context is created, so every request gets HttpServer's 404 for
        // unmatched paths, and the gate is never used.
        if (body != null) {
            server.createContext("/7.html", exchange -> {
                try {
                    // The handler waits up to 10 seconds for the gate and then answers anyway. A
                    // latch of count 0 answers at once. An interrupt restores the flag and still
                    // answers.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                final byte[] bytes = body.getBytes("UTF-8");
                // The content length is the UTF-8 byte count, not the character count.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    static String url(final HttpServer server) {
        // The returned address points at /stream, not /7.html. The stats that
        // liveStreamShowsServerStats expects can only come from the /7.html context on the same
        // port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The activity's shown info dialog's texts: title, artist, album, year, stream stats, description (hidden: ""). */
    private static String info(final Audio572904 activity) {
        // Checks that the latest dialog shows and belongs to this activity, which after recreate
        // means the new one. It also checks that no other shown dialog, such as a progress dialog
        // or one of the old activity, is still visible.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(activity, dialog.getOwnerActivity());
        for (final Dialog shown : ShadowDialog.getShownDialogs()) {
            assertTrue("another dialog still shows", shown == dialog || !shown.isShowing());
        }
        final StringBuilder texts = new StringBuilder();
        for (final int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            final TextView view = dialog.findViewById(id);
            // Each of the six fields ends with '|', and hidden fields add "". A dialog showing
            // only a title therefore gives "Live Two||||||".
            texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "").append('|');
        }
        return texts.toString();
    }

    /** Gives the bundled song morning_tone.wav its tags; returns how its info dialog shows them. */
    private static String tagBundledSong(final AppHost host) throws IOException {
        // The transform names any descriptor by its start offset, so a source built from another
        // descriptor of the same asset compares equal to the one built here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final DataSource source;
        // The descriptor is closed at once; only the offset-based source is needed afterwards.
        try (AssetFileDescriptor song = host.app.getAssets().openFd("morning_tone.wav")) {
            source = DataSource.toDataSource(song.getFileDescriptor(), song.getStartOffset(), song.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        // The expected string has the four tags, empty stream stats and then the description. The
        // description is not among the tags set here, so it comes from the row's playlist entry.
        return "Dawn|Tone Maker|Sines|2024||A clear tone at 440 Hz|";
    }

    @Test
    public void bundledSongShowsItsTagsAlsoAfterRotation() throws IOException {
        final AppHost host = new AppHost();
        final String shown = tagBundledSong(host);
        final ActivityController<Audio572904> controller = start(host);

        choose(controller.get(), 0, 6);
        host.settle();
        assertEquals(shown, info(controller.get()));

        // Recreating goes through the same steps as a rotation. The new activity must show the
        // dialog again with the same texts, and info checks that the old one no longer shows.
        controller.recreate();
        host.settle();
        assertEquals(shown, info(controller.get()));
    }

    @Test
    public void rotationWhileGettingInfoShowsItInTheNewActivity() throws IOException {
        final AppHost host = new AppHost();
        final String shown = tagBundledSong(host);
        final ActivityController<Audio572904> controller = start(host);

        choose(controller.get(), 0, 6);
        // Recreating before settling makes the lookup still pending when the activity is replaced,
        // so its result must reach the new activity.
        controller.recreate();
        host.settle();
        assertEquals(shown, info(controller.get()));
    }

    @Test
    public void secondLookupOnOneScreenShowsItsOwnInfo() throws IOException {
        final AppHost host = new AppHost();
        final String shown = tagBundledSong(host);
        // A latch of count 0 lets the server answer at once, with a bare comma list that has no
        // HTML around it.
        final HttpServer stats = serve("0,0,0,0,0,64,Song", new CountDownLatch(0));
        try {
            final Audio572904 activity = start(host, new String[]{"morning_tone.wav", url(stats)},
                new String[]{"Morning", "Live"}, new String[]{"A clear tone at 440 Hz", ""},
                new String[]{"asset", "live"}).get();
            choose(activity, 0, 6);
            host.settle();
            assertEquals(shown, info(activity));
            // Dismissed so that info's check that no other dialog still shows passes for the
            // second lookup.
            ShadowDialog.getLatestDialog().dismiss();

            choose(activity, 1, 6);
            host.settle();
            // Only the start is checked: the second row's title "Live" leads the title text.
            assertTrue(info(activity).startsWith("Live"));
        } finally {
            stats.stop(0);
        }
    }

    /** Track info of the row of a list with a remote song and an unreadable file. */
    private static String fileInfo(final int row) throws IOException {
        final AppHost host = new AppHost();
        // The tags are given to the shadow under the URL string; no server is started for it.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:9/song.mp3", METADATA_KEY_TITLE, "Far Song");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:9/song.mp3", METADATA_KEY_ARTIST, "Far Band");
        // The broken path makes the retriever throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
            new IllegalArgumentException("not audio"));
        final Audio572904 activity = start(host, new String[]{"http://127.0.0.1:9/song.mp3", "/sdcard/broken.mp3"},
            new String[]{"Remote", "Broken"}, new String[]{"A remote file", "A broken file"},
            new String[]{"stream", "stream"}).get();
        choose(activity, row, 6);
        host.settle();
        return info(activity);
    }

    @Test
    public void fileSongShowsItsTags() throws IOException {
        // Only title and artist are set, so album and year stay empty, and a "stream" row shows no
        // stats.
        assertEquals("Far Song|Far Band||||A remote file|", fileInfo(0));
    }

    @Test
    public void unreadableFileShowsJustItsDescription() throws IOException {
        // The failed read leaves the title as "(no title)" while the playlist's description still
        // shows.
        assertEquals("(no title)|||||A broken file|", fileInfo(1));
    }

    /** Track info of the row of a list with a stream whose server has stats and one whose server has none. */
    private static String liveInfo(final int row) throws IOException {
        final AppHost host = new AppHost();
        final HttpServer stats = serve("<html><body>12,1,30,100,9,128,Band, The - Song</body></html>",
            new CountDownLatch(0));
        // Every request to this server gets a 404; its null gate is never used.
        final HttpServer noStats = serve(null, null);
        try {
            final Audio572904 activity = start(host, new String[]{url(stats), url(noStats)},
                new String[]{"Live One", "Live Two"}, new String[]{"", ""}, new String[]{"live", "live"}).get();
            choose(activity, row, 6);
            host.settle();
            return info(activity);
        } finally {
            stats.stop(0);
            noStats.stop(0);
        }
    }

    @Test
    public void liveStreamShowsServerStats() throws IOException {
        // The expected text joins its lines with the platform line separator.
        final String lf = System.getProperty("line.separator");
        // Traced from the body "12,1,30,100,9,128,Band, The - Song": 12 listeners, status 1 shown
        // as online, peak 30, max 100, 9 unique, bitrate 128. The rest is the song title, which
        // keeps its own comma. The title text is the row title, a blank line and that song title,
        // while artist, album and year are hidden.
        assertEquals("Live One" + lf + lf + "Band, The - Song||||Status: online" + lf + "Listeners: 12 (9 unique)" + lf
            + "Peak listeners: 30" + lf + "Max listeners: 100" + lf + "Bitrate: 128 kbps||", liveInfo(0));
    }

    @Test
    public void liveStreamWithoutStatsPageShowsItsTitle() throws IOException {
        // The stats page answers 404, so only the row title shows and every other field is hidden.
        assertEquals("Live Two||||||", liveInfo(1));
    }

    @Test
    public void cancelledProgressDialogShowsNoInfo() throws IOException {
        final AppHost host = new AppHost();
        // A count of 1 holds the server's answer until the test releases it after cancelling.
        final CountDownLatch gate = new CountDownLatch(1);
        final HttpServer stats = serve("1,1,1,1,1,64,Late", gate);
        try {
            final Audio572904 activity = start(host, new String[]{url(stats)}, new String[]{"Live"},
                new String[]{""}, new String[]{"live"}).get();

            choose(activity, 0, 6);
            // The server's answer is still held, so the latest dialog here is the progress dialog.
            final Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            // Idling the main looper runs the cancel callbacks before the server is allowed to
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            gate.countDown();
            host.settle();

            // After the late answer arrives, no newer dialog was shown and the progress dialog
            // stays hidden, so the result is dropped.
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        } finally {
            // Counting down again is a no-op if already released. It keeps a failed test from
            // leaving the handler waiting up to 10 seconds.
            gate.countDown();
            stats.stop(0);
        }
    }
}
