/*
 * Reports the class-path jars passed to notifyJarLoad as a chain of tasks on one daemon executor
 * thread. For each jar a minimal event goes out first. If the backend's reply asks for details by
 * the event's cookie, each nested .jar entry is copied into a temp file from TempFilesMonitor and
 * reported the same way, and then reportDetailed posts the full event. Every jar, nested ones
 * included, raises inProgress through begin and lowers it through end when its work ends, and stop
 * waits on that count. A failing step posts an error event through postError.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.JarAccess;
import com.lanmeno.crs.client.jars.VMEventHelper;
import com.lanmeno.crs.client.jars.VMEventHelper.JarLoadProcessingError;
import com.lanmeno.crs.client.jars.VmJarInfoRequestSupport;
import com.lanmeno.crs.client.jars.tracker.JarDetailsEnum;
import com.lanmeno.crs.client.jars.tracker.JarTracker;
import com.lanmeno.crs.client.jars.tracker.JarTrackerEnum;
import com.lanmeno.crs.client.jars.tracker.JarUnfinishedReasonEnum;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

/**
 * Reports the jars the agent hands in, on its own executor. Each jar first gets a minimal
 * VM_JAR_LOADED event carrying a request cookie; when the backend's answer to it holds that
 * cookie, the jar's nested jars are reported (from temp files) and then the detailed event. The
 * work never blocks: a step that waits (for the backend, for temp space) goes on from a callback.
 */
public class JarLoadService extends MonitorService {
    private final VmEventConsumer consumer;
    private final ExecutorService executor;
    private final TempFilesMonitor tempFilesMonitor;
    /**
     * Set by stop and cancel so that later notifyJarLoad calls are ignored; it is volatile because
     * callers read it without the lock.
     */
    private volatile boolean stopped;
    /**
     * Jars (nested ones included) handed in and not finished yet; guarded by this.
     */
    private int inProgress;

