package com.melvalin.songs.lasthits;

/**
 * A cancel flag that one thread sets and another reads.
 */
public class CancelFlag implements CancellableTask {
    /**
     * volatile, so a cancel set on one thread is seen by a loop running on another.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
