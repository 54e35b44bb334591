/*
 * Checks TempFilesMonitor's space budget. With a limit of 100, a second request for 60 must wait
 * until deleting the first 60's temp file frees the space. The space must then be returned once
 * only.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.runtime.utils.TempFilesFactory.TempFile;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TempFilesMonitorTest {
    private final TempFilesMonitor monitor =
            new TempFilesMonitor(null, ReferenceFactory.getHardReferenceFactoryInstance(), 100, 10, false);

    @Test
    void requestThatDoesNotFitWaitsForADeletion() throws Exception {
        TempFile first = monitor.allocate(60).get();
        CompletableFuture<TempFile> second = monitor.allocate(60);
        // 60 + 60 exceeds 100, so the second future stays pending.
        assertFalse(second.isDone());
        first.delete();
        first.delete(); // gives its space back once only
        TempFile served = second.get(5, TimeUnit.SECONDS);
        // The waiting request is served with a file that really exists, and deleting it removes
        // the file.
        assertTrue(served.getFile().exists());
        served.delete();
        assertFalse(served.getFile().exists());
        // After both deletions the full 100 is available again.
        assertEquals(100, monitor.getCurrentLimit());
    }
}
