package com.lanmeno.crs.runtime.utils;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Values by entry name and key. The packed form has one line per entry, sorted by name: the name,
 * then a tab and KEY=value for each key set, in the order of the enum.
 */
public class DataEntriesMap<E extends Enum<E>> {
    private final Class<E> keyType;
    private final Map<String, DataEntry> entries = new ConcurrentSkipListMap<>();

    public DataEntriesMap(Class<E> keyType) {
        this.keyType = keyType;
    }

    public class DataEntry {
        private final Map<E, String> values = new EnumMap<>(keyType);

        /**
         * A null value is not recorded.
         */
        public synchronized void put(E key, String value) {
            if (value != null) {
                values.put(key, value);
            }
        }

        private synchronized void appendTo(StringBuilder builder) {
            values.forEach((key, value) -> builder.append('\t').append(key.name()).append('=').append(value));
        }
    }

    public DataEntry getEntry(String name) {
        return entries.computeIfAbsent(name, n -> new DataEntry());
    }

    public void put(String name, E key, String value) {
        getEntry(name).put(key, value);
    }

    public Packed pack() {
        StringBuilder builder = new StringBuilder();
        entries.forEach((name, entry) -> {
            builder.append(name);
            entry.appendTo(builder);
            builder.append('\n');
        });
        return new Packed(builder.toString());
    }

    public static class Packed {
        private final String text;

        private Packed(String text) {
            this.text = text;
        }

        public String toExternalForm() {
            return text;
        }
    }
}
