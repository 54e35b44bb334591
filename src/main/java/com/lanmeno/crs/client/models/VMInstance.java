/*
 * Holds the fields of a VM instance payload, filled through chained setters that each store their
 * argument and return the same instance. startTime is a boxed Long so it stays null until set; its
 * setter takes a primitive long, so once set it can't be put back to null.
 */
package com.lanmeno.crs.client.models;

import java.util.Map;

/**
 * The payload of VM_CREATE and VM_PATCH.
 */
public class VMInstance {
    private String agentVersion;
    private String agentRevision;
    private String owner;
    private Map<String, Object> inventory;
    private Map<String, String> crsArgs;
    private Long startTime;

    public VMInstance agentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
        return this;
    }

    public VMInstance agentRevision(String agentRevision) {
        this.agentRevision = agentRevision;
        return this;
    }

    public VMInstance owner(String owner) {
        this.owner = owner;
        return this;
    }

    public VMInstance inventory(Map<String, Object> inventory) {
        this.inventory = inventory;
        return this;
    }

    public VMInstance crsArgs(Map<String, String> crsArgs) {
        this.crsArgs = crsArgs;
        return this;
    }

    public VMInstance startTime(long startTime) {
        this.startTime = startTime;
        return this;
    }
}
