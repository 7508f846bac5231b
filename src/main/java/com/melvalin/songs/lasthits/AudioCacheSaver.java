/*
 * Saves one registered cache map to its app file on the IntentService worker thread and reports
 * how it went as a local broadcast. onHandleIntent looks the map up by the FILENAME extra and
 * hands a new cancel flag to AudioCacheMap.save. onDestroy cancels that flag, so an interrupted
 * save leaves the previous file in place. The result action ends in SAVED, CANCELLED or ERROR, and
 * foregroundNotification is reused by AudioCacheUpdater.
 */
package com.melvalin.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered with AudioCacheService under FILENAME to that app file.
 * Started with startForegroundService, so it runs in the foreground while it saves.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set for each save in onHandleIntent and cancelled from onDestroy, which makes save stop
     * between entries and drop its temporary file.
     */
    private CancellableTask activeTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Goes to the foreground before any work, as a service started for the foreground must do.
        startForeground(R.id.audio_cache_save_notification,
                foregroundNotification(this, R.string.audio_cache_saving));

        String fileName = intent.getStringExtra("com.melvalin.songs.lasthits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when no map is registered under the file name or when save throws.
        String result = "ERROR";
        if (map != null) {
            activeTask = new CancelFlag();
            try {
                map.save(this, fileName, activeTask);
                // A cancelled save returns normally, so only the flag can tell CANCELLED from
                // SAVED.
                result = (activeTask.isCancelled() ? "CANCELLED" : "SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent("com.melvalin.songs.lasthits.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied so a receiver can match the result to its
        // request; FILENAME is then set again from the value read above.
        resultIntent.putExtras(intent);
        resultIntent.putExtra("com.melvalin.songs.lasthits.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(resultIntent);

        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * The notification the cache services show while they run in the foreground, on the
     * "audio_cache" channel (created here if AudioCacheService hasn't made it yet).
     */
    static Notification foregroundNotification(Service service, int textId) {
        // Notification channels exist only from API 26; on earlier releases the builder's channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once, with low importance and no badge, so the
            // notification makes no sound.
            if (manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }

        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
