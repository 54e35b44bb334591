/*
 * Creates daemon threads inside the factory's thread group, so their uncaught errors reach
 * notifyWithException, and refuses to create any once the factory is dead.
 */
package com.lanmeno.crs.client.safeguards;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SafeThreadFactory implements ThreadFactory {
    private final SafeReferenceFactory safeReferenceFactory;
    private static AtomicInteger counter = new AtomicInteger();

    public SafeThreadFactory(SafeReferenceFactory safeReferenceFactory) {
        this.safeReferenceFactory = safeReferenceFactory;
    }

    @Override
    public Thread newThread(Runnable r) {
        safeReferenceFactory.ensureIsAlive();
        Thread thread = new Thread(safeReferenceFactory.getThreadGroup(), r);
        thread.setDaemon(true);
        // The static counter numbers threads across all instances; %3d pads to width three, e.g.
        // thread 7 is named "CRS-ES-  7".
        thread.setName(String.format("CRS-ES-%3d", counter.incrementAndGet()));
        return thread;
    }
}