    private JarLoadService(VmEventConsumer consumer, ReferenceFactory referenceFactory) {
        this.consumer = consumer;
        ThreadFactory threadFactory = referenceFactory.createThreadFactory();
        // a daemon, so that an idle executor does not keep the program from ending
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = threadFactory.newThread(task);
            thread.setDaemon(true);
            return thread;
        });
        this.tempFilesMonitor = new TempFilesMonitor(executor, referenceFactory, Tweaks.TEMPFS_LIMIT, Tweaks.TEMPFS_QUEUE_SIZE, false);
    }

    public static JarLoadService getInstance(VmEventConsumer consumer, ReferenceFactory referenceFactory) {
        return new JarLoadService(consumer, referenceFactory);
    }

    @Override
    public void start() {
        tempFilesMonitor.start();
    }

    /**
     * Waits within the deadline for the jars in progress, then stops.
     */
    @Override
    public void stop(Utils.Deadline deadline) {
        if (executor.isShutdown()) {
            // cancelled or terminated before: nothing left to stop
            return;
        }
        // Set before waiting, so no new jars are taken in while the ones in progress finish.
        stopped = true;
        synchronized (this) {
            try {
                // Loops because wait can return early; the loop also ends when cancel shuts the
                // executor down and notifies, or when the deadline passes.
                while (inProgress > 0 && !executor.isShutdown() && !deadline.hasExpired()) {
                    // The timeout is at least 1 ms because wait(0) would wait with no limit; a
                    // remainder of 0 ms becomes 1.
                    wait(Math.max(1, deadline.remainder(TimeUnit.MILLISECONDS)));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (inProgress > 0) {
                logger().debug("stopped with %d jars not reported", inProgress);
            }
        }
        // Runs even with jars left, so queued tasks are discarded and those jars go unreported.
        executor.shutdownNow();
        tempFilesMonitor.stop(deadline);
    }

    @Override
    public void terminate() {
        cancel();
    }

    @Override
    public void cancel() {
        stopped = true;
        // Drops queued work at once; notifyAll wakes a stop that is waiting so it sees the
        // executor is shut down.
        executor.shutdownNow();
        tempFilesMonitor.cancel();
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Reports the jar of this file: URL; each jar is handed in once.
     */
    public void notifyJarLoad(URL jarUrl) {
        // Once stopped, or with the notifyJarLoaded flag off, the jar is ignored and inProgress is
        // left alone.
        if (stopped || !FeatureFlagsConfiguration.notifyJarLoaded()) {
            return;
        }
        // The count is raised before the task is queued so stop sees it; if the task is rejected,
        // end lowers it again.
        begin();
        execute(() -> reportClassPathJar(jarUrl), this::end);
    }

    private synchronized void begin() {
        inProgress++;
    }

    private synchronized void end() {
        // Only the drop to zero needs to wake stop.
        if (--inProgress == 0) {
            notifyAll();
        }
    }

    /**
     * A single-thread executor rejects only after shutdown; onRejected lets the caller undo its
     * begin.
     */
    private void execute(Runnable task, Runnable onRejected) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            onRejected.run();
        }
    }

    private void reportClassPathJar(URL url) {
        File file;
        try {
            // If the URL can't be turned into a file through its URI, its raw path is used
            // instead.
            file = new File(url.toURI());
        } catch (Exception e) {
            file = new File(url.getPath());
        }
        JarFile jarFile = null;
        IOException openFailure = null;
        try {
            // Passing false opens the jar without verifying signatures.
            jarFile = new JarFile(file, false);
        } catch (IOException e) {
            openFailure = e;
        }
        // The tracker is built even when opening failed, so the failure can be traced.
        JarTracker tracker = new JarTracker(jarFile, url, file.getPath());
        JarAccess jarAccess = JarAccess.classPathJar(url, file, jarFile);
        // A jar that can't be opened gets an error event and ends at once; nothing was opened, so
        // nothing needs closing.
        if (openFailure != null) {
            postError(jarAccess, tracker, JarLoadProcessingError.EXCEPTION, openFailure);
            end();
            return;
        }
        // The jar is closed only after all its work, nested jars and detailed event included,
        // because those steps use the same JarAccess.
        JarFile opened = jarFile;
        report(jarAccess, tracker, () -> {
            close(opened);
            end();
        });
    }

    /**
     * Posts the minimal event of the jar; onDone runs once when all of this jar's work is over.
     */
    private void report(JarAccess jarAccess, JarTracker tracker, Runnable onDone) {
        VMEvent event;
        try {
            tracker.trace(JarTrackerEnum.BEFORE_REPORT_MINIMAL_EVENT);
            event = VMEventHelper.prepareMinimalEvent(jarAccess).randomEventId();
        } catch (RuntimeException e) {
            postError(jarAccess, tracker, JarLoadProcessingError.EXCEPTION, e);
            onDone.run();
            return;
        }
        // The cookie in the minimal payload is what the backend hands back; addRequestedCookies
        // records those before onSuccess runs, so isRequested can find this one.
        @SuppressWarnings("unchecked")
        String cookie = (String) ((Map<String, Object>) event.getEventPayload()).get("requestCookie");
        event.onSuccess(() -> {
            tracker.trace(JarTrackerEnum.MINIMAL_EVENT_SENT_SUCCESSFULLY);
            // If the backend didn't ask for this cookie, the jar is finished after its minimal
            // event.
            if (!VmJarInfoRequestSupport.isRequested(cookie)) {
                tracker.traceDetails(JarDetailsEnum.NOT_NEEDED);
                tracker.trace(JarTrackerEnum.JAR_DETAILS_NONE);
                tracker.finish();
                onDone.run();
                return;
            }
            tracker.traceDetails(JarDetailsEnum.REQUESTED);
            tracker.trace(JarTrackerEnum.JAR_DETAILS_RECEIVED);
            tracker.unfinished(JarUnfinishedReasonEnum.WAITING_FOR_EXECUTOR);
            // The nested work goes back to the executor; if the executor is already shut down, the
            // tracker is cancelled and onDone still runs so the count drops.
            execute(() -> reportNestedJars(jarAccess, tracker, onDone), () -> {
                tracker.cancel(null);
                onDone.run();
            });
        }).onError(() -> {
            tracker.trace(JarTrackerEnum.MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
            tracker.cancel(null);
            onDone.run();
        });
        tracker.unfinished(JarUnfinishedReasonEnum.WAITING_FOR_DETAILS);
        consumer.consumeVMEvent(event);
    }

    private void reportNestedJars(JarAccess jarAccess, JarTracker tracker, Runnable onDone) {
        tracker.trace(JarTrackerEnum.BEFORE_REPORTING_NESTED);
        List<CompletableFuture<Void>> nested = new ArrayList<>();
        try {
            // Only entries whose names end in .jar are treated as nested jars, and each one gets
            // its own future.
            jarAccess.forEachEntry(entry -> {
                if (entry.getName().endsWith(".jar")) {
                    nested.add(reportNestedJar(jarAccess, entry));
                }
            });
        } catch (RuntimeException e) {
            // A failure while walking the entries is traced, and the detailed event still follows
            // with the nested futures gathered so far.
            tracker.trace(JarTrackerEnum.NESTED_JAR_REPORTING_ERROR);
            tracker.traceError(e);
        }
        // The nested jars' minimal events record their hashes in this jar's entries, so the
        // detailed event waits for them.
        CompletableFuture.allOf(nested.toArray(new CompletableFuture[0]))
                .whenCompleteAsync((ignored, e) -> reportDetailed(jarAccess, tracker, onDone), executor);
    }

    /**
     * Extracts the nested jar to a temp file and reports it; the future completes when its
     * minimal event (or its error) has been posted.
     */
    private CompletableFuture<Void> reportNestedJar(JarAccess parent, JarAccess.EntryAccess entry) {
        // Each nested jar counts in inProgress on its own; its error path or its report's onDone
        // lowers the count again.
        begin();
        // The path reads parent!/entry, for example app.jar!/lib/a.jar.
        JarTracker tracker = new JarTracker(null, null, parent.getPath() + "!/" + entry.getName());
        tracker.trace(JarTrackerEnum.BEFORE_TEMP_ALLOCATION);
        tracker.unfinished(JarUnfinishedReasonEnum.WAITING_FOR_TEMP_FS);
        // handleAsync runs on the executor for both outcomes; the returned future completes after
        // the nested minimal event or error event has been posted, not after the backend replies.
        return tempFilesMonitor.allocate(entry.getSize()).handleAsync((tempFile, failure) -> {
            tracker.trace(JarTrackerEnum.ON_TEMP_ALLOCATION_CALLBACK);
            JarFile jarFile = null;
            try {
                if (failure != null) {
                    // Unwraps a CompletionException so that an InsufficientTempfsLimitException
                    // cause is recognised below.
                    throw failure instanceof CompletionException ? failure.getCause() : failure;
                }
                // A null temp file is treated as an empty nested jar.
                if (tempFile == null) {
                    throw new IOException("empty nested jar " + entry.getName());
                }
                tracker.trace(JarTrackerEnum.TEMPFILE_ALLOCATED);
                // REPLACE_EXISTING lets the copy overwrite the allocated file if it already exists
                // on disk.
                entry.withInputStream(is -> Files.copy(is, tempFile.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING));
                jarFile = new JarFile(tempFile.getFile(), false);
            } catch (Throwable e) {
                // Only a request larger than the whole temp limit is reported as TEMPFS_LIMIT;
                // every other failure is reported as EXCEPTION.
                boolean overLimit = e instanceof InsufficientTempfsLimitException;
                tracker.trace(overLimit ? JarTrackerEnum.ON_NOT_ENOUGH_TEMPFS_LIMIT : JarTrackerEnum.NESTED_JAR_REPORTING_ERROR);
                postError(JarAccess.nestedJar(parent, entry, null, null), tracker,
                        overLimit ? JarLoadProcessingError.TEMPFS_LIMIT : JarLoadProcessingError.EXCEPTION,
                        e instanceof Exception ? (Exception) e : new RuntimeException(e));
                // tempFile can be null here, and deleteTempFile then skips it.
                deleteTempFile(tempFile, tracker);
                end();
                return null;
            }
            JarFile opened = jarFile;
            // Cleanup runs in order: close the nested jar, delete its temp file, then lower the
            // count.
            report(JarAccess.nestedJar(parent, entry, tempFile.getFile(), jarFile), tracker, () -> {
                close(opened);
                deleteTempFile(tempFile, tracker);
                end();
            });
            return null;
        }, executor);
    }

    private void reportDetailed(JarAccess jarAccess, JarTracker tracker, Runnable onDone) {
        tracker.trace(JarTrackerEnum.ALL_NESTED_REPORTED);
        // The minimal event cached in the JarAccess is filled in with details and posted again
        // with randomEventId called again.
        VMEvent event = jarAccess.getCache().vmEvent;
        try {
            tracker.trace(JarTrackerEnum.BEFORE_REPORT_FULL_EVENT);
            VMEventHelper.prepareDetailed(event, jarAccess);
            VMEventHelper.postVMJarLoadedEvent(consumer, event.randomEventId());
            tracker.trace(JarTrackerEnum.FULL_EVENT_SENT_SUCCESFULLY);
            tracker.finish();
        } catch (RuntimeException e) {
            tracker.trace(JarTrackerEnum.FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
            postError(jarAccess, tracker, JarLoadProcessingError.EXCEPTION, e);
        } finally {
            // onDone runs whether or not the detailed event was posted, so the jar's count is
            // always released.
            onDone.run();
        }
    }

    private void postError(JarAccess jarAccess, JarTracker tracker, JarLoadProcessingError error, Exception e) {
        tracker.traceError(e);
        try {
            // A failure while building or posting the error event is only logged, so the caller's
            // cleanup still runs.
            consumer.consumeVMEvent(VMEventHelper.jarLoadEventWithError(jarAccess.getCache().vmEvent, jarAccess, error, e).randomEventId());
        } catch (RuntimeException failure) {
            logger().debug("error of %s not reported: %s", jarAccess, failure);
        }
        tracker.finish();
        if (Tweaks.DEBUG_JARLOAD) {
            tracker.info();
        }
    }

    private void deleteTempFile(TempFilesFactory.TempFile tempFile, JarTracker tracker) {
        if (tempFile != null) {
            tracker.trace(JarTrackerEnum.TEMPFILE_IS_DELETING);
            tempFile.delete();
        }
    }

    private static void close(JarFile jarFile) {
        // A failure to close is ignored because the jar's work is already over.
        try {
            jarFile.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
