/*
 * Lifecycle states of a JarTracker; only IN_PROGRESS makes its message show the unfinished reason.
 */
package com.lanmeno.crs.client.jars.tracker;

public enum JarProcessingStatusEnum {
    IN_PROGRESS,

    CANCELLED,

    FINISHED,

    FINISHED_WITH_ERRORS;
}
