/*
 * Accumulates counters of the agent's own work in a static lock-free array indexed by Metric
 * ordinal, which callers update from any thread through the log methods. logPreShutdown stores the
 * pre-shutdown time and builds the numbered payload without the shutdown time. logShutdown sets
 * that time afterwards, so it appears only in report's log line.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.util.logging.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counters of the agent's own work, sent in VM_PERFORMANCE_METRICS as metric number to value.
 */
public class PerformanceMetrics {
    private static final Logger logger = Logger.getLogger(PerformanceMetrics.class);

    /** The metric number is the ordinal plus one. */
    enum Metric {
        /**
         * The metric numbers sent come from declaration order, so inserting or reordering
         * constants changes them.
         */
        ARTIFACT_BYTES,
        JAR_WAITING_TIME_MS,
        JAR_CACHE_CREATED_BYTES,
        JAR_CACHE_DELETED_BYTES,
        JAR_LOAD_POSTPONED,
        PRE_SHUTDOWN_MS,
        SHUTDOWN_MS
    }

    /**
     * One slot per metric, all starting at zero.
     */
    private static final AtomicLongArray values = new AtomicLongArray(Metric.values().length);

    /**
     * Only logs; the counters need no setup.
     */
    public static void init(JDKAccessor accessor) {
        logger.trace("performance metrics initialized, central directory from the JDK: %s",
                accessor.supportsGetZipCentralDirectory());
    }

    /**
     * Atomic add, so concurrent callers lose no updates.
     */
    private static void add(Metric metric, long value) {
        values.addAndGet(metric.ordinal(), value);
    }

    public static void logArtifactBytes(long bytes) {
        add(Metric.ARTIFACT_BYTES, bytes);
    }

    public static void logJarWaitingTime(long ms) {
        add(Metric.JAR_WAITING_TIME_MS, ms);
    }

    public static void logJarCacheCreated(long bytes) {
        add(Metric.JAR_CACHE_CREATED_BYTES, bytes);
    }

    public static void logJarCacheDeleted(long bytes) {
        add(Metric.JAR_CACHE_DELETED_BYTES, bytes);
    }

    public static void logJarLoadPostponedDueToNoSpaceYet() {
        add(Metric.JAR_LOAD_POSTPONED, 1);
    }

    /**
     * Records the time taken before the shutdown event and returns the payload of
     * VM_PERFORMANCE_METRICS: what has been measured so far, so not SHUTDOWN_MS.
     */
    public static Map<Long, Long> logPreShutdown(long ms) {
        // Replaces rather than adds, unlike the other counters.
        values.set(Metric.PRE_SHUTDOWN_MS.ordinal(), ms);
        Map<Long, Long> payload = new LinkedHashMap<>();
        for (Metric metric : Metric.values()) {
            if (metric != Metric.SHUTDOWN_MS) {
                // The cast comes before adding one, so the key is a long: ARTIFACT_BYTES (ordinal
                // 0) becomes 1 and PRE_SHUTDOWN_MS (ordinal 5) becomes 6.
                payload.put((long) metric.ordinal() + 1, values.get(metric.ordinal()));
            }
        }
        return payload;
    }

    public static void logShutdown(long ms) {
        // Set after the payload was built, so it never reaches it.
        values.set(Metric.SHUTDOWN_MS.ordinal(), ms);
    }

    public static void report() {
        StringBuilder builder = new StringBuilder("performance metrics:");
        for (Metric metric : Metric.values()) {
            // Writes e.g. " ARTIFACT_BYTES=0", including SHUTDOWN_MS.
            builder.append(' ').append(metric).append('=').append(values.get(metric.ordinal()));
        }
        logger.info(builder.toString());
    }
}
