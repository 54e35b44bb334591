package com.lanmeno.crs.client.safeguards;

import java.lang.ref.SoftReference;

/**
 * A wrapper class around a SoftReference.
 *
 * The class intercepts the call for retrieving the object and first asks the SafeReferenceFactory whether memory
 * conditions still allow access. If that check succeeds, it then checks that the underlying object has not been cleared.
 * In either failure case an InsufficientMemoryException is thrown.
 *
 * @param <T> Type of object to which this is a soft reference to.
 */
public class SafeReference<T> extends Reference<T> {
    /**
     * Soft, so the collector may clear the object under memory pressure. klass in the base class
     * keeps the type name afterwards.
     */
    private final SoftReference<T> objectReference;
    private final SafeReferenceFactory referenceFactory;

    /**
     * Constructor for a SafeReference instance.
     *
     * @param object The object to be handled by this reference.
     */
    SafeReference(T object, SafeReferenceFactory referenceFactory) {
        super(object);
        this.objectReference = new SoftReference<T>(object);
        this.referenceFactory = referenceFactory;
    }

    @Override
    T getInner() {
        return objectReference.get();
    }

    /**
     * Gets the underlying object.
     * If it is unreachable, it throws an exception.
     *
     * @return The object stored by this reference.
     */
    @Override
    public T get() {
        // The factory check comes first. Under low memory the reference is cleared on the spot and
        // counted, even if the object is still present.
        try {
            referenceFactory.ensureIsAlive();
        } catch (InsufficientMemoryException e) {
            SafeReferenceFactory.onTheFlyClearedReferences.incrementAndGet();
            // Cleared before the callback runs, so the callback sees isReleased true.
            this.release();
            SafeReferenceFactory.getOnReleasedObject.incrementAndGet();
            referenceFactory.onReferenceNotAliveCallback(this);
            throw e;
        }
        T object = getInner();

        // The collector cleared it. This is counted and reported, but onTheFlyClearedReferences
        // counts only clears made above.
        if (object == null) {  //the soft reference has already been cleared
            SafeReferenceFactory.getOnReleasedObject.incrementAndGet();

            referenceFactory.onReferenceNotAliveCallback(this);

            throw new InsufficientMemoryException(referenceFactory, "Object inaccessible", object, klass);
        }
        return object;
    }

    @Override
    void release() {
        objectReference.clear();
    }

    /**
     * True both after release and after the collector has cleared the object.
     */
    @Override
    boolean isReleased() {
        return getInner() == null;
    }
}
