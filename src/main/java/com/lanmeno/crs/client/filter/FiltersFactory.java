/*
 * Lazily loads the class-load prefix list from a resource beside this class, one prefix per line,
 * and caches the resulting PrefixFilter; the synchronized getter makes concurrent first calls read
 * the resource only once.
 */
package com.lanmeno.crs.client.filter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class FiltersFactory {

    private static final String CLASS_LOAD_FILTER_NAME = "class-load-filter.txt";

    private static PrefixFilter classLoadFilter = null;

    public static synchronized PrefixFilter getClassLoadFilter() {
        if (classLoadFilter != null) {
            return classLoadFilter;
        }
        // A missing resource yields a null stream, which Scanner rejects with
        // NullPointerException, leaving the cache empty.
        classLoadFilter = initFilter(FiltersFactory.class.getResourceAsStream(CLASS_LOAD_FILTER_NAME));
        return classLoadFilter;
    }

    private static PrefixFilter initFilter(InputStream resourceAsStream) {
        List<String> prefixes = new ArrayList<>();

        try (Scanner scanner = new Scanner(resourceAsStream)) {
            while (scanner.hasNextLine()) {
                prefixes.add(scanner.nextLine());
            }
        }
        return new PrefixFilter(prefixes);
    }
}
