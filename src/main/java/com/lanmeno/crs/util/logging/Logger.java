/*
 * Writes formatted log lines to standard error and to every extra stream that has been added. The
 * level, the extra streams and the per-level counters are static, so setLevel and addOutputStream
 * affect every Logger at once; an instance holds only the simple class name used in its prefix.
 * log checks the level, counts the line, builds the whole line once as UTF-8 bytes, then writes it
 * under a class-wide lock.
 */
package com.lanmeno.crs.util.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The agent's log: lines like "[CRS.Name][info] text" on standard error and on every added stream.
 */
public class Logger {

    /**
     * The order is load-bearing because isEnabled compares ordinals. With INFO (3) set, ERROR (1),
     * WARNING (2) and INFO pass, but DEBUG (4) and TRACE (5) do not. With OFF (0) set, nothing
     * passes.
     */
    public enum Level {
        OFF, ERROR, WARNING, INFO, DEBUG, TRACE
    }

    /**
     * Copy-on-write lets log iterate the streams while another thread adds one, without a
     * ConcurrentModificationException.
     */
    private static final List<OutputStream> outputStreams = new CopyOnWriteArrayList<>();
    private static volatile Level level = Level.INFO;
    /** Lines logged so far, by level ordinal. */
    static final AtomicLongArray counts = new AtomicLongArray(Level.values().length);

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(Class<?> c) {
        return new Logger(c.getSimpleName());
    }

    public static void addOutputStream(OutputStream os) {
        outputStreams.add(os);
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public boolean isEnabled(Level l) {
        // OFF is never loggable as a level of its own, whatever the current setting.
        return l != Level.OFF && l.ordinal() <= level.ordinal();
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }

    public void warning(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void trace(String format, Object... args) {
        log(Level.TRACE, format, args);
    }

    void log(Level l, String format, Object... args) {
        if (!isEnabled(l)) {
            return;
        }
        // The count is taken only after the level check, so counts hold lines written, not lines
        // filtered out.
        counts.incrementAndGet(l.ordinal());
        // Without arguments the format is used as it is, so a '%' in a plain message is not
        // parsed.
        String text = args.length == 0 ? format : String.format(format, args);
        byte[] line = String.format("[CRS.%s][%s] %s%n", name, l.name().toLowerCase(), text).getBytes(StandardCharsets.UTF_8);
        // The lock is on the class because the streams are shared by all loggers, and it keeps
        // whole lines from interleaving across threads.
        synchronized (Logger.class) {
            System.err.write(line, 0, line.length);
            System.err.flush();
            for (OutputStream os : outputStreams) {
                try {
                    os.write(line, 0, line.length);
                    os.flush();
                } catch (IOException ignored) {
                    // a broken extra stream must not stop the log
                }
            }
        }
    }
}
