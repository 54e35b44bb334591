/*
 * ReferenceFactory that adds no memory safeguards. References hold objects strongly and queues are
 * ordinary LinkedBlockingDeques. Tasks run directly on the calling thread, and notification and
 * liveness checks do nothing. Threads from every instance join one static group, but each instance
 * keeps its own name counter.
 */
package com.lanmeno.crs.client.safeguards;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HardReferenceFactory implements ReferenceFactory {

    /**
     * Created once when the class loads, shared by all instances and returned by getThreadGroup.
     */
    static final ThreadGroup threadGroup = new ThreadGroup("CRS-agent");

    private final AtomicInteger counter = new AtomicInteger();

    @Override
    public String stats() {
        // stats always throws here, so callers must not ask this factory for memory statistics.
        throw new RuntimeException("should not reach here");
    }

    @Override
    public void onShutdown() {
        // nothing to do in this implementation
    }

    @Override
    public <T> Reference<T> createNewReference(T object) {
        return new HardReference<>(object);
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue(int capacity) {
        return new LinkedBlockingDeque<>(capacity);
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue() {
        return new LinkedBlockingDeque<>();
    }

    @Override
    public ThreadFactory createThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // The number is padded to three characters, so the first thread is "CRS-ES-  1";
                // it keeps rising for each thread this factory makes.
                return new Thread(threadGroup, r, String.format("CRS-ES-%3d", counter.incrementAndGet()));
            }
        };
    }

    @Override
    public void oomSafeRun(Runnable r) {
        r.run();
    }

    @Override
    public <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> r) throws E {
        r.run();
    }

    @Override
    public void notifyWithException(Throwable throwable) {
        // nothing
    }

    @Override
    public void ensureIsAlive() {
        // no issues
    }

    @Override
    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
