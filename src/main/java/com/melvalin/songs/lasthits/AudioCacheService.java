/*
 * A background service keeps a map of cached audio items for the active cache file and coordinates
 * the helper services that download files, save maps, load maps and update cache files that are
 * not current. Requests arrive as start commands or through bound method calls. The helpers report
 * back as local broadcasts, which four inner receivers turn into map status changes and then
 * re-announce as AudioCache broadcasts. activeDownloads and pendingDownloads track outstanding
 * downloads: the service runs in the foreground while they are active, and when the count drops to
 * zero it saves the map if anything changed and leaves the foreground. The static cacheMaps
 * registry lets the saver and loader reach a map by file name, and savingFile, loadingFile and
 * queuedFile keep saves and loads for the same file from overlapping.
 */
package com.melvalin.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheListener
{
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager; onCreate
     * registers only null ones and onDestroy unregisters and nulls them again.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose map is currentMap, empty until switchToFile runs. Downloads are
     * tagged with it, so the downloader receiver can tell whether a result belongs to the current
     * map.
     */
    String currentFile = "";
    /**
     * Each holds the name of the file whose save or load is running, or an empty string when none
     * is. They start as null until onCreate clears them. The receivers ignore results whose
     * FILENAME does not match them, and startSave and loadFile refuse to start a second run for
     * the same name.
     */
    private String savingFile, loadingFile;
    /**
     * A file to load once the running save ends, whether it succeeds, is cancelled or fails; it is
     * cleared as soon as loadFile starts it or its load completes.
     */
    private String queuedFile = "";
    /**
     * Wall-clock milliseconds. lastActivityTime is stamped on every status change and after a load
     * or merge, and lastSaveTime is stamped when a SAVED result arrives. hasUnsavedChanges
     * compares the two.
     */
    private long lastSaveTime;
    private long lastActivityTime;
    /**
     * Count of downloads in flight. It goes up once per download started in downloadWithOptions
     * and down on terminal results for handled or pending keys. It is clamped at zero, and
     * reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;

    /**
     * Static, so it outlives any single service instance. It is created lazily as a
     * ConcurrentHashMap because the saver and loader services read it by file name through
     * getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry for the name, and any other
     * map replaces whatever was registered under it.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(file, map);
                } else {
                    AudioCacheService.cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Reads the boolean "notfound_" plus the file name from the private "AudioCacheService"
     * preferences. It returns false for an empty name or a flag that was never written. The name
     * must be non-null, because length() is called on it first.
     */
    static boolean isNotFound(Context context, String file) {
        int len = file.length();
        boolean found = false;

        if (len > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                found = settings.getBoolean("notfound_" + file, false);
            }
        }

        return found;
    }

    /**
     * Sets the not-found flag for a non-empty name. apply() writes it asynchronously, and no code
     * shown here ever clears the flag.
     */
    private static void markNotFound(Context context, String file) {
        int len = (file != null ? file.length() : 0);

        if (len > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // Saves the current map if it changed since the last save.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, currentMap);
        }
    }

    /**
     * The intent carries only the file name, so the map is registered first so AudioCacheSaver can
     * fetch it with getCacheMap. A request for the file already being saved is dropped, not
     * queued. savingFile is set before the start and cleared by AudioCacheSaverReceiver.
     * ContextCompat.startForegroundService is used so the saver can start while the app is in the
     * background on API 26 and later.
     */
    private void startSave(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(file, map);

            intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", file);

            savingFile = file;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String file) {
        AudioCacheMap map = null;

        if (file != null && file.length() > 0) {
            if (AudioCacheService.cacheMaps != null) {
                map = AudioCacheService.cacheMaps.get(file);
            }
        }

        return map;
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true; a later
     * SAVED arriving at 6000 ms makes it false again.
     */
    private boolean hasUnsavedChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Attached to every map this service makes current. Each status change stamps
     * lastActivityTime, which marks the map as unsaved, re-broadcasts STATUS_CHANGE and forwards
     * the change to externalStatusListener when one is set. onDestroy detaches maps by comparing
     * against this exact instance.
     */
    private AudioCacheListener.AudioCacheStatusListener statusListener =
        new AudioCacheListener.AudioCacheStatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.Status status) {
                lastActivityTime = System.currentTimeMillis();

                broadcastStatus(key, status);

                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChanged(key, status);
                }
            }
        };

    /**
     * Maps report file deletions here. A success becomes a DELETED broadcast; a failure becomes an
     * ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public final void onDeleteResult(String fromUri, String toPath, boolean success) {
                    if (success) {
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            };

    /**
     * The field initializer runs before onCreate, so onCreate normally finds a usable map and only
     * attaches statusListener. onDestroy sets this to null, which is why every public accessor
     * below checks for null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(deleteListener); // Active cache.

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates change only the text and progress bar of the same
     * ongoing notification on the "audio_cache" channel. setOnlyAlertOnce keeps the repeated
     * notify calls silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory("service")
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * An ArraySet is created on the first add. Adding a key that is already present changes
     * nothing. The receivers set the field back to null whenever it empties, so null means nothing
     * is pending.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Source URIs of downloads started here or reported DOWNLOADING for the current map.
     * Membership decides whether a terminal result may decrement activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * The broadcast manager is fetched first because every registration below uses it. The
     * notification channel must exist before downloadWithOptions calls startForeground.
     */
    public @Override void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From API 26 a notification needs an existing channel. This one uses low importance, is
        // hidden on the lock screen and has no badge, lights or vibration, to suit a silent
        // progress notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Only initialize if necessary.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(deleteListener);
        }

        // From here on, status changes on the current map mark activity and are broadcast.
        currentMap.statusListener = statusListener;

        // One receiver handles all five downloader actions. The DEFAULT category in the filter
        // accepts intents that carry that category or no category at all.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melvalin.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melvalin.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melvalin.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melvalin.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // An empty string marks that no save is running, and matches the value onDestroy
                // restores.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so this instance no longer reacts to
     * any result. Once the receivers are gone, the saved map stays reachable through cacheMaps
     * even though currentMap is nulled below.
     */
    public @Override void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFile before saveIfChanged matters, because startSave refuses a file
            // equal to savingFile and would otherwise skip the final save of a file whose earlier
            // save was still running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Maps stay in the static registry after the service dies, so their callbacks must not
        // point back into this destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        // So are those of the maps it switched away from.
        if (cacheMaps != null) {
            // Only maps wired to this instance's statusListener are detached, matched by identity,
            // which covers maps left behind by earlier switchToFile calls.
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }

        // After this, the public accessors return their empty defaults instead of touching a map.
        currentMap = null;

        super.onDestroy();
    }

    public @Override void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, so every start intent must carry an action.
     * START_NOT_STICKY means the system will not recreate the service after killing it just to
     * redeliver work.
     */
    public @Override int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.START")) {
            // Nothing to do beyond starting the service.
        } else if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSave
            // ignores the request.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true.
            // Without it, the save always runs.
            if (!intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFileToCache(file);
            }
        } else if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            // loadFile ignores an empty name and a file that is already being loaded.
            loadFile(file);
        } else if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");
            boolean overwriteExisting = intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", false);
            // The autoplay intent is optional, and downloadWithOptions sends it only when autoplay
            // is also true and the file is found already cached.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY_INTENT");

            downloadWithOptions(fromUri, overwriteExisting, autoplay, autoplayIntent);
        } else if (action.equals("com.melvalin.songs.lasthits.AudioCache.action.DELETE")) {
            // The accepted flag from deleteCached is discarded; outcomes reach listeners as
            // DELETED or ERROR broadcasts.
            deleteCached(intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    public @Override void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind gets a new LocalBinder that hands callers this instance for direct method calls.
     */
    public @Override IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    public @Override boolean onUnbind(Intent intent) {
        return true;  // true==rebind next time it's used.
    }

    /**
     * Applies downloader results to the current map. A result counts as handled when it is tagged
     * with currentFile. Otherwise it is still applied if the current map already has the key, and
     * a DOWNLOADED result that is not handled is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFile "a.cache", a result tagged "a.cache" is handled, while one
            // tagged "b.cache" or carrying no tag is not.
            final boolean handled = (filename != null) && filename.equals(currentFile);

            if ("com.melvalin.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (handled || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.melvalin.songs.lasthits.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Recording the key here lets later terminal results for it count against
                        // activeDownloads, even when they are not tagged with currentFile.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.melvalin.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (handled || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.melvalin.songs.lasthits.extra.TO_PATH");

                        // Pinning is set on download and cleared by deleteCached when the file is
                        // removed.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is sent once after the download. A
                        // CanceledException, raised when its sender has cancelled it, is ignored
                        // so the rest of the bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) { }
                            }
                        }

                        // This must be computed before the key is removed below, because
                        // isPendingDownload would return false afterwards.
                        boolean decrement = handled || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear of the download before the count and the save are
                        // updated.
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active, the first result drops the count to
                        // 1, and the second drops it to 0, which saves the map if it changed and
                        // removes the foreground notification. Clamping keeps surplus results from
                        // driving the count negative.
                        if (decrement) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the block above already updated the current map, as long
                    // as the result was tagged with a different cache file. In that case both the
                    // current map and the updater see the download.
                    if (!handled) {
                        final String toPath = intent.getStringExtra("com.melvalin.songs.lasthits.extra.TO_PATH");

                        if (filename != null && filename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    // Hand the download over to the updater for a cache file that is not the current one.

                                    Intent serviceIntent = new Intent("com.melvalin.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                      getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All original extras, including the autoplay ones, are
                                        // copied first; the three puts below then set the file
                                        // name, key and path the updater reads.
                                        serviceIntent.putExtras(intent.getExtras());
                                    }

                                    serviceIntent.putExtra("com.melvalin.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
                                    serviceIntent.putExtra("com.melvalin.songs.lasthits.extra.KEY", fromUri);
                                    serviceIntent.putExtra("com.melvalin.songs.lasthits.extra.PATH", toPath);

                                    // Started as a foreground service so the updater can begin
                                    // while the app is in the background.
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.melvalin.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (handled || currentMap.hasItem(fromUri)) {
                        // Both values default to 0 when missing. Example: a total of 4,000,000
                        // bytes and progress of 1,000,000 draws a bar at 25%.
                        final long progress = intent.getLongExtra("com.melvalin.songs.lasthits.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.melvalin.songs.lasthits.extra.TOTAL_BYTES", 0);

                        final String path = intent.getStringExtra("com.melvalin.songs.lasthits.extra.TO_PATH");
                        String displayName = "";

                        // Keeps the text after the last '/', or after the last '\\' if there is no
                        // '/'. Example: "/data/audio/song.mp3" shows "song.mp3", a path with
                        // neither separator is shown whole, and a null path shows nothing.
                        if (path != null) {
                            int start = path.lastIndexOf('/');

                            if (start < 0) {
                                start = path.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                displayName = path.substring(start + 1);
                            } else {
                                displayName = path;
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();

                        Notification notification = builder.setContentText(displayName)
                                                            .setProgress((int) total, (int) progress, false)
                                                            .build();
                        // The same id as startForeground, so each update replaces the foreground
                        // notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.melvalin.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (handled || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // As with DOWNLOADED, only handled or pending keys decrement the count, so
                        // results for downloads this instance never tracked leave activeDownloads
                        // alone.
                        if (handled || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.melvalin.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (handled || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A message from the downloader is forwarded with the source URI. Without
                        // one, broadcastError sends a generic error that has an empty FILE.
                        String errorMessage = intent.getStringExtra("com.melvalin.songs.lasthits.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.melvalin.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.melvalin.songs.lasthits.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (handled || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * All three outcomes are acted on only when they name the file in savingFile, and each clears
     * savingFile and then starts any queued load. Only SAVED stamps lastSaveTime, so after a
     * cancel or an error the map still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFile = "";

                    // Now that saving has finished, load the queued file.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile already clears queuedFile when the names match; the assignment
                        // below also clears it when loadFile skipped the request.
                        loadFile(queuedFile);

                        queuedFile = "";
                    }
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);

                        queuedFile = "";
                    }
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. In merge mode, a loaded file is folded into the current map and
     * then removed. In a normal load, the current file's map becomes active. Errors in merge mode
     * are only recorded or ignored, never broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge mode ignores a file equal to currentFile, and a name with no
                    // registered map; in both cases no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                        boolean activated = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;

                                // If both are populated, and if it's not the map to merge with itself, take on the
                                // best of both sets.
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }

                                currentMap = map;

                                // Registering the merged map under currentFile replaces the old
                                // entry, so the next save of currentFile writes the combined
                                // items. If currentFile is empty, registerCacheMap ignores the
                                // call.
                                registerCacheMap(currentFile, currentMap);

                                activated = true;

                                // The merged file is no longer needed on disk.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });

                                    deleteTask.execute(path);
                                }

                                // Records that this source file is gone, since its contents now
                                // live in the current map.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The merged map is now reachable only under currentFile.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }

                        if (activated) {
                            // Stamping activity marks the merged map as unsaved, so the next
                            // saveIfChanged writes it out.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A load result for a file that is no longer current is ignored here.
                        // switchToFile picks up the map registered under the name and merges the
                        // previous map into it. loadingFile is cleared only afterwards, so if
                        // switchToFile finds no map, its own loadFile call is refused by the
                        // same-name guard and no reload loop starts.
                        switchToFile(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                // In merge mode, a missing file is only flagged, with no broadcast and no change
                // to loadingFile. Otherwise it is reported as an error when it matches the load in
                // progress.
                if (intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");

                // Merge-mode errors are dropped silently, and so is an error for a file other than
                // the one loading.
                if (!intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that were forwarded because they belonged to
     * another cache file. SAVED always ends in a DOWNLOADED broadcast, while CANCELLED and ERROR
     * only adjust the counters and send nothing to listeners.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.melvalin.songs.lasthits.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.melvalin.songs.lasthits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The autoplay intent arrives here because the forwarded request copied
                        // every extra of the original download result.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only pending keys decrement activeDownloads; a key this instance never
                    // tracked still produces a DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.melvalin.songs.lasthits.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.melvalin.songs.lasthits.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast from this service stays inside the process, so the
     * broadcast methods below must not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The status travels as the enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatus(String fileUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.STATUS", status.name());
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILE", fileUri);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", fileUri);
        intent.putExtra("com.melvalin.songs.lasthits.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage, but carries an empty FILE and no
     * ERROR_MESSAGE, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * TO_PATH is null when the downloader's broadcast did not include one.
     */
    final void broadcastDownloading(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", fileUri);
        intent.putExtra("com.melvalin.songs.lasthits.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", fileUri);
        intent.putExtra("com.melvalin.songs.lasthits.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for cancelled saves and for cancelled loads; only the FILENAME identifies which
     * file it concerns.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * loadingFile is set before the loader starts, so a second request for the same file made in
     * the meantime is ignored. A matching queuedFile is cleared so that a later save result does
     * not load it twice.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", file);

                loadingFile = file;

                startService(intent);

                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, even if the name differs from currentFile;
     * startSave registers the map under that name as well.
     */
    final void saveFileToCache(String file) {
        startSave(file, currentMap);
    }

    /**
     * Receives every status change after it has been broadcast, and is checked for null before
     * each call.
     */
    private AudioCacheListener.AudioCacheStatusListener externalStatusListener;

    // Makes the map of the given file current, optionally merging the previous map into it.
    final void switchToFile(String file, boolean saveChanges) {
        // With no registered map, an empty map is made current and registered, and a load is
        // started; the LOADED broadcast later calls this again, which then finds a registered map.
        // With saveChanges false, the previous map's items are not carried over, but that map
        // stays registered under its own name.
        AudioCacheMap map = getCacheMap(file);

        if (map == null) {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusListener = statusListener;

            registerCacheMap(file, currentMap);

            loadFile(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // If both are populated, and if it's not the map to merge with itself, take on the best of both sets.
            if (saveChanges && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }

            currentMap = map;
        }

        // currentFile is set last, even when a load was only just started, so the LOADED result
        // for this name passes the currentFile check in the loader receiver.
        currentFile = file;
    }

    /**
     * Safe to call with a null key or when nothing is pending; both give false.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean download(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, when the file is already cached on disk,
     * or when a new download starts. It returns false when there is no map, the URI is empty, or
     * the device is offline. startForeground runs before anything else because a service started
     * with startForegroundService must enter the foreground promptly. Every early exit leaves the
     * foreground again only when no other download is active.
     */
    public final boolean downloadWithOptions(final String fromUri, final boolean overwriteExisting, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;  // Download is already in progress.
        }

        Notification notification = getNotificationBuilder().setContentText("").build();

        startForeground(R.id.audio_download_notification, notification);

        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // An item the map calls cached but whose file is gone from disk falls through and
                // is downloaded again.
                if (!overwriteExisting && currentMap.isCached(fromUri)) {
                    String filePath = currentMap.getFilePath(fromUri);
                    File file = new File(filePath);

                    if (file.exists()) {
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);

                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.melvalin.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedIntent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", fromUri);
                        cachedIntent.putExtra("com.melvalin.songs.lasthits.extra.TO_PATH", filePath);

                        broadcastManager.sendBroadcast(cachedIntent);

                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) { }
                        }

                        if (activeDownloads == 0) {
                            stopForeground(true);
                        }

                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected()) {
                    currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    File dir = new File(currentMap.getDirectory());
                    // The result is not checked; if the directory already exists, that is fine.
                    dir.mkdirs();

                    final String toPath = currentMap.allocatePath(fromUri);
                    currentMap.setPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melvalin.songs.lasthits.extra.FROM_URI", fromUri);
                    // The path is read back from the map after setPath, so the downloader receives
                    // whatever the map stored for this key.
                    intent.putExtra("com.melvalin.songs.lasthits.extra.TO_PATH", currentMap.getFilePath(fromUri));
                    intent.putExtra("com.melvalin.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY", autoplay);
                    // If currentFile changes before the result arrives, the result no longer
                    // counts as handled and is forwarded to AudioCacheUpdater.
                    intent.putExtra("com.melvalin.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melvalin.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.melvalin.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.melvalin.songs.lasthits.extra.OVERWRITE", false);
                    ArrayList<String> strings = new ArrayList<String>();
                    strings.add("text/html");
                    intent.putStringArrayListExtra("com.melvalin.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", strings);

                    // LocalBroadcastManager delivers broadcasts later on the main thread, so the
                    // count and the pending set are both updated before any result for this
                    // download can be handled.
                    activeDownloads++;
                    startService(intent);

                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        if (activeDownloads == 0) {
            stopForeground(true);
        }

        return false;
    }

    /**
     * Returns true once the request is accepted: a map exists, the key is non-empty, the device is
     * online and the map lists the item as cached. That holds even when the stored path is empty
     * and nothing is done. A file missing on disk is unpinned and set READY at once, without a
     * DELETED broadcast.
     */
    public final boolean deleteCached(final String key) {
        boolean accepted = false;

        if (currentMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentMap.isCached(key)) {
                    final String filePath = currentMap.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The map is kept, as the service may be gone when the delete ends.
                            final AudioCacheMap map = currentMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        // Runs after the delete task ends. Success unpins the item
                                        // and returns it to READY before announcing the deletion;
                                        // failure reports a localized message naming the path.
                                        map.setPinned(key, false);
                                        map.setStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });

                            deleteTask.execute(filePath);
                        } else {
                            currentMap.setPinned(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    accepted = true;
                }
            }
        }

        return accepted;
    }

    /**
     * These setters delegate to the current map and do nothing after onDestroy has cleared it.
     */
    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(key, pinned);
        }
    }

    /**
     * These getters delegate to the current map. Once it is null, they return CacheItem.empty(),
     * false or an empty path instead.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }

        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (currentMap != null) {
            return currentMap.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }

        return false;
    }

    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }

        return "";
    }
}
