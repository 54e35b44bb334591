package com.lanmeno.crs.runtime.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The methods of a jar's classes, by class id.
 */
public class ClassMethodsMap {
    private final Map<Long, List<String>> map = new ConcurrentSkipListMap<>();

    public void add(long id, List<String> methods) {
        map.put(id, methods);
    }

    public Map<Long, List<String>> getMap() {
        return map;
    }
}
