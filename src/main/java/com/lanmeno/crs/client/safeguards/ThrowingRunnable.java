/*
 * A Runnable whose run may throw the checked exception type E.
 */
package com.lanmeno.crs.client.safeguards;

@FunctionalInterface
public interface ThrowingRunnable<E extends Throwable> {
    void run() throws E;
}
