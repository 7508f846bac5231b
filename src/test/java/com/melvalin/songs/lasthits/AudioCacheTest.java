/*
 * Drives the audio cache end to end through an AppHost. setUp clears the static map registry and
 * starts a local HttpServer with three paths. It also registers one receiver on the
 * LocalBroadcastManager for the cache, loader, saver, updater and downloader broadcasts, which
 * records each action's short name in seen and its Intent in intents at the same index. Most tests
 * save a four-song playlist, start Audio572904, select a row's context-menu group, let
 * host.settle() run the services and tasks, then check the broadcasts, the files on disk and the
 * saved map. Other tests queue a service Intent and run it by hand so that a download or load can
 * be held halfway. tearDown destroys the activity, then the cache service, and releases a held
 * reply before it stops the server.
 */
package com.melvalin.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: the row menu's cache actions against an HTTP server on 127.0.0.1,
 * and the cache services started by their Intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names; X adds "extra." for the extras the tests read.
     */
    private static final String PKG = "com.melvalin.songs.lasthits.";
    private static final String X = PKG + "extra.";
    /**
     * The map file the cache service saves to, as AudioCacheSaver.SAVED reports and loadMap reads
     * back.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Refilled with 7s in setUp; reply sends the first 1000 bytes apart from the rest, so the slow
     * path can stop between them.
     */
    private static final byte[] SONG = new byte[40000];
    /**
     * Row indexes, in the order startActivity lists the URIs.
     */
    private static final int SONG_ROW = 0, HTML_ROW = 1, GONE_ROW = 2, SLOW_ROW = 3;

    private AppHost host;
    private ActivityController<Audio572904> controller;
    private HttpServer server;
    private NetworkInfo network;
    /**
     * slowStarted opens once the slow reply has sent its first 1000 bytes, and slowRelease lets it
     * send the rest; a test that never opens slowRelease leaves that to tearDown.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    /**
     * Filled by startActivity and indexed by the row constants.
     */
    private final List<String> uris = new ArrayList<>();
    /** Broadcasts seen, as "AudioCache.DOWNLOADED", "FileDownloader.PROGRESS", ... */
    private final List<String> seen = new ArrayList<>();
    /**
     * Kept parallel to seen: last(name) finds the index in seen and returns the Intent at that
     * index.
     */
    private final List<Intent> intents = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // For example, PKG + "AudioCache.broadcast.DOWNLOADED" is recorded as
            // "AudioCache.DOWNLOADED".
            seen.add(intent.getAction().substring(PKG.length()).replace(".broadcast", ""));
            intents.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The registry is static: take out the maps of earlier tests.
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService.registerCacheMap("Audio572904_cache.dat", null);
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, which startActivity and cachedSong read back
        // from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        // Each exchange runs on a pool thread, so a slow reply blocked on slowRelease does not
        // hold up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        final IntentFilter filter = new IntentFilter();
        // An Intent whose categories are not all in the filter does not match, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR",
            "AudioCacheSaver.broadcast.SAVED",
            "AudioCacheUpdater.broadcast.SAVED", "FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
            "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(PKG + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        if (controller != null) {
            // controller is null when a test has already destroyed the activity itself, as
            // downloadGoesOnAfterTheScreenCloses does.
            controller.pause().stop().destroy();
        }
        // Takes the service's receivers out of the shared broadcast manager.
        host.service(new ComponentName(host.app, AudioCacheService.class)).onDestroy();
        // Frees a slow reply that is still waiting, so its server thread ends without sitting out
        // its 10 s wait.
        slowRelease.countDown();
        server.stop(0);
    }

    /** Sends the song; the slow one sends 1000 bytes, then waits for the test before the rest. */
    private void reply(final HttpExchange exchange, final String type, final boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The whole length is declared up front; on the slow path only the first 1000 bytes of it
        // arrive before the wait.
        exchange.sendResponseHeaders(200, SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(SONG, 0, 1000);
            out.flush();
            if (slow) {
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
            }
            out.write(SONG, 1000, SONG.length - 1000);
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    /** Saves a playlist of four remote songs and starts the activity, which loads it. */
    private Audio572904 startActivity() throws Exception {
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A port that was free a moment ago and is now closed, so the request for the Gone row
        // fails to connect.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        uris.addAll(Arrays.asList(base + "/song.mp3", base + "/page.html",
            "http://127.0.0.1:" + closedPort + "/gone.mp3", base + "/slow.mp3"));
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio572904/playlist_1012838_833090_572904";
        final Playlist playlist = builder.setTracks(uris.toArray(new String[0]),
            new String[]{"Song", "Page", "Gone", "Slow"}, new String[]{"a", "b", "c", "d"},
            new String[]{"stream", "stream", "stream", "stream"}).build();
        // Written under the file name that the playlist manager's load Intent uses, so the
        // activity opens with these four rows.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio572904_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        controller = Robolectric.buildActivity(Audio572904.class).setup();
        // Lets the loads that the activity starts finish before any row is used.
        host.settle();
        return controller.get();
    }

    /** Opens the row's context menu and selects its item of the group. */
    private void select(final Audio572904 activity, final int row, final int group) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list has no real window; measuring and laying it out at 480x800 creates the row
        // views that getChildAt reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the builder with the items the row adds to its context menu, as a long press
        // would, without showing any menu.
        list.getChildAt(row).createContextMenu(menu);
        for (int index = 0; index < menu.size(); index++) {
            final MenuItem item = menu.getItem(index);
            // The first item of the group is selected; if the row's menu has none, the test fails
            // below.
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no menu group " + group + " on row " + row);
    }

    private Intent last(final String name) {
        // lastIndexOf: when a test has seen several broadcasts of that name, the latest one is
        // used.
        final int index = seen.lastIndexOf(name);
        assertTrue(name + " not in " + seen, index >= 0);
        return intents.get(index);
    }

    private AudioCacheService cacheService() {
        return host.service(new ComponentName(host.app, AudioCacheService.class));
    }

    private static AudioCacheMap cacheMap(final String path, final String uri) {
        // Built with null, then marked as pinned, downloaded and stored at path, as a finished
        // download would leave the entry.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setPinned(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return map;
    }

    private AudioCacheMap loadMap(final String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // Reads a saved map file back from the app's files, with a new CancelFlag that nothing
        // sets.
        map.load(host.app, fileName, new CancelFlag());
        return map;
    }

    private void setOnline(final boolean online) {
        final ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call remembers the shadow's default network, so that setOnline(true) can bring
        // it back after going offline.
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        // A null active network is how the app sees being offline here.
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void downloadAndPlayWritesTheFileSavesTheMapAndPlaysIt() throws Exception {
        final Audio572904 activity = startActivity();
        // Group 11 is the item that downloads the row and then plays it, as the player check at
        // the end of the test shows.
        select(activity, SONG_ROW, 11);
        host.settle();

        final String path = last("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(new File(path).toPath())));
        assertFalse(new File(path + ".part").exists());
        assertTrue(seen.containsAll(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
            "FileDownloader.DOWNLOADED", "AudioCacheSaver.SAVED")));
        // The last PROGRESS broadcast reports all 40000 bytes.
        assertEquals(SONG.length, last("FileDownloader.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(CACHE, last("AudioCacheSaver.SAVED").getStringExtra(X + "FILENAME"));

        // Read from the saved file rather than from the service, so this checks what reached disk.
        final AudioCacheMap saved = loadMap(CACHE);
        assertTrue(saved.isCached(uris.get(SONG_ROW)));
        assertEquals(path, saved.getFilePath(uris.get(SONG_ROW)));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uris.get(SONG_ROW)));

        // The autoplay PendingIntent started the player, on the downloaded file.
        final AudioService player = host.service(new ComponentName(host.app, AudioService.class));
        assertEquals(uris.get(SONG_ROW), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        final Audio572904 activity = startActivity();
        // Group 12 starts a download; its Intent stays queued because nothing settles here.
        select(activity, SLOW_ROW, 12);
        // Run the downloader by hand: settling would wait for the whole download.
        final Intent download = shadowOf(host.app).getNextStartedService();
        final Service downloader = host.service(download.getComponent());
        // From here the download proceeds without the test's help; slowStarted shows that it has
        // begun reading the slow reply.
        downloader.onStartCommand(download, 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // Group 13 on the same row queues the downloader's CANCEL Intent, which is taken off the
        // queue and checked next.
        select(activity, SLOW_ROW, 13);
        final Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel reaches the same downloader while the reply is still held, before the rest of
        // the body can arrive.
        downloader.onStartCommand(cancel, 0, 2);
        slowRelease.countDown();
        host.settle();

        // The target path comes from the CANCELLED broadcast; neither the file nor its .part file
        // may remain.
        final String path = last("FileDownloader.CANCELLED").getStringExtra(X + "TO_PATH");
        assertFalse(seen.contains("FileDownloader.DOWNLOADED"));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.Status.CANCELLED, cacheService().getItem(uris.get(SLOW_ROW)).status);
    }

    @Test
    public void refusedTypeAndUnreachableServerEndInErrorAndOfflineStartsNothing() throws Exception {
        final Audio572904 activity = startActivity();
        // The server answers with text/html, and the downloader's ERROR message names that type.
        select(activity, HTML_ROW, 12);
        host.settle();
        assertTrue(last("FileDownloader.ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(last("FileDownloader.ERROR").getStringExtra(X + "TO_PATH")).exists());

        // Cleared so that last() and contains() below only see the second download.
        seen.clear();
        intents.clear();
        select(activity, GONE_ROW, 12);
        host.settle();
        assertEquals(uris.get(GONE_ROW), last("FileDownloader.ERROR").getStringExtra(X + "FROM_URI"));
        assertTrue(seen.contains("AudioCache.ERROR"));
        // Both failed rows stay in the ERROR state in the cache service.
        assertEquals(CacheItem.Status.ERROR, cacheService().getItem(uris.get(HTML_ROW)).status);
        assertEquals(CacheItem.Status.ERROR, cacheService().getItem(uris.get(GONE_ROW)).status);

        setOnline(false);
        // No settle is needed: offline, the select queues no service Intent at all.
        select(activity, SONG_ROW, 12);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(cacheService().hasItem(uris.get(SONG_ROW)));
    }

    /** Puts the song of SONG_ROW in the saved cache, downloaded before; returns its file. */
    private File cachedSong() throws IOException {
        // Reports external storage as mounted before the song is written into the map's directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File file = new File(new AudioCacheMap(null).getDirectory(), "song.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The saved entry uses the same URI as the playlist's song row, so the load at start finds
        // it cached.
        cacheMap(file.getAbsolutePath(), base + "/song.mp3").save(host.app, CACHE, new CancelFlag());
        return file;
    }

    @Test
    public void downloadAndPlayOfACachedSongPlaysItsFile() throws Exception {
        cachedSong();
        select(startActivity(), SONG_ROW, 11);
        host.settle();

        final AudioService player = host.service(new ComponentName(host.app, AudioService.class));
        assertEquals(uris.get(SONG_ROW), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAfterOneOfACachedSongIsSavedAndEndsTheNotification() throws Exception {
        cachedSong();
        final Audio572904 activity = startActivity();
        // After a download of a song that is already cached, the service has left the foreground.
        select(activity, SONG_ROW, 12);
        host.settle();
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
        // Released first, so the slow download runs straight through during settle.
        slowRelease.countDown();
        select(activity, SLOW_ROW, 12);
        host.settle();

        // The second download reached the saved map, and the foreground has ended again.
        assertTrue(loadMap(CACHE).isCached(uris.get(SLOW_ROW)));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void downloadGoesOnAfterTheScreenCloses() throws Exception {
        final Audio572904 activity = startActivity();
        // Released before the download starts, so it can finish after the screen has gone.
        slowRelease.countDown();
        select(activity, SLOW_ROW, 12);
        controller.pause().stop().destroy();
        controller = null;
        // With the activity gone, the cache service loses its last client; the host destroys it
        // only if it was never started, so a started download carries on.
        host.unbound(new ComponentName(host.app, AudioCacheService.class));
        host.settle();

        assertTrue(loadMap(CACHE).isCached(uris.get(SLOW_ROW)));
    }

    @Test
    public void deleteRemovesTheDownloadedFileOnlyWhenOnline() throws Exception {
        final File file = cachedSong();
        final Audio572904 activity = startActivity();
        // The saved map was loaded at start, so the service already counts the song as cached.
        assertTrue(cacheService().isCached(uris.get(SONG_ROW)));

        setOnline(false);
        // Offline, group 19 on the row leaves the file where it is.
        select(activity, SONG_ROW, 19);
        host.settle();
        assertTrue(file.exists());

        setOnline(true);
        // Back online, the same item deletes the file, broadcasts its path and returns the item to
        // READY.
        select(activity, SONG_ROW, 19);
        host.settle();
        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), last("AudioCache.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(cacheService().isCached(uris.get(SONG_ROW)));
        assertEquals(CacheItem.Status.READY, cacheService().getItem(uris.get(SONG_ROW)).status);
    }

    @Test
    public void oldCacheFileIsMergedOnceAndSavedOnlyIfChanged() throws Exception {
        // A map saved under the activity's older file name, with one entry that is not in the
        // playlist.
        cacheMap("/sdcard/old.mp3", "http://old/old.mp3").save(host.app, "Audio572904_cache.dat", new CancelFlag());
        startActivity();
        // The service loaded the old file at start, and that file is gone afterwards.
        assertEquals("Audio572904_cache.dat", last("AudioCache.LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(host.app.getFileStreamPath("Audio572904_cache.dat").exists());

        final Intent save = new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
            .putExtra(X + "ONLY_IF_CHANGED", true);
        // The first save with ONLY_IF_CHANGED writes, because the merge changed the map, as the
        // single SAVED count shows.
        host.app.startService(save);
        host.settle();
        assertEquals(1, seen.stream().filter("AudioCacheSaver.SAVED"::equals).count());
        // The merged entry now lives in CACHE.
        assertEquals("/sdcard/old.mp3", loadMap(CACHE).getFilePath("http://old/old.mp3"));

        // Nothing changed since: no second save; a new activity doesn't merge again.
        host.app.startService(save);
        controller.pause().stop().destroy();
        seen.clear();
        // The cache service still holds its map, so the new activity's start runs no loader and
        // the merged entry is still cached.
        controller = Robolectric.buildActivity(Audio572904.class).setup();
        host.settle();
        assertFalse(seen.contains("AudioCacheSaver.SAVED"));
        assertFalse(seen.contains("AudioCacheLoader.LOADED"));
        assertTrue(cacheService().isCached("http://old/old.mp3"));
    }

    @Test
    public void loaderReportsNoNameAMissingFileAndACancelledLoad() throws Exception {
        // With no FILENAME extra the loader reports ERROR; with a name that does not exist it
        // reports FILE_NOT_FOUND, and the list shows that order.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class));
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "missing.dat"));
        host.settle();
        assertEquals(Arrays.asList("AudioCacheLoader.ERROR", "AudioCacheLoader.FILE_NOT_FOUND"), seen);
        assertEquals("missing.dat", last("AudioCacheLoader.FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));

        // A pipe as the cache file holds the load until the cancel has arrived.
        final File pipe = host.app.getFileStreamPath("pipe.dat");
        pipe.getParentFile().mkdirs();
        // A named pipe made with the system's mkfifo command, which must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "pipe.dat"));
        // Taken off the queue and run by hand, so that settle does not wait for a load the pipe
        // holds.
        final Intent load = shadowOf(host.app).getNextStartedService();
        final Service loader = host.service(load.getComponent());
        loader.onStartCommand(load, 0, 1);
        // Reflection on the service's mServiceLooper field gives the thread that runs the load,
        // which is joined below.
        final Thread worker = ReflectionHelpers.<Looper>getField(loader, "mServiceLooper").getThread();
        // Opening a FIFO for writing blocks until a reader has opened it, so the open runs on its
        // own thread while the loader opens the pipe.
        final Future<FileOutputStream> writer = Executors.newSingleThreadExecutor()
            .submit(() -> new FileOutputStream(pipe));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);
        // Bytes that end the load's wait once they are written, after the cancel.
        data.writeInt(1);
        data.writeInt(1);
        data.writeUTF("http://a/a.mp3");
        try (OutputStream out = writer.get(10, TimeUnit.SECONDS)) {
            loader.onStartCommand(new Intent(PKG + "AudioCacheLoader.action.CANCEL", null, host.app,
                AudioCacheLoader.class).putExtra(X + "TIMESTAMP", 1L), 0, 2);
            // The cancel's stopSelf destroys the service while the load still waits.
            loader.onDestroy();
            // Writing only now lets the held read go on, after the cancel and the destroy.
            out.write(bytes.toByteArray());
        }
        // Waits for the worker to finish the load it can now complete, for at most 10 s.
        worker.join(10000);
        host.settle();
        assertEquals("pipe.dat", last("AudioCacheLoader.CANCELLED").getStringExtra(X + "FILENAME"));
        // The cancelled load left no map registered under the pipe's name.
        assertNull(AudioCacheService.getCacheMap("pipe.dat"));
    }

    @Test
    public void loaderCancelIsNoLoadRequest() throws Exception {
        // A CANCEL that arrives before any load is not treated as a load: the only broadcast is
        // the missing file's, with no ERROR for the missing name.
        host.app.startService(new Intent(PKG + "AudioCacheLoader.action.CANCEL", null, host.app,
            AudioCacheLoader.class));
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", "missing.dat"));
        host.settle();
        assertEquals(Arrays.asList("AudioCacheLoader.FILE_NOT_FOUND"), seen);
    }

    @Test
    public void updaterRecordsADownloadInTheMapOfItsFile() throws Exception {
        // other.dat holds one downloaded entry before the updater runs.
        cacheMap("/sdcard/a.mp3", "http://a/a.mp3").save(host.app, "other.dat", new CancelFlag());
        // The Intent names the map file to change, and the key and path to record in it.
        host.app.startService(new Intent(PKG + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app,
            AudioCacheUpdater.class).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(X + "KEY", "http://b/b.mp3").putExtra(X + "PATH", "/sdcard/b.mp3"));
        host.settle();

        assertEquals("http://b/b.mp3", last("AudioCacheUpdater.SAVED").getStringExtra(X + "KEY"));
        final AudioCacheMap map = loadMap("other.dat");
        // The earlier entry survives next to the new one.
        assertTrue(map.isCached("http://a/a.mp3"));
        assertTrue(map.isCached("http://b/b.mp3"));
        assertEquals("/sdcard/b.mp3", map.getFilePath("http://b/b.mp3"));
    }
}
