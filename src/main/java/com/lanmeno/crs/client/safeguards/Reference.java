package com.lanmeno.crs.client.safeguards;

import java.util.Objects;

/**
 * An abstract Reference wrapper class meant for wrapping references to objects of type T.
 */
public abstract class Reference<T> {
    /**
     * Captured at construction so toString and error messages can name the type after the object
     * is gone. It is null when a null object was wrapped.
     */
    final Class klass;

    /**
     * Constructor for Reference.
     *
     * @param object
     */
    Reference(T object) {
        this.klass = object == null ? null : object.getClass();
    }

    /**
     * Get the underlying object.
     *
     * @return
     * @throws InsufficientMemoryException If the underlying object is no longer accessible in the low memory conditions.
     */
    public abstract T get() throws InsufficientMemoryException;

    /**
     * Gets the underlying object. This is to be used internally.
     *
     * @return
     */
    abstract T getInner();

    /**
     * Releasing the underlying reference such that the object is no longer reachable (if it is reachable only via this reference).
     * This is to be used internally.
     */
    abstract void release();

    /**
     * Check if the underlying object is no longer reachable.
     *
     * @return True if the underlying object is no longer reachable, false otherwise.
     */
    abstract boolean isReleased();

    @Override
    public String toString() {
        // Uses getInner, not get, so printing never runs the memory check and never throws. A
        // cleared object prints hash 0.
        String objectStr = klass + "@" + Objects.hashCode(getInner());
        return this.getClass().getName() + "@" + Objects.hashCode(this) + "[object=" + objectStr + "]";
    }
}
