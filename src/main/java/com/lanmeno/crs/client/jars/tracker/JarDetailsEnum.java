/*
 * Values for the details field that JarTracker.traceDetails sets and that its log message prints.
 */
package com.lanmeno.crs.client.jars.tracker;

public enum JarDetailsEnum {
    NO_INFO,

    FORCED,

    REQUESTED,

    NOT_NEEDED
}
