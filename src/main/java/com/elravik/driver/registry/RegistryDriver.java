/*
 * Registry entry describing one database driver, bound from JSON with unknown fields ignored.
 * Construction enforces only the shape of sampleUrl for each runtimeKind. Other runtime kinds and
 * all list fields pass through unchecked, and distribution is read only by the two predicates.
 */
package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record RegistryDriver(String id,
                             String displayName,
                             String distribution,
                             String runtimeKind,
                             String sampleUrl,
                             List<String> expectedClasses,
                             String driverClass,
                             List<String> dbTypes,
                             List<String> aliases,
                             List<String> bundledCoordinates,
                             List<ArtifactSet> artifactSets) {

    public RegistryDriver {
        if ("JDBC".equals(runtimeKind)) {
            // For "JDBC", a null or blank sample URL, or one not starting with "jdbc:", is
            // rejected.
            if (sampleUrl == null || sampleUrl.isBlank() || !sampleUrl.startsWith("jdbc:")) {
                throw new IllegalArgumentException("JDBC sampleUrl 必须以 jdbc: 开头: " + id);
            }
        } else if ("NATIVE".equals(runtimeKind) && !"".equals(sampleUrl)) {
            // For "NATIVE" the value must be exactly the empty string, so null is rejected too.
            throw new IllegalArgumentException("NATIVE sampleUrl 必须为空字符串: " + id);
        }
    }

    public boolean isBundled() {
        return "BUNDLED".equals(distribution);
    }

    public boolean isCurated() {
        return "CNB_CURATED".equals(distribution);
    }
}
