package com.SylaTia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in extras stay distinct.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return nextId.getAndIncrement();
    }
}
