/*
 * Immutable debug record of one driver download, comparing expected and transferred bytes and
 * SHA-256 maps, listing per-repository attempts and holding a verification status.
 */
package com.elravik.dto;

import java.util.List;
import java.util.Map;

/**
 * 驱动下载调试信息。
 */
public record DriverDownloadTelemetry(
        Long expectedBytes,
        Map<String, String> expectedSha256,
        Long transferredBytes,
        List<RepositoryAttempt> repositoryAttempts,
        String actualSource,
        Map<String, String> actualSha256,
        VerificationStatus verification,
        String message) {

    /**
     * Stores unmodifiable copies; a null attempt list becomes empty, null hash maps stay null, and
     * null keys or values make the copies throw NullPointerException.
     */
    public DriverDownloadTelemetry {
        expectedSha256 = expectedSha256 == null ? null : Map.copyOf(expectedSha256);
        repositoryAttempts = repositoryAttempts == null ? List.of() : List.copyOf(repositoryAttempts);
        actualSha256 = actualSha256 == null ? null : Map.copyOf(actualSha256);
    }

    public enum VerificationStatus {
        IN_PROGRESS,
        PASSED,
        FAILED
    }

    /**
     * One repository try, with its bytes, success flag and message.
     */
    public record RepositoryAttempt(
            String repositoryId,
            String origin,
            String category,
            Long transferredBytes,
            boolean success,
            String message) {
    }
}
