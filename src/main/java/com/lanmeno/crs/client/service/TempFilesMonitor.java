/*
 * Rations a fixed byte budget for temporary jar files among callers who receive a
 * CompletableFuture. allocate reserves the size from an atomic counter and creates the file at
 * once, or parks the request in a queue when the budget is short, or fails it when it is too big
 * or the queue is full. Each created file carries a delete callback that returns its bytes and
 * calls retryPostponed, on the executor when one is given. retryPostponed drains the queue,
 * completes what now fits and re-queues the rest. stop fails every parked future with
 * CancellationException.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.PerformanceMetrics;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.safeguards.Reference;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The class is monitoring whether there is enough space in tmpfs for the requested
 * temporary file or queue.size exceeds its limit (num of requests).
 * When there is available space in tmpfs (because of temp file's destruction), the
 * pending requests will be processed. Expected size is added to the current one and if
 * this value doesn't exceed the limit, then this pending request will be proceed again. If not,
 * it'll be left in queue.
 */
public class TempFilesMonitor extends MonitorService {
    private final ExecutorService executorService;
    private final long maxLimit;
    private final long maxQueueSize;
    private final boolean waitAllJarRequests;
    /**
     * Bytes still free; starts at maxLimit, drops on each reservation and rises when a file is
     * deleted or its creation fails.
     */
    private final AtomicLong currentLimit;

    /**
     * Zero-size requests are completed with this null value instead of a real file.
     */
    private final TempFilesFactory.TempFile dummy = null;
    private final Reference<Queue<TempFileRequest>> queue;
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Set on the first queue-full rejection so the error is logged once; later rejections still
     * fail their futures.
     */
    private boolean fullQueueErrorSent = false;

    public TempFilesMonitor(ExecutorService executorService,
                             ReferenceFactory referenceFactory,
                             long maxLimit,
                             long maxQueueSize,
                             boolean waitAllJarRequests) {
        this.executorService = executorService;
        this.maxLimit = maxLimit;
        this.maxQueueSize = maxQueueSize;
        this.waitAllJarRequests = waitAllJarRequests;
        this.currentLimit = new AtomicLong(this.maxLimit);
        this.queue = referenceFactory.createNewReference(new ConcurrentLinkedQueue<>());
    }

    @Override
    public void start() {

    }

