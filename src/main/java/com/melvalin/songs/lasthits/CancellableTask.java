package com.melvalin.songs.lasthits;

/**
 * Work that can be asked to stop; long loops check isCancelled() between steps.
 */
public interface CancellableTask {
    /**
     * This only asks; the work stops at its next isCancelled() check.
     */
    void cancel();

    boolean isCancelled();
}
