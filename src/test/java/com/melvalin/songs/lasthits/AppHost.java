package com.melvalin.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the app under Robolectric: hands the bound services' binders to bindService,
 * runs every Intent the app starts in its service, and waits for the services' and tasks' background work.
 * Every MediaPlayer data source is taken as a playable 3 s track.
 */
final class AppHost {
    /**
     * The application Robolectric sets up for the running test; services, intents and bindings all
     * go through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Intent cacheBindIntent = new Intent(app, AudioCacheService.class);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> started = new HashSet<>();
    /**
     * Tasks handed to taskThread that have not finished yet; settle() waits while this is above
     * zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * One thread runs every AsyncTask's background work in turn, off the main looper that settle()
     * drives.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    /**
     * Grows across all services, so each onStartCommand gets a new id: 1, 2, 3, ...
     */
    private int startId;

    AppHost() {
        // Statics outlive a test under Robolectric: each test starts from a new process's state.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio572904_PlaylistManager.setCurrentPlaylist(null);
        // Every data source is 3000 ms long and ready with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before it is queued, so settle() never sees zero between execute and the
            // task's start.
            runningTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // Both services are created here, and their binders are registered before the app first
        // binds.
        bindable(new Intent("com.melvalin.songs.lasthits.audio.action.START", null, app, AudioService.class));
        bindable(cacheBindIntent);
    }

    /**
     * Creates the service now and registers its onBind binder for this exact Intent; bindService
     * only finds it for an Intent that filterEquals this one.
     */
    private void bindable(final Intent intent) {
        final Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
    }

    /**
     * One controller per class name: the first call creates the service, so onCreate runs, and
     * later calls return the same instance until unbound() removes it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());

        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }

        return (T) controller.get();
    }

    /**
     * Runs the app until nothing is left to do: main looper, started services, their worker threads, tasks.
     */
    void settle() {
        // At most 200 rounds: an app that keeps making new work ends in the exception below
        // instead of hanging the test.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services too; Android starts nothing for it.
                if (intent.filterEquals(cacheBindIntent)) {
                    continue;
                }
                final Service service = service(intent.getComponent());
                started.add(intent.getComponent().getClassName());
                // Delivered straight to the same service instance, as Android does for a running
                // service.
                service.onStartCommand(intent, 0, ++startId);
                busy = true;
            }

            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                final ShadowPausedLooper shadow = (ShadowPausedLooper) shadowOf(looper);

                // The main looper was idled at the top of the round; only live worker threads with
                // queued messages count as work.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadow.isIdle()) {
                    shadow.idle();
                    busy = true;
                }
            }

            // Polls every 5 ms with no time limit, so a task that never ends holds settle()
            // forever.
            while (runningTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            // A round that did work runs again, because that work may have queued more.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /**
     * The service's last client has unbound: Android destroys it unless it was started.
     */
    void unbound(final ComponentName component) {
        // A service that was ever started stays; a bound-only one is destroyed and dropped, so the
        // next service() call creates a new instance.
        if (!started.contains(component.getClassName())) {
            services.remove(component.getClassName()).destroy();
        }
    }

    /**
     * Lets the given time pass on the main looper (players' preparation and completion), then settles.
     */
    void play(final long millis) {
        // Moves the main looper's clock forward, running everything due up to then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }
}
