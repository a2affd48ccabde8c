/*
 * Holds a Maven coordinate and converts it between colon-separated text, the Aether Artifact type
 * and lookup keys. The compact constructor fills in defaults, so every path into the record
 * (parse, from, JSON binding) ends with a non-null extension and classifier. canonical and
 * normalizedKey always emit all five segments, while rootCoordinates drops to three when the
 * defaults apply.
 */
package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;

/**
 * Maven 坐标：groupId:artifactId:extension:classifier:version。
 * extension 缺省为 jar，classifier 缺省为空字符串。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Gavec(String groupId,
                    String artifactId,
                    String version,
                    String extension,
                    String classifier) {

    public Gavec {
        // A null or blank extension becomes "jar" and a null classifier becomes "", so later
        // string joins never print "null".
        extension = (extension == null || extension.isBlank()) ? "jar" : extension;
        classifier = classifier == null ? "" : classifier;
    }

    public static Gavec parse(String coordinates) {
        // The limit -1 keeps trailing empty fields, so "g:a:1.0:" splits into four parts, not
        // three. Null input yields zero parts and falls through to the exception.
        String[] parts = coordinates == null ? new String[0] : coordinates.trim().split(":", -1);
        // 三段形式：extension 取 jar，无 classifier。
        if (parts.length == 3) {
            return new Gavec(parts[0], parts[1], parts[2], "jar", "");
        }
        if (parts.length == 4) {
            // Four parts are group:artifact:extension:version, so the version comes from index 3
            // and the extension from index 2.
            return new Gavec(parts[0], parts[1], parts[3], parts[2], "");
        }
        if (parts.length == 5) {
            return new Gavec(parts[0], parts[1], parts[4], parts[2], parts[3]);
        }
        throw new IllegalArgumentException(
                "Maven 坐标格式应为 groupId:artifactId:version 或 "
                        + "groupId:artifactId:extension[:classifier]:version");
    }

    public static Gavec from(Artifact artifact) {
        return new Gavec(
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifact.getVersion(),
                artifact.getExtension(),
                artifact.getClassifier());
    }

    public Artifact toArtifact() {
        // DefaultArtifact takes the classifier before the extension, which is the reverse of this
        // record's component order.
        return new DefaultArtifact(groupId, artifactId, classifier, extension, version);
    }

    public String canonical() {
        // Example: org.example:lib:1.0 becomes "org.example:lib:jar::1.0", where the empty
        // classifier leaves two adjacent colons.
        return groupId + ":" + artifactId + ":" + extension + ":" + classifier + ":" + version;
    }

    public String normalizedKey() {
        return canonical().toLowerCase(Locale.ROOT);
    }

    /**
     * jar 且无 classifier 时用三段格式，其余用五段格式。
     */
    public String rootCoordinates() {
        // isBlank treats a whitespace-only classifier as absent here, although canonical keeps it.
        if ("jar".equals(extension) && classifier.isBlank()) {
            return groupId + ":" + artifactId + ":" + version;
        }
        return groupId + ":" + artifactId + ":" + extension + ":" + classifier + ":" + version;
    }
}
