package com.lanmeno.crs.client.safeguards;

import java.util.Objects;

/**
 * A custom exception thrown by the SafeReference when it detects low memory conditions.
 * Correspondingly, SafeBlockingQueue throws this exception too.
 */
public class InsufficientMemoryException extends RuntimeException {

    /**
     * The factory's stats are appended to every message, so the factory argument must not be null.
     */
    public InsufficientMemoryException(SafeReferenceFactory safeReferenceFactory, String message) {
        super("InsufficientMemory: " + message + "; " + safeReferenceFactory.stats());
    }

    public InsufficientMemoryException(SafeReferenceFactory safeReferenceFactory, String message, Throwable cause) {
        super("InsufficientMemory: " + message + "; " + safeReferenceFactory.stats(), cause);
    }

    /**
     * object may be null when the referent was already cleared. klass still names the type
     * recorded when it was wrapped.
     */
    public <T> InsufficientMemoryException(SafeReferenceFactory safeReferenceFactory, String message, T object, Class klass) {
        super("InsufficientMemory: " + message + ", object=" + Objects.toString(object) + ", class=" + klass + "; " + safeReferenceFactory.stats());
    }
}
