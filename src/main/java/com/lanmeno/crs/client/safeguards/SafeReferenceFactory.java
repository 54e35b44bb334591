/*
 * Guards the agent's allocations against running out of memory with one alive flag that every
 * instance method checks through ensureIsAlive. Once any path marks the factory dead, later
 * creations fail fast with InsufficientMemoryException. The paths are an OOM caught by oomSafeRun
 * or oomSafeRunThrowing, an OOM passed to notifyWithException, a call to
 * onReferenceNotAliveCallback, or rethrowIfFirst. The constructor's callback runs on the two run
 * wrappers, onReferenceNotAliveCallback and rethrowIfFirst, but not on notifyWithException. In
 * debug mode, handed-out references and objects reached from their targets are held in weak sets
 * and dumped by onShutdown.
 */
package com.lanmeno.crs.client.safeguards;

import com.lanmeno.crs.client.Tweaks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class SafeReferenceFactory implements ReferenceFactory {
    /**
     * Debug-only set of handed-out references, weakly keyed so an entry vanishes once the
     * reference object is collected; release removes it earlier, and readers copy it into a list
     * before iterating.
     */
    private Set<Reference<?>> allAliveRefs = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Debug-only set of reference targets plus the values of their public fields; it may hold
     * null, since a WeakHashMap accepts a null key.
     */
    private Set<Object> allAliveChildrenObjects = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * True only when both Tweaks.DEBUG_SAFEGUARDS and the constructor flag are set, so the global
     * switch can veto any instance.
     */
    private final boolean DEBUG;
    private final Runnable callback;
    /**
     * Starts true and is only ever set to false here, so a dead factory stays dead.
     */
    private final AtomicBoolean isAlive = new AtomicBoolean(true);
    /**
     * Cap on how many entries each onShutdown dump loop prints before it writes "..." and stops.
     */
    private final int limitRefDump = 999999;
    private final ThreadGroup threadGroup;

    /**
     * These counters are static, so stats sums them over every factory instance in the class
     * loader.
     */
    static AtomicInteger preemptivelyThrownInsufficientMemory = new AtomicInteger();
    static AtomicInteger getOnReleasedObject = new AtomicInteger();
    static AtomicInteger onTheFlyClearedReferences = new AtomicInteger();
    static AtomicInteger amountOfRegisteredOOMErrors = new AtomicInteger();
    /**
     * Both are captured at class initialization, so onFirstHitMemStats repeats the start values
     * until onReferenceNotAliveCallback overwrites it.
     */
    static String onStartMemStats = memStats();
    static String onFirstHitMemStats = memStats();

    public SafeReferenceFactory(boolean DEBUG, Runnable callback) {
        this.callback = callback;
        this.DEBUG = Tweaks.DEBUG_SAFEGUARDS && DEBUG;
        // Threads made by SafeThreadFactory run in this group, so their uncaught errors reach
        // notifyWithException; any other than an OOM is also printed as the default does.
        this.threadGroup = new ThreadGroup("CRS-agent") {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                notifyWithException(e);
                if (!(e instanceof OutOfMemoryError)) {
                    super.uncaughtException(t, e);
                }
            }
        };
    }

    /**
     * Byte figures from Runtime, read at the moment of the call.
     */
    private static String memStats() {
        return String.format("maxMemory=%d, freeMemory=%d, totalMemory=%d",
                Runtime.getRuntime().maxMemory(), Runtime.getRuntime().freeMemory(), Runtime.getRuntime().totalMemory());
    }

    @Override
    public String stats() {
        return String.format("onStartMemStats = { %s }, onFirstHitMemStats = { %s }," +
                        " preemptivelyThrownInsufficientMemory=%d, getOnReleasedObject=%d," +
                        " onTheFlyClearedReferences=%d, amountOfRegisteredOOMErrors=%d",
                onStartMemStats, onFirstHitMemStats,
                preemptivelyThrownInsufficientMemory.get(),
                getOnReleasedObject.get(),
                onTheFlyClearedReferences.get(),
                amountOfRegisteredOOMErrors.get()
        );
    }

    @Override
    public void onShutdown() {
        if (DEBUG) {
            // Keeps only references whose isReleased is false; copying into a list first avoids
            // iterating the synchronized set unlocked.
            List<Reference<?>> nonNullRefs = new ArrayList<Reference<?>>(allAliveRefs)
                    .stream().filter(r -> !r.isReleased()).collect(Collectors.toList());
            // A flag that is still true means no OOM path ran, which the message reports as a
            // correct termination.
            boolean terminatingCorrectly = isAlive.get();
            System.err.println(String.format("[CRS.memory][debug] agent terminating %s. " +
                            "Alive objects: non-null refs=%d, alive children objects=%d", terminatingCorrectly ? "correctly" : "because of OOM",
                    nonNullRefs.size(), allAliveChildrenObjects.size()));

            int childrenCount = 0;
            // Objects are dumped only after an OOM; the loop stops with "..." once the counter
            // passes limitRefDump.
            if (!terminatingCorrectly && allAliveChildrenObjects.size() > 0) {
                for (Object child : new ArrayList<>(allAliveChildrenObjects)) {
                    // A null entry can occur because trackChildren records the target even when it
                    // is null.
                    String childDescr = child == null ? null : String.format("%s@%x", child.getClass(), Objects.hashCode(child));
                    System.err.println("[CRS.memory][debug]: Alive child object: " + childDescr);
                    if (childrenCount++ > limitRefDump) {
                        System.err.println("...");
                        break;
                    }
                }
            }

            int refsCount = 0;
            if (!terminatingCorrectly && nonNullRefs.size() > 0) {
                for (Reference<?> r : nonNullRefs) {
                    System.err.println("[CRS.memory][debug]: Alive ref: " + r);
                    if (refsCount++ > limitRefDump) {
                        System.err.println("...");
                        break;
                    }
                }
            }
            System.err.println(String.format("Final stats: %s", stats()));
        }
    }

    @Override
    public <T> Reference<T> createNewReference(T o) {
        ensureIsAlive();
        // Tracking runs before the null check, so in debug mode a null target is still recorded.
        trackChildren(o);
        if (o == null) {
            // A null target gets a NullReference, which is not added to allAliveRefs and is not
            // given this factory.
            return new NullReference<>(o);
        }
        Reference<T> result = new SafeReference<T>(o, this);
        if (DEBUG) {
            allAliveRefs.add(result);
        }
        return result;
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue(int capacity) {
        ensureIsAlive();
        return new SafeBlockingQueue<>(this, capacity);
    }

    @Override
    public <T> BlockingQueue<T> createNewBlockingQueue() {
        ensureIsAlive();
        return new SafeBlockingQueue<T>(this);
    }

    private <T> Set<T> createSafeProxySet(Set<T> set) {
        ensureIsAlive();
        return new SafeProxySet<>(this, set);
    }

    private <K, V> SafeProxySet<K> createSafeProxySetFromMap(Map<K, Boolean> map) {
        ensureIsAlive();
        return new SafeProxySet<>(this, Collections.newSetFromMap(map));
    }

    @Override
    public ThreadFactory createThreadFactory() {
        return new SafeThreadFactory(this);
    }

    @Override
    public void oomSafeRun(Runnable r) {
        ensureIsAlive();
        try {
            r.run();
        } catch (OutOfMemoryError oom) {
            isAlive.set(false);
            callback.run();
            throw new InsufficientMemoryException(this, "Memory allocation caused OOM: ", oom);
        }
    }

    @Override
    public <E extends Throwable> void oomSafeRunThrowing(ThrowingRunnable<E> r) throws E {
        ensureIsAlive();
        try {
            r.run();
        } catch (OutOfMemoryError oom) {
            isAlive.set(false);
            callback.run();
            throw new InsufficientMemoryException(this, "Memory allocation caused OOM: ", oom);
        }
    }

    @Override
    public void notifyWithException(Throwable th) {
        // isAssignableFrom also matches subclasses of OutOfMemoryError; null and other throwables
        // leave all state untouched.
        if (th != null && OutOfMemoryError.class.isAssignableFrom(th.getClass())) {
            amountOfRegisteredOOMErrors.incrementAndGet();
            isAlive.set(false);
        }
    }

    /**
     * getFields returns only public fields, inherited ones included, so private state is not
     * collected; a field that cannot be read is logged and skipped. Callers reach it only under
     * DEBUG.
     */
    private Set<Object> children(Object o) {
        if (!DEBUG) {
            throw new RuntimeException("should not reach here");
        }
        if (o == null) {
            return Collections.emptySet();
        }
        Set<Object> result = new HashSet<>();
        for (Field f : o.getClass().getFields()) {
            try {
                f.setAccessible(true);
                result.add(f.get(o));
            } catch (Exception ex) {
                System.err.println("Failed to access field: " + f + ", of the object: " + o);
                ex.printStackTrace();
            }
        }
        return result;
    }

    private void trackChildren(Object o) {
        if (DEBUG) {
            allAliveChildrenObjects.add(o);
            allAliveChildrenObjects.addAll(children(o));
        }
    }

    /**
     * Outside debug mode nothing was added, so there is nothing to remove.
     */
    void release(Reference<?> r) {
        if (DEBUG) {
            allAliveRefs.remove(r);
        }
    }

    @Override
    public void ensureIsAlive() {
        // Each rejected call adds to preemptivelyThrownInsufficientMemory, which stats reports.
        if (!isAlive.get()) {
            preemptivelyThrownInsufficientMemory.incrementAndGet();
            throw new InsufficientMemoryException(this, "Memory allocation previously caused OOM");
        }
    }

    /**
     * Unlike rethrowIfFirst, this runs the callback on every call, even when the factory is
     * already dead.
     */
    void onReferenceNotAliveCallback(Reference<?> reference) {
        // just for debugging
        onFirstHitMemStats = memStats();
        isAlive.set(false);
        release(reference);
        callback.run();
    }

    /**
     * Rethrows only while the factory is still alive, and marks it dead. Concurrent callers race
     * on the swap, so just one runs the callback and throws. When already dead, it returns
     * without throwing.
     */
    public <T extends Throwable> void rethrowIfFirst(T oom) throws T {
        if (isAlive.compareAndSet(true, false)) {
            callback.run();
            throw oom;
        }
    }

    @Override
    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }
}
