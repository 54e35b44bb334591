/*
 * Blocking queue that reaches its elements, its own storage and its lookup map through references
 * from a SafeReferenceFactory, so low memory shows up as InsufficientMemoryException. newRef wraps
 * each element, and the wrapper is queued in delegate. weakMap also maps each element to its
 * wrapper, so remove, contains and containsAll can find the wrapper from a plain element. poll and
 * take unmap an element through releaseRef; the other removal paths leave its weak entry in place.
 * Most accesses go through throwOomAlways, which marks oomThrown and rethrows, or throwOomOnce,
 * which rethrows only the first failure across the queue and returns a fallback after that.
 */
package com.lanmeno.crs.client.safeguards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A blocking queue using SafeReference pointers to underlying objects.
 * @param <T> the type of objects to be stored in the queue.
 */
public class SafeBlockingQueue<T> implements BlockingQueue<T> {
    private final SafeReferenceFactory referenceFactory;
    /**
     * The WeakHashMap holds keys weakly, so an element that is no longer reachable elsewhere loses
     * its entry; it is synchronized for use by several threads.
     */
    private final Reference<Map<T, Reference<T>>> weakMap;
    /**
     * Holds wrappers, not elements; every use calls get() on this reference, and that call can
     * itself throw InsufficientMemoryException.
     */
    private final Reference<BlockingQueue<Reference<T>>> delegate;
    /**
     * Shared by all methods: once it is set, throwOomOnce callers get their fallback value instead
     * of the exception.
     */
    private AtomicBoolean oomThrown = new AtomicBoolean();

