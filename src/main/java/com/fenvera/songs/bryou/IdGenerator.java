/*
 * A process-wide counter: the first call returns 1, and each call adds one atomically, so
 * concurrent callers get distinct values.
 */
package com.fenvera.songs.bryou;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that differ for the life of the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
