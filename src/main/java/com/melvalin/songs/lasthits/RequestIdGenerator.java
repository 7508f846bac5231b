package com.melvalin.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents don't replace one another.
 */
public final class RequestIdGenerator {
    /**
     * Starts at 0, so the first id is 1. Ids are unique only within one process run.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
