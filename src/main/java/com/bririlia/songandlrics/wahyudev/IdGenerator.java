/*
 * Process-wide counter starting after 0; the atomic increment gives two concurrent calls different
 * ids.
 */
package com.bririlia.songandlrics.wahyudev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives ids that are unique while the process lives, e.g. PendingIntent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
