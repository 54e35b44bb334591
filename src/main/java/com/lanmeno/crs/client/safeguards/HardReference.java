package com.lanmeno.crs.client.safeguards;

/**
 * A non-weak/hard reference wrapper class implementation. It is simple wrapper added for convenience. This is needed to
 * make implementing a ReferenceFactory easier - so that it follows same interface when implementing the Reference wrapper object.
 * Using this class offers no safeguards for OOM.
 */
public class HardReference<T> extends Reference<T> {
    /**
     * A strong field keeps the object alive for as long as this wrapper exists, so release has
     * nothing to free.
     */
    private final T object;

    /**
     * Constructor for a HardReference.
     *
     * @param object
     */
    HardReference(T object) {
        super(object);
        this.object = object;
    }

    @Override
    T getInner() {
        return this.object;
    }

    /**
     * Never throws InsufficientMemoryException, despite the declared signature.
     */
    @Override
    public T get() throws InsufficientMemoryException {
        return this.object;
    }

    @Override
    void release() {
        // nothing to do
    }

    @Override
    boolean isReleased() {
        // always reachable
        return false;
    }
}
