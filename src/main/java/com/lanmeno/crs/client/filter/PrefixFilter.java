package com.lanmeno.crs.client.filter;

import java.util.List;

/**
 * Matches class names ('/'-separated) that start with one of the given prefixes.
 */
public class PrefixFilter {

    private final List<String> prefixes;

    public PrefixFilter(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    public boolean match(String className) {
        for (String prefix : prefixes) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
