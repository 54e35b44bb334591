/*
 * Checks that SafeBlockingQueue, built on a SafeReferenceFactory with a no-op callback, keeps
 * ordinary queue behaviour with duplicates present. This covers peek, remove, contains, the bulk
 * operations and toArray.
 */
package com.lanmeno.crs.client.safeguards;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SafeBlockingQueueTest {
    /**
     * JUnit creates a new test instance for each method, so each test starts with an empty queue.
     */
    private final SafeBlockingQueue<String> queue = new SafeBlockingQueue<>(new SafeReferenceFactory(false, () -> { }));

    @Test
    void peekedAndEqualElementsCanStillBeFoundAndRemoved() {
        queue.add("a");
        queue.add("b");
        queue.add("b");
        assertEquals("a", queue.peek());
        assertTrue(queue.contains("a"));
        assertTrue(queue.remove("a"));

        // Removing one "b" leaves its duplicate, so contains is still true.
        assertTrue(queue.remove("b"));
        assertTrue(queue.contains("b"));
        queue.add("b");
        assertEquals("b", queue.poll());
        assertTrue(queue.remove("b"));
        assertFalse(queue.contains("b"));
        assertTrue(queue.isEmpty());

        queue.addAll(List.of("c", "c", "d", "d"));
        assertTrue(queue.removeAll(List.of("c")));
        // After removeAll only "d", "d" remain, so retainAll of "d" changes nothing and returns
        // false.
        assertFalse(queue.retainAll(List.of("d")));
        assertEquals(2, queue.size());
    }

    @Test
    void toArrayFillsAnArrayOfTheGivenType() {
        queue.add("a");
        queue.add("b");
        String[] all = queue.toArray(new String[0]);
        assertArrayEquals(new String[] {"a", "b"}, all);
        String[] large = {"x", "x", "x"};
        // An array larger than the queue is filled from the front, and the slot after the last
        // element is set to null, as the Collection.toArray contract says.
        assertArrayEquals(new String[] {"a", "b", null}, queue.toArray(large));
    }
}
