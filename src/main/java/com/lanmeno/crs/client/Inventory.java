/*
 * Collects facts about this VM into an insertion-ordered map. Each builder method adds keys and
 * returns this, so the calls chain, and calling one twice overwrites its keys. populate adds the
 * environment variables and system properties that the filters pass, sorted by name, plus the
 * JVM's input arguments and the tags when they are set. systemInformation adds the host name, the
 * DNS search list when the JDK allows access to it, the processor count, max memory and the OS
 * properties. toMap returns the same map object that the builder methods fill.
 */
package com.lanmeno.crs.client;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * What the backend is told about this VM, built up part by part.
 */
public class Inventory {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Adds the environment variables and system properties that the filters let through.
     */
    public Inventory populate(Predicate<String> envFilter, Predicate<String> sysPropsFilter) {
        // A TreeMap keeps the names sorted, so the order is the same from run to run.
        Map<String, String> env = new TreeMap<>();
        System.getenv().forEach((name, value) -> {
            if (envFilter.test(name)) {
                env.put(name, value);
            }
        });
        Map<String, String> sysProps = new TreeMap<>();
        System.getProperties().forEach((name, value) -> {
            if (sysPropsFilter.test(name.toString())) {
                // Property keys and values are Objects, so both are turned into strings.
                sysProps.put(name.toString(), String.valueOf(value));
            }
        });
        map.put("env", env);
        map.put("systemProperties", sysProps);
        map.put("jvmArgs", ManagementFactory.getRuntimeMXBean().getInputArguments());
        // No tags key is added when the tags option is unset.
        if (instanceTags() != null) {
            map.put("tags", instanceTags());
        }
        return this;
    }

    public Inventory mainMethod(String mainMethod) {
        // A null main method adds no key.
        if (mainMethod != null) {
            map.put("mainMethod", mainMethod);
        }
        return this;
    }

    public Inventory systemInformation() {
        JDKAccessor accessor = new JDKAccessor();
        String hostName;
        try {
            hostName = accessor.getHostNameViaReflection();
        } catch (InternalError | RuntimeException e) {
            hostName = null;
        }
        if (hostName == null) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                // The host name is "unknown" only when both lookups have failed.
                hostName = "unknown";
            }
        }
        map.put("hostName", hostName);
        try {
            map.put("dnsSearchList", accessor.getDnsResolverSearchList());
        } catch (IllegalAccessError | RuntimeException e) {
            // the JDK refuses access to its resolver configuration
        }
        Runtime runtime = Runtime.getRuntime();
        map.put("availableProcessors", runtime.availableProcessors());
        // When the heap has no limit, maxMemory is Long.MAX_VALUE.
        map.put("maxMemory", runtime.maxMemory());
        map.put("osName", System.getProperty("os.name"));
        map.put("osVersion", System.getProperty("os.version"));
        map.put("osArch", System.getProperty("os.arch"));
        return this;
    }

    public Map<String, Object> toMap() {
        return map;
    }

    /**
     * The tags the user gave with the option tags, or null.
     */
    public static String instanceTags() {
        return Options.tags.get();
    }
}
