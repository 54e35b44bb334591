/*
 * Reasons JarTracker shows beside IN_PROGRESS; WAITING_FOR_EXECUTOR is the starting value.
 */
package com.lanmeno.crs.client.jars.tracker;

public enum JarUnfinishedReasonEnum {
    WAITING_FOR_EXECUTOR,

    WAITING_FOR_TEMP_FS,

    WAITING_FOR_DETAILS;
}
