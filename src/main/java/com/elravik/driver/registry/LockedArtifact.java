/*
 * Describes one pinned download: its coordinate, byte size, lowercase SHA-256 digest, the HTTPS
 * URL it must come from, and a license review. Every constructor funnels into the compact one,
 * which rejects any inconsistent combination with IllegalArgumentException, so an instance that
 * exists has passed all checks. A null sourceType stays null in the record but is read as
 * MAVEN_CENTRAL through effectiveSourceType. For that type the URL must equal the Maven Central
 * path computed from the coordinate, while VENDOR_DIRECT instead requires a reserved groupId
 * prefix.
 */
package com.elravik.driver.registry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;

/**
 * 锁定产物：GAVEC + 字节数 + sha256（小写 64 位 hex）+ 规范来源 URL + 许可证审查。
 *
 * <p>{@code sourceType} 缺省（{@code null}）按 {@link ArtifactSourceType#MAVEN_CENTRAL} 解释；
 * {@code archiveSource} 仅允许用于 {@code VENDOR_DIRECT}，且其 url 必须等于 canonicalSource。</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LockedArtifact(Gavec gavec, long size, String sha256, String canonicalSource,
                             CuratedLicenseReview licenseReview, ArtifactSourceType sourceType,
                             ArchiveSource archiveSource) {

    /** 兼容构造：sourceType 与 archiveSource 均为 null。 */
    public LockedArtifact(Gavec gavec, long size, String sha256, String canonicalSource,
                          CuratedLicenseReview licenseReview) {
        this(gavec, size, sha256, canonicalSource, licenseReview, null, null);
    }

    /** 显式来源构造（archiveSource 默认 null）。 */
    public LockedArtifact(Gavec gavec, long size, String sha256, String canonicalSource,
                          CuratedLicenseReview licenseReview, ArtifactSourceType sourceType) {
        this(gavec, size, sha256, canonicalSource, licenseReview, sourceType, null);
    }

    public LockedArtifact {
        // The null check on gavec comes first because every later message calls gavec.canonical().
        require(gavec != null, "lockedArtifact GAVEC 不能为空");
        require(size > 0L, "lockedArtifact size 必须大于 0: " + gavec.canonical());
        // The digest must be exactly 64 lowercase hex characters; an uppercase digest is rejected
        // rather than normalised.
        require(sha256 != null && sha256.matches("[0-9a-f]{64}"),
                "lockedArtifact sha256 非法: " + gavec.canonical());
        ArtifactSourceType effectiveSourceType = effectiveSourceType(sourceType);
        validateCanonicalSource(gavec, canonicalSource, effectiveSourceType);
        if (archiveSource != null) {
            require(effectiveSourceType == ArtifactSourceType.VENDOR_DIRECT,
                    "archiveSource 仅允许用于 VENDOR_DIRECT: " + gavec.canonical());
            // This is only reached for VENDOR_DIRECT, whose canonicalSource has already passed the
            // HTTPS checks, so the archive URL inherits them through equality.
            require(canonicalSource.equals(archiveSource.url()),
                    "archiveSource url 必须等于 canonicalSource: " + gavec.canonical());
        }
        require(licenseReview != null, "lockedArtifact licenseReview 不能为空: " + gavec.canonical());
    }

    /** 缺省 sourceType 的解析结果：Maven Central。 */
    public ArtifactSourceType effectiveSourceType() {
        return effectiveSourceType(sourceType);
    }

    private static ArtifactSourceType effectiveSourceType(ArtifactSourceType sourceType) {
        return sourceType == null ? ArtifactSourceType.MAVEN_CENTRAL : sourceType;
    }

    private static void validateCanonicalSource(Gavec gavec, String value, ArtifactSourceType sourceType) {
        URI uri = validateSecureHttpsUrl(value, "lockedArtifact canonicalSource");
        if (sourceType == ArtifactSourceType.VENDOR_DIRECT) {
            // Vendor artifacts skip the host and path checks; only the HTTPS shape of the URL and
            // the groupId prefix are enforced.
            require(gavec.groupId().startsWith("com.elravik.curated.vendor."),
                    "VENDOR_DIRECT 必须使用内部 synthetic GAVEC: " + gavec.canonical());
            return;
        }
        require("repo.maven.apache.org".equalsIgnoreCase(uri.getHost()),
                "MAVEN_CENTRAL canonicalSource 必须来自 Maven Central: " + gavec.canonical());
        // The raw path is compared, so percent-encoded characters must match the computed path
        // exactly.
        require(expectedCanonicalPath(gavec).equals(uri.getRawPath()),
                "lockedArtifact canonicalSource 路径与 GAVEC 不匹配: " + gavec.canonical());
    }

    static URI validateSecureHttpsUrl(String value, String label) {
        URI uri;
        try {
            // A null value makes URI.create throw NullPointerException and a malformed one
            // IllegalArgumentException. Both become the same labelled error, which does not echo
            // the value.
            uri = URI.create(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(label + " URI 非法");
        }
        require("https".equalsIgnoreCase(uri.getScheme())
                        && uri.getHost() != null
                        && !uri.getHost().isBlank(),
                label + " 必须使用 HTTPS");
        // User info, query and fragment are all rejected, so the stored URL carries no credentials
        // or tokens.
        require(uri.getRawUserInfo() == null && uri.getRawQuery() == null
                        && uri.getRawFragment() == null,
                label + " 不得包含凭据、查询或片段");
        return uri;
    }

    private static String expectedCanonicalPath(Gavec gavec) {
        String classifier = gavec.classifier().isBlank()
                ? ""
                : "-" + gavec.classifier();
        String filename = gavec.artifactId() + "-" + gavec.version() + classifier
                + "." + gavec.extension();
        // Example: org.example:lib:jar:sources:1.0 gives
        // /maven2/org/example/lib/1.0/lib-1.0-sources.jar; with no classifier the file name is
        // lib-1.0.jar.
        return "/maven2/" + gavec.groupId().replace('.', '/')
                + "/" + gavec.artifactId()
                + "/" + gavec.version()
                + "/" + filename;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
