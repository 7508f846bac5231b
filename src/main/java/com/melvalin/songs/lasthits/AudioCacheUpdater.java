/*
 * Handles SET_DOWNLOADED requests on the IntentService worker thread and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras. The map comes from AudioCacheService when that
 * file is registered there, and is otherwise read from disk or started empty. The entry's path,
 * pin and status are set in turn, then the whole map is saved.
 */
package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not the service's current one,
 * and saves that file. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * One flag per request, cancelled from onDestroy so that a running load or save stops.
     */
    private CancellableTask activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));

        // Any other action skips the work and reports ERROR.
        String result = "ERROR";
        if ("com.melvalin.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.melvalin.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.melvalin.songs.lasthits.extra.KEY");
            String path = intent.getStringExtra("com.melvalin.songs.lasthits.extra.PATH");

            activeTask = new CancelFlag();
            try {
                // The registered map of that file, else the file's saved map, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // A cancelled load still puts the entries read so far into the map; the
                        // check below then skips the update and the save.
                        map.load(this, fileName, activeTask);
                    } catch (FileNotFoundException e) {
                        // Not saved yet: the new map starts empty.
                    }
                }

                if (!activeTask.isCancelled()) {
                    map.setPath(key, path);
                    map.setPinned(key, true);
                    // Status is set last because setStatus is the only setter that notifies the
                    // map's status listener, which then finds path and pin already in place.
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.save(this, fileName, activeTask);
                }
                // An IOException from load or save skips this line and leaves ERROR.
                result = (activeTask.isCancelled() ? "CANCELLED" : "SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.melvalin.songs.lasthits.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        broadcaster.sendBroadcast(resultIntent);

        stopForeground(true);
    }
}
