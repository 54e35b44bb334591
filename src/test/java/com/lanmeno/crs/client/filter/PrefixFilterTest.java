package com.lanmeno.crs.client.filter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrefixFilterTest {

    @Test
    void shippedFilterMatchesAgentAndGeneratedClassesOnly() {
        PrefixFilter filter = FiltersFactory.getClassLoadFilter();
        assertTrue(filter.match("com/lanmeno/crs/client/Agent"));
        assertTrue(filter.match("jdk/internal/reflect/GeneratedMethodAccessor12"));
        assertTrue(filter.match("jdk/proxy1/$Proxy3"));
        // an empty line in the file would match these
        assertFalse(filter.match("com/example/Main"));
        assertFalse(filter.match("java/lang/String"));
    }
}
