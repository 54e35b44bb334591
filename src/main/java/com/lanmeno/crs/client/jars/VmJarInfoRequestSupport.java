package com.lanmeno.crs.client.jars;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the request cookies of the jars the backend asked details for. A minimal VM_JAR_LOADED
 * event carries its jar's cookie; the backend answers a batch with the cookies it wants details
 * for.
 */
public class VmJarInfoRequestSupport {
    private static final Set<String> requestedCookies = ConcurrentHashMap.newKeySet();

    public static class VmJarInfoRequestCookie {
        private final String jarName;
        private final String path;
        private final String cdHash;

        public VmJarInfoRequestCookie(String jarName, String path, String cdHash) {
            this.jarName = jarName;
            this.path = path;
            this.cdHash = cdHash;
        }

        /**
         * Base64 of the three values joined by new lines: the same jar gives the same cookie.
         */
        public String encode() {
            String joined = jarName + "\n" + path + "\n" + cdHash;
            return Base64.getEncoder().encodeToString(joined.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Called with the backend's answer to each batch of events, before their onSuccess callbacks.
     */
    public static void addRequestedCookies(String[] cookies) {
        if (cookies != null) {
            requestedCookies.addAll(Arrays.asList(cookies));
        }
    }

    /**
     * Whether the backend asked for the details of the jar with this cookie. A request is
     * answered once: the cookie is forgotten.
     */
    public static boolean isRequested(String cookie) {
        return cookie != null && requestedCookies.remove(cookie);
    }
}
