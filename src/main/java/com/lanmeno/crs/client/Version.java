/*
 * Loads version.properties at construction. A missing resource or read failure leaves the
 * properties empty, so both getters return "unknown".
 */
package com.lanmeno.crs.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent's version and revision, filled in by the build.
 */
public class Version {
    private final Properties properties = new Properties();

    public Version() {
        // The relative name resolves in the class's package, i.e.
        // com/lanmeno/crs/client/version.properties.
        try (InputStream is = Version.class.getResourceAsStream("version.properties")) {
            if (is != null) {
                properties.load(is);
            }
        } catch (IOException ignored) {
            // unknown version
        }
    }

    public String clientVersion() {
        return properties.getProperty("version", "unknown");
    }

    public String clientRevision() {
        return properties.getProperty("revision", "unknown");
    }
}
