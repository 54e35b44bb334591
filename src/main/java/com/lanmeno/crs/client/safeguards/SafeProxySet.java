package com.lanmeno.crs.client.safeguards;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A Set implementation that holds its delegate set through a reference created by the SafeReferenceFactory.
 */
public class SafeProxySet<T> implements Set<T> {
    /**
     * Only the set itself is held through the reference. Elements are stored directly in the
     * delegate and are never wrapped individually.
     */
    private final Reference<Set<T>> delegate;
    private final SafeReferenceFactory referenceFactory;

    /**
     * Constructor of SafeProxySet.
     *
     * @param referenceFactory The reference factory used to create the reference to the delegate set.
     * @param delegate         The set that actually contains the objects to be registered.
     */
    public SafeProxySet(SafeReferenceFactory referenceFactory, Set<T> delegate) {
        this.referenceFactory = referenceFactory;
        // Every operation below goes through delegate.get(), so each of them can throw
        // InsufficientMemoryException once the reference is no longer usable.
        this.delegate = referenceFactory.createNewReference(delegate);
    }

    @Override
    public int size() {
        return this.delegate.get().size();
    }

    @Override
    public boolean isEmpty() {
        return this.delegate.get().isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return this.delegate.get().contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public T[] toArray() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public boolean add(T t) {
        return this.delegate.get().add(t);
    }

    @Override
    public boolean remove(Object o) {
        return this.delegate.get().remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return this.delegate.get().containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        return this.delegate.get().addAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return this.delegate.get().retainAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return this.delegate.get().removeAll(c);
    }

    @Override
    public void clear() {
        this.delegate.get().clear();
    }
}
