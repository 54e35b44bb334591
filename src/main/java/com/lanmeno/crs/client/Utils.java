/*
 * Gathers static helpers: wall-clock and monotonic time, elapsed milliseconds, Base64, a shared
 * Gson serializer and Deadline for bounded waits. Deadline keeps its end in System.nanoTime units.
 * It hands the remaining milliseconds to the interruptible callbacks.
 */
package com.lanmeno.crs.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.PrintStream;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * One shared serializer for all callers.
     */
    public static final Serializer serializer = new Serializer();

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A monotonic count, for measuring elapsed time only.
     */
    public static long currentTimeCount() {
        return System.nanoTime();
    }

    /**
     * The count must come from currentTimeCount; the result truncates, e.g. 1,500,000 ns gives 1
     * ms.
     */
    public static long elapsedTimeMillis(long count) {
        return TimeUnit.NANOSECONDS.toMillis(currentTimeCount() - count);
    }

    public static String encodeToStringOrNull(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Writes objects as JSON.
     */
    public static class Serializer {
        private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        public String toJson(Object o) {
            return gson.toJson(o);
        }

        public void serialize(PrintStream ps, Object o) {
            gson.toJson(o, ps);
            // Flushes so the JSON reaches the stream before the method returns.
            ps.flush();
        }

        public <T> T fromJson(String json, Class<T> type) {
            return gson.fromJson(json, type);
        }
    }

    @FunctionalInterface
    public interface InterruptibleFunction<T> {
        T apply(long remainingMillis) throws InterruptedException;
    }

    @FunctionalInterface
    public interface InterruptibleConsumer {
        void accept(long remainingMillis) throws InterruptedException;
    }

    /**
     * A point in time by which something must be done.
     */
    public static class Deadline {
        private final long endCount;

        private Deadline(long endCount) {
            this.endCount = endCount;
        }

        public static Deadline in(long amount, TimeUnit unit) {
            // Adds to the nanoTime count; the checks below compare differences, as nanoTime values
            // must be.
            return new Deadline(currentTimeCount() + unit.toNanos(amount));
        }

        public boolean hasExpired() {
            // Comparing the difference with zero rather than the values directly stays right if
            // nanoTime wraps.
            return currentTimeCount() - endCount >= 0;
        }

        public long remainder(TimeUnit unit) {
            // Clamped at zero and truncated: 1,999,999 ns left gives 1 ms and 900,000 ns gives 0.
            return unit.convert(Math.max(0, endCount - currentTimeCount()), TimeUnit.NANOSECONDS);
        }

        /**
         * Runs f with the remaining milliseconds (at least 1, since 0 means "forever" to many waits).
         */
        public <T> Optional<T> applyIfNotExpired(InterruptibleFunction<T> f) throws InterruptedException {
            if (hasExpired()) {
                return Optional.empty();
            }
            // With 0.5 ms left the remainder is 0, so f gets 1. A null result gives an empty
            // Optional, as expiry does.
            return Optional.ofNullable(f.apply(Math.max(1, remainder(TimeUnit.MILLISECONDS))));
        }

        public void runIfNotExpired(InterruptibleConsumer c) throws InterruptedException {
            if (!hasExpired()) {
                // Does nothing once expired; otherwise passes at least 1.
                c.accept(Math.max(1, remainder(TimeUnit.MILLISECONDS)));
            }
        }

        @Override
        public String toString() {
            return "Deadline[remainder=" + remainder(TimeUnit.MILLISECONDS) + "ms]";
        }
    }
}
