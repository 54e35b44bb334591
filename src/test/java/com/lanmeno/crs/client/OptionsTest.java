package com.lanmeno.crs.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsTest {

    @Test
    void readRefusesUnknownNamesAndMalformedPairs() {
        assertThrows(IllegalStateException.class, () -> Options.read("mode=on,colour=red"));
        assertThrows(IllegalStateException.class, () -> Options.read("mode"));

        Options.read("mode=on, sendCRSLogs=yes,apiUrl=http://h/a=b");
        assertEquals("on", Options.mode.get());
        assertTrue(Options.sendCRSLogs.isYes());
        assertEquals("http://h/a=b", Options.apiUrl.get());
        assertEquals("http://h/a=b", Options.dumpCrsArgs().get("apiUrl"));
        assertFalse(Options.dumpCrsArgs().containsKey("extraLogFile"));
    }

    @Test
    void integrityRefusesBadValuesAndUnsupportedOptions() {
        for (String bad : new String[] {"delayTermination=abc", "mode=sometimes", "notifyJarLoad=maybe", "log=loud"}) {
            Options.read(bad);
            assertThrows(IllegalStateException.class, () -> Options.checkIntegrity(o -> true), bad);
        }
        Options.read("delayTermination=500,mode=off,notifyJarLoad=no,log=debug");
        Options.checkIntegrity(o -> true);
        assertEquals(500, Options.delayTermination.getLong());
        assertThrows(IllegalStateException.class, () -> Options.checkIntegrity(o -> o != Options.mode));
    }
}
