/*
 * Reference that keeps nothing: get and getInner return null, release does nothing and isReleased
 * reports false. Only the superclass records the object's class.
 */
package com.lanmeno.crs.client.safeguards;

public class NullReference<T> extends Reference<T> {
    /**
     * Constructor for a NullReference.
     *
     * @param object
     */
    NullReference(T object) {
        super(object);
    }

    @Override
    T getInner() {
        return null;
    }

    @Override
    void release() {
        // nothing to do
    }

    @Override
    boolean isReleased() {
        return false;
    }

    @Override
    public T get() {
        return null;
    }
}
