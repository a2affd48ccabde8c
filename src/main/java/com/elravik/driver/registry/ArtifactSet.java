/*
 * Holds one locked dependency set. Construction requires a root GAVEC and a non-empty artifact
 * list in which the root's normalized key occurs exactly once.
 */
package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** 一组锁定的依赖工件；rootGavec 必须在其中恰好出现一次。 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ArtifactSet(
        String id,
        boolean dependencyClosureComplete,
        Gavec rootGavec,
        List<LockedArtifact> artifacts
) {
    public ArtifactSet {
        if (rootGavec == null) {
            throw new IllegalArgumentException("artifactSet rootGavec 不能为空: " + id);
        }
        if (artifacts == null || artifacts.isEmpty()) {
            throw new IllegalArgumentException("artifactSet artifacts 不能为空: " + id);
        }
        // Null entries are skipped when counting, but List.copyOf below throws
        // NullPointerException on them.
        long rootCount = artifacts.stream()
                .filter(artifact -> artifact != null && artifact.gavec() != null)
                .filter(artifact -> rootGavec.normalizedKey().equals(artifact.gavec().normalizedKey()))
                .count();
        if (rootCount != 1) {
            throw new IllegalArgumentException("artifactSet rootGavec 必须在 artifacts 中恰好出现一次: " + id);
        }
        // Stores an unmodifiable copy, detached from the caller's list.
        artifacts = List.copyOf(artifacts);
    }

    public Gavec root() {
        return rootGavec;
    }
}
