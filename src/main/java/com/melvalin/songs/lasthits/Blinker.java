package com.melvalin.songs.lasthits;

import android.os.Handler;

/**
 * Runs an action again and again at a fixed interval while it is running.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable task;
    boolean running;

    public Blinker(final Runnable action) {
        // Checked after each run, so setting running to false ends the repeats once the current
        // run is done.
        task = new Runnable() {

            @Override
            public void run() {
                action.run();

                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
