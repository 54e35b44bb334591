/*
 * Fluent setters return this, so a payload is built in one chain. Fields left unset stay null.
 */
package com.lanmeno.crs.client.models;

import java.util.Map;

/**
 * The payload of the artifact create and patch events.
 */
public class VMArtifact {

    /**
     * Tells which kind of content the artifact holds.
     */
    public enum Type {
        LARGE_VM_EVENT,
        CRS_LOG
    }

    private Type artifactType;
    private String artifactId;
    private Map<String, Object> metadata;

    public VMArtifact artifactType(Type artifactType) {
        this.artifactType = artifactType;
        return this;
    }

    public VMArtifact artifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public VMArtifact metadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return this;
    }
}
