/*
 * Fluent setters return this, so the header is built in one chain. Fields left unset stay null.
 */
package com.lanmeno.crs.client.models;

import java.util.Map;
import java.util.Set;

/**
 * The header of an artifact upload: the first line of its body.
 */
public class VMArtifactChunk {
    /**
     * Several artifacts may share one upload, hence a set of ids.
     */
    private Set<String> artifactIds;
    private Map<String, Object> metadata;
    private VMArtifact.Type artifactType;

    public VMArtifactChunk artifactIds(Set<String> artifactIds) {
        this.artifactIds = artifactIds;
        return this;
    }

    public VMArtifactChunk metadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return this;
    }

    public VMArtifactChunk artifactType(VMArtifact.Type artifactType) {
        this.artifactType = artifactType;
        return this;
    }
}
