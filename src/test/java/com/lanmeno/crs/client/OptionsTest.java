/*
 * Tests Options parsing and validation. Options are static, so each read changes the values that
 * later asserts in the same test see, and a later read overwrites an earlier one.
 */
package com.lanmeno.crs.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsTest {

    @Test
    void readRefusesUnknownNamesAndMalformedPairs() {
        // An unknown name (colour) and a pair without '=' are both expected to be refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Options.read("mode=on,colour=red"));
        assertThrows(IllegalStateException.class, () -> Options.read("mode"));

        Options.read("mode=on, sendCRSLogs=yes,apiUrl=http://h/a=b");
        assertEquals("on", Options.mode.get());
        assertTrue(Options.sendCRSLogs.isYes());
        assertEquals("http://h/a=b", Options.apiUrl.get());
        assertEquals("http://h/a=b", Options.dumpCrsArgs().get("apiUrl"));
        // An option that was never set is left out of the dump.
        assertFalse(Options.dumpCrsArgs().containsKey("extraLogFile"));
    }

    @Test
    void integrityRefusesBadValuesAndUnsupportedOptions() {
        // one bad value of each kind (a number, a boolean, one of a list), each put right after
        for (String[] values : new String[][] {{"delayTermination=abc", "delayTermination=500"},
                {"notifyJarLoad=maybe", "notifyJarLoad=no"}, {"mode=sometimes", "mode=off"}}) {
            // A bad value is expected to pass read and fail only in checkIntegrity. The good value
            // that follows replaces it, and the check then passes.
            Options.read(values[0]);
            assertThrows(IllegalStateException.class, () -> Options.checkIntegrity(o -> true), values[0]);
            Options.read(values[1]);
            Options.checkIntegrity(o -> true);
        }
        assertEquals(500, Options.delayTermination.getLong());
        // The predicate tells which options are supported. Excluding mode, which is set, must make
        // the check fail.
        assertThrows(IllegalStateException.class, () -> Options.checkIntegrity(o -> o != Options.mode));
    }
}
