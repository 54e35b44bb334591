package com.lanmeno.crs.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Internal switches, read once from the system properties com.lanmeno.crs.tweaks.&lt;name&gt;.
 */
public class Tweaks {
    private static final String PREFIX = "com.lanmeno.crs.tweaks.";
    private static final List<String> keys = new ArrayList<>();

    public static final boolean VM_DISCONNECT_ALLOWED = bool("VM_DISCONNECT_ALLOWED", true);
    public static final boolean sendCentralDirectoryHash = bool("sendCentralDirectoryHash", true);
    public static final boolean sendJarEntriesHashes = bool("sendJarEntriesHashes", true);
    public static final boolean sendJarEntriesShadedHashes = bool("sendJarEntriesShadedHashes", true);
    public static final boolean sendClassMethods = bool("sendClassMethods", false);
    public static final boolean DEBUG_JARLOAD = bool("DEBUG_JARLOAD", false);
    public static final boolean DEBUG_SAFEGUARDS = bool("DEBUG_SAFEGUARDS", false);
    public static final long HEARTBEAT_PERIOD_MS = number("heartbeatPeriodMs", 30_000);
    /** Bytes of temp space that nested jars may take at once. */
    public static final long TEMPFS_LIMIT = number("tempfsLimit", 256L * 1024 * 1024);
    /** Nested jars that may wait for temp space. */
    public static final long TEMPFS_QUEUE_SIZE = number("tempfsQueueSize", 1000);

    private static String read(String name) {
        keys.add(PREFIX + name);
        return System.getProperty(PREFIX + name);
    }

    private static boolean bool(String name, boolean defaultValue) {
        String value = read(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static long number(String name, long defaultValue) {
        String value = read(name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    /**
     * Hands over the key of each system property read here.
     */
    public static void dump(Consumer<String> consumer) {
        keys.forEach(consumer);
    }
}