    /**
     * Constructor of the SafeBlockingQueue.
     * @param referenceFactory The reference factory used to create new SafeReference handlers.
     */
    public SafeBlockingQueue(SafeReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
        this.delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<>());
        this.weakMap = referenceFactory.createNewReference(Collections.synchronizedMap(new WeakHashMap<>()));
    }

    /**
     * Constructor of the SafeBlockingQueue with a fixed capacity supplied as parameter.
     * @param referenceFactory The reference factory used to create new SafeReference handlers.
     * @param capacity The capacity of the queue.
     */
    public SafeBlockingQueue(SafeReferenceFactory referenceFactory, int capacity) {
        this.referenceFactory = referenceFactory;
        this.delegate = referenceFactory.createNewReference(new LinkedBlockingDeque<>(capacity));
        this.weakMap = referenceFactory.createNewReference(Collections.synchronizedMap(new WeakHashMap<>()));
    }

    /**
     * Example: if the first size() call fails it throws, and each later failing call returns 0.
     * throwOomAlways also sets the flag, so after an earlier add failure even the first failing
     * size() returns 0.
     */
    private <U, E extends Throwable> U throwOomOnce(ThrowingSupplier<U, E> r, U defaultIfTriedTwice) throws E {
        try {
            return r.supply();
        } catch (InsufficientMemoryException e) {
            // compareAndSet lets exactly one caller, across all threads, receive the exception.
            if (oomThrown.compareAndSet(false, true)) {
                throw e;
            }
            return defaultIfTriedTwice;
        }
    }

    /**
     * For calls whose failure must always reach the caller; it still sets oomThrown, so later
     * throwOomOnce calls fall back.
     */
    private <E extends Throwable> void throwOomAlways(ThrowingRunnable<E> r) throws E {
        try {
            r.run();
        } catch (InsufficientMemoryException e) {
            oomThrown.set(true);
            throw e;
        }
    }

    private <U, E extends Throwable> U throwOomAlways(ThrowingSupplier<U, E> r) throws E {
        try {
            return r.supply();
        } catch (InsufficientMemoryException e) {
            oomThrown.set(true);
            throw e;
        }
    }

    /**
     * An equal element added later replaces the map entry, so the map points at the newest wrapper
     * for that value.
     */
    private Reference<T> newRef(T object) {
        Reference<T> ref = this.referenceFactory.createNewReference(object);
        //we also add it to the weakMap
        this.weakMap.get().put(object, ref);
        return ref;
    }

    /**
     * The wrapper's object is returned so the call can wrap a retrieval; a null object is passed
     * through.
     */
    private T releaseRef(Reference<T> ref) {
        // get() can throw InsufficientMemoryException; every caller runs this inside
        // throwOomAlways or throwOomOnce.
        T o = ref.get();
        //removes the object's entry from the weakMap, unless the entry is a later equal element's
        if (o != null) {
            this.weakMap.get().remove(o, ref);
        }
        return o;
    }

    /**
     * Elements never added, or whose entries were dropped, map to null, and the deque never
     * contains null, so containsAll reports false.
     */
    private Collection<?> getAllRefs(Collection<?> collection) {
        //entire operation is iterating over the collection - hence performed within the logic of try/catch
        return throwOomAlways(() -> {
            //gets reference in the weakMap from the underlying object
            return collection.stream().map(item -> this.weakMap.get().get(item)).collect(Collectors.toList());
        });
    }
    @Override
    public boolean add(T t) {
        // newRef runs inside the guard, so a failure while mapping the element is reported as
        // well.
        return throwOomAlways(() -> this.delegate.get().add(newRef(t)));
    }

    @Override
    public boolean offer(T t) {
        return throwOomAlways(() -> this.delegate.get().offer(newRef(t)));
    }

    @Override
    public T remove() {
        // Unlike poll, remove() and element() leave the element's weakMap entry; on an empty queue
        // they throw NoSuchElementException.
        return throwOomAlways(() -> this.delegate.get().remove().get());
    }

    @Override
    public T poll() {
        return throwOomAlways(() -> {
            Reference<T> ref = this.delegate.get().poll();
            // An empty queue gives null without touching the map.
            return ref == null ? null : releaseRef(ref);
        });
    }

    @Override
    public T element() {
        return throwOomAlways(() -> this.delegate.get().element().get());
    }

    @Override
    public T peek() {
        return throwOomAlways(() -> {
            Reference<T> ref = this.delegate.get().peek();
            // Reads the element but keeps its map entry, because it is still queued.
            return ref == null ? null : ref.get();
        });
    }

    @Override
    public void put(T t) throws InterruptedException {
        throwOomAlways(() -> this.delegate.get().put(newRef(t)));
    }

    @Override
    public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        return throwOomAlways(() -> this.delegate.get().offer(newRef(t), timeout, unit));
    }

    /**
     * Blocks until an element arrives; once oomThrown is set, a failing take returns null instead
     * of throwing, so consumers must handle null.
     */
    @Override
    public T take() throws InterruptedException {
        //removes elements from the blocking queue. throw the memory error only once.
        return throwOomOnce(() -> releaseRef(this.delegate.get().take()), null);
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        // Split into two steps so that a timeout's null skips releaseRef. Once the flag is set,
        // either step falls back to null, which looks the same as a timeout.
        Reference<T> ref = throwOomOnce(() -> this.delegate.get().poll(timeout, unit), null);
        return ref == null ? null : throwOomOnce(() -> releaseRef(ref), null);
    }

    @Override
    public int remainingCapacity() {
        return throwOomAlways(() -> this.delegate.get().remainingCapacity());
    }

    @Override
    public boolean remove(Object o) {
        // An element with no entry gives a null wrapper; removing null from the deque returns
        // false, so nothing changes.
        Reference<T> myref = throwOomAlways(() -> this.weakMap.get().get(o));

        boolean result = throwOomAlways(() -> this.delegate.get().remove(myref));

        // Once the wrapper has actually left the queue, the map entry goes to the latest equal
        // element still queued, or is dropped.
        if (result) {
            // Example: A1 and A2 are equal and both queued. Removing A looks up the mapped
            // wrapper, A2, and removes it; the recompute then finds A1 still queued and maps A to
            // it. If none is left, the null result drops the key.
            throwOomAlways(() -> this.weakMap.get().computeIfPresent((T) o, (key, ref) -> this.delegate.get().stream()
                    .filter(item -> o.equals(item.get())).reduce((earlier, later) -> later).orElse(null)));
        }
        return result;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return throwOomAlways(() -> this.delegate.get().containsAll(getAllRefs(collection)));
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // Starts true and ANDs each add, so one false result makes the total false. If an add
        // throws, the loop stops and earlier elements stay queued.
        boolean result = true;
        for (T object : collection) {
            result &= this.add(object);
        }
        return result;
    }

    /**
     * These three methods match on element values and never touch weakMap, so entries for removed
     * elements stay until their keys are collected.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        return throwOomAlways(() -> this.delegate.get().removeIf(item -> collection.contains(item.get())));
    }

    @Override
    public boolean removeIf(Predicate<? super T> predicate) {
        return throwOomAlways(() -> this.delegate.get().removeIf(item -> predicate.test(item.get())));
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return throwOomAlways(() -> this.delegate.get().removeIf(item -> !collection.contains(item.get())));
    }

    @Override
    public void clear() {
        //don't clear the weakMap as it is all weakly references thingys
        throwOomAlways(() -> this.delegate.get().clear());
    }

    @Override
    public Spliterator<T> spliterator() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public Stream<T> stream() {
        // Only creating the stream is guarded; the get() calls run later as the stream is
        // consumed, outside throwOomAlways, so they do not set oomThrown.
        return throwOomAlways(() -> this.delegate.get().stream().map(item -> item.get()));
    }

    @Override
    public Stream<T> parallelStream() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public int size() {
        return throwOomOnce(() -> this.delegate.get().size(), 0);
    }

    @Override
    public boolean isEmpty() {
        // Once oomThrown is set, a failing call reports the queue as empty.
        return throwOomOnce(() -> this.delegate.get().isEmpty(), true);
    }

    @Override
    public boolean contains(Object o) {
        // Looks up the wrapper first; an element with no entry gives null, which the deque never
        // contains.
        return throwOomAlways(() -> this.delegate.get().contains(this.weakMap.get().get(o)));
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Fetched once when the iterator is created. hasNext then reads it with no memory
            // guard, while each next call unwraps inside throwOomAlways.
            private final Iterator<Reference<T>> delegateIterator = SafeBlockingQueue.this.throwOomAlways(() -> delegate.get().iterator());

            @Override
            public boolean hasNext() {
                return delegateIterator.hasNext();
            }

            @Override
            public T next() {
                return SafeBlockingQueue.this.throwOomAlways(() -> delegateIterator.next().get());
            }
        };
    }

    @Override
    public void forEach(Consumer<? super T> consumer) {
        throwOomAlways(() -> this.delegate.get().forEach((Reference<T> item) -> consumer.accept(item.get())));
    }

    @Override
    public Object[] toArray() {
        return throwOomAlways(() -> this.delegate.get().stream().map(item -> item.get()).toArray());
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return throwOomAlways(() -> this.delegate.get().stream().map(item -> item.get()).collect(Collectors.toList()).toArray(array));
    }

    @Override
    public int drainTo(Collection<? super T> target) {
        List<Reference<T>> safelyAccessible = new ArrayList<>();
        // result counts wrappers taken from the queue; target receives the elements only after all
        // of them unwrap without error, and their map entries remain.
        int result = throwOomAlways(() -> this.delegate.get().drainTo(safelyAccessible));

        List<T> objects = throwOomAlways(() -> safelyAccessible.stream().map(item -> item.get()).collect(Collectors.toList()));

        target.addAll(objects);
        return result;
    }

    @Override
    public int drainTo(Collection<? super T> target, int maxElements) {
        List<Reference<T>> safelyAccessible = new ArrayList<>();
        // Same steps as the drainTo above, taking at most maxElements wrappers.
        int result = throwOomAlways(() -> this.delegate.get().drainTo(safelyAccessible, maxElements));

        List<T> objects = throwOomAlways(() -> safelyAccessible.stream().map(item -> item.get()).collect(Collectors.toList()));

        target.addAll(objects);
        return result;
    }

    /**
     * Like a Supplier but allowed to throw a checked E, so blocking calls can pass
     * InterruptedException through the guards.
     */
    private interface ThrowingSupplier<U, E extends Throwable> {
        U supply() throws E;
    }
}
