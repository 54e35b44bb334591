package com.lanmeno.crs.client.safeguards;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

/**
 * An interface defining the contract for a ReferenceFactory.
 * The {@link SafeReferenceFactory} and {@link HardReferenceFactory} both implement this interface.
 */
public interface ReferenceFactory {

    /**
     * Returns a new instance on every call. Instances share only the static thread group.
     */
    static ReferenceFactory getHardReferenceFactoryInstance() {
        return new HardReferenceFactory();
    }

    /**
     * Returns a constructor that takes the callback run on memory exhaustion. The hard variant
     * ignores that callback. With true, SafeReferenceFactory is built with its first argument
     * fixed to true. With false, nothing is wrapped softly and no low-memory checks are made.
     */
    static Function<Runnable, ReferenceFactory> getReferenceFactoryFactory(boolean doCacheClearOnLowOrDepletedMemory) {
        return doCacheClearOnLowOrDepletedMemory ? (onOOM -> new SafeReferenceFactory(true, onOOM)) : (onOOM -> ReferenceFactory.getHardReferenceFactoryInstance());
    }

    /**
     * Generate a single String containing stats related to memory
     * @return
     */
    String stats();

    /**
     * To be called on shutdown.
     */
    void onShutdown();

    /**
     * Create a new (weak) reference wrapper object for the given object.
     * @param object The object to have a (weak) wrapper added around
     * @param <T> type of object
     * @return the (weak) wrapper reference
     */
    <T> Reference<T> createNewReference(T object);

    /**
     * Create a new blocking queue with specified capacity.
     * @param capacity The capacity of the queue
     * @param <T> Type of object to be stored in the queue
     * @return A blocking queue
     */
    <T> BlockingQueue<T> createNewBlockingQueue(int capacity);

    /**
     * Create a new blocking queue without specifying the capacity
     * @param <T> The type of objects that are to be stored in the queue.
     * @return The blocking queue
     */
    <T> BlockingQueue<T> createNewBlockingQueue();

    /**
     * Create a new thread factory
     * @return
     */
    ThreadFactory createThreadFactory();

    /**
     * Run the task r - ensures safeguards of OOM is applied.
     * @param r The task to be run
     */
    void oomSafeRun(Runnable r);

    /**
     * Run the task r that is throwing - ensures safeguards of OOM is applied.
     * @param r The task to be run
     */
    <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> r) throws E;

    /**
     * Notify the listener by sending the exception thrown.
     * @param throwable
     */
    void notifyWithException(Throwable throwable);

    /**
     * Checks that the current memory conditions still allow access; may throw {@link InsufficientMemoryException}.
     */
    void ensureIsAlive();

    /**
     * Provides the thread group used by this factory.
     *
     * @return
     */
    ThreadGroup getThreadGroup();
}
