/*
 * Checks that SafeReferenceFactory rethrows only the first OutOfMemoryError it gets and runs its
 * callback once. After that it must refuse to create references.
 */
package com.lanmeno.crs.client.safeguards;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SafeReferenceFactoryTest {
    @Test
    void onlyTheFirstOutOfMemoryErrorIsRethrownAndStopsTheFactory() {
        int[] callbacks = {0};
        SafeReferenceFactory factory = new SafeReferenceFactory(false, () -> callbacks[0]++);
        OutOfMemoryError oom = new OutOfMemoryError("heap");
        assertEquals(oom, assertThrows(OutOfMemoryError.class, () -> factory.rethrowIfFirst(oom)));
        // The same error a second time is swallowed without running the callback again.
        assertDoesNotThrow(() -> factory.rethrowIfFirst(oom));
        assertEquals(1, callbacks[0]);
        // Once stopped by the first error, the factory refuses new references with
        // InsufficientMemoryException.
        assertThrows(InsufficientMemoryException.class, () -> factory.createNewReference("a"));
    }
}