    @Override
    public synchronized void stop(Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, exiting, " +
                        "deadline=%s, unfinished temp file requests=%d, current limit=%d",
                deadline, queue.get().size(), currentLimit.get());
        // Callers waiting on parked futures see a CancellationException rather than hanging.
        for (TempFileRequest request : queue.get()) {
            request.completeExceptionally(new CancellationException("TempFileRequest has been" +
                " cancelled because of the stop"));
        }
        queue.get().clear();
    }

    @Override
    public void terminate() {
        // Delegates to cancel, whose body is empty.
        cancel();
    }

    @Override
    public void cancel() {

    }

    /**
     * Pairs a requested size with the caller's future and its creation time, so both completion
     * paths can log how long the request waited.
     */
    private static class TempFileRequest {
        public final long size;
        public final long ms;
        private final CompletableFuture<TempFilesFactory.TempFile> future;

        public TempFileRequest(long size, CompletableFuture<TempFilesFactory.TempFile> future) {
            this.size = size;
            this.future = future;
            this.ms = Utils.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "TempFileRequest[" + this.size + "]";
        }

        public void complete(TempFilesFactory.TempFile tempFile) {
            PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - ms);
            this.future.complete(tempFile);
        }

        public void completeExceptionally(Throwable e) {
            PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - ms);
            this.future.completeExceptionally(e);
        }
    }

    /**
     * Update current limit of tmpfs.
     * @param size requested size of temp file
     * @return new temp file or null, if limit is reached.
     */
    private TempFilesFactory.TempFile createTempFile(long size) throws IOException {
        // Subtracts first and checks the result, so two concurrent reservations cannot both pass.
        // Example: limit 100, size 150 gives -50, so 150 is added back, leaving 100, and null
        // means "no room yet".
        if (currentLimit.addAndGet(-size) < 0) {
            currentLimit.addAndGet(size);
            return null;
        } else {
            TempFilesFactory.TempFile tempFile;
            try {
                tempFile = TempFilesFactory.createTempJarFile(
                    (TempFilesFactory.TempFile deletedTmpFile) -> {
                        logger.trace("on tempfile delete: %s [%d]",
                                Objects.toString(deletedTmpFile), size);
                        PerformanceMetrics.logJarCacheDeleted(size);
                        currentLimit.addAndGet(size);
                        try {
                            // Without an executor, retryPostponed runs on the deleting thread and
                            // must take this monitor's lock there.
                            if (executorService != null) {
                                executorService.execute(this::retryPostponed);
                            } else {
                                retryPostponed();
                            }
                        } catch (Exception ex) {
                            logger.error("onRelease method failed: %s", ex);
                        }
                    });
            } catch (IOException e) {
                // no file was made, so the reservation is undone
                currentLimit.addAndGet(size);
                throw e;
            }
            if (tempFile != null) {
                PerformanceMetrics.logJarCacheCreated(size);
            } else {
                // A null file from the factory also undoes the reservation, so the budget is not
                // lost.
                currentLimit.addAndGet(size);
            }
            return tempFile;
        }
    }

    public synchronized boolean expectingRequests() {
        // True only when waitAllJarRequests is set and at least one request is parked.
        return waitAllJarRequests && queue.get().size() > 0;
    }

    public long getCurrentLimit() {
        return currentLimit.get();
    }

    //call synchronized method in the background thread
    private synchronized void retryPostponed() {
        TempFileRequest request;
        List<TempFileRequest> delayed = null;
        // Requests that still do not fit go to a separate list rather than straight back into the
        // queue, so this loop ends once the queue is empty.
        while (null != (request = queue.get().poll())) {
            try {
                TempFilesFactory.TempFile tempFile = createTempFile(request.size);
                if (tempFile != null) { //retry after onRelease()
                    request.complete(tempFile);
                } else {
                    if (delayed == null) {
                        delayed = new ArrayList<>();
                    }
                    // A smaller later request can still succeed. Example: 50 free, queue [80, 30]:
                    // 80 is delayed, 30 completes, 80 is re-queued.
                    delayed.add(request);
                }
            } catch (IOException exc) {
                // An I/O failure ends the request; it is not re-queued.
                request.completeExceptionally(new MonitorServiceException(
                        "can not allocate tmpFile (size=" + request.size + "): ", exc));
            }
        }
        if (delayed != null) {
            // Re-added at the tail, after any requests queued meanwhile, though those callers wait
            // on this lock.
            queue.get().addAll(delayed);
        }
    }

    public synchronized CompletableFuture<TempFilesFactory.TempFile> allocate(long size) {

        logger.trace("requested temp file with size %d", size);
        // Size zero needs no budget and completes at once with the null dummy.
        if (size == 0L) {
            return CompletableFuture.completedFuture(dummy);
        }
        CompletableFuture<TempFilesFactory.TempFile> completableFuture = new CompletableFuture<>();
        // A request above maxLimit could never fit even with the budget fully free, so it fails
        // now instead of waiting forever.
        if (size > maxLimit) {
            completableFuture.completeExceptionally(new InsufficientTempfsLimitException(
                    "Requested size=" + size + " is bigger than max limit=" + maxLimit));
            return completableFuture;
        }

        TempFileRequest request = new TempFileRequest(size, completableFuture);
        try {
            TempFilesFactory.TempFile tempFile = createTempFile(size);
            if (tempFile != null) {
                request.complete(tempFile);
            } else {
                // Uses >= so no more than maxQueueSize requests are ever parked.
                if (queue.get().size() >= maxQueueSize) {
                    if (!fullQueueErrorSent) {
                        logger.error("TempFilesMonitor queue limit has been reached (%d)",
                                        maxQueueSize);
                        fullQueueErrorSent = true;
                    }
                    request.completeExceptionally(new MonitorServiceException(
                    "limit reached: TempFilesMontor.queue.size[" + queue.get().size() + "] > "
                    + "maxQueueSize[" + maxQueueSize + "]"));
                } else {
                    PerformanceMetrics.logJarLoadPostponedDueToNoSpaceYet();
                    queue.get().add(request);
                }
            }
        } catch (IOException exc) {
            request.completeExceptionally(new MonitorServiceException(
                    "can not allocate tmpFile (size=" + size + "): ", exc));
        }

        // The future may already be complete, or stays pending until retryPostponed or stop
        // settles it.
        return completableFuture;
    }
}
