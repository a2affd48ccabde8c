/*
 * Receives progress from a driver download task: onStage and the cancellation poll must be
 * implemented, while warnings and telemetry default to no-ops.
 */
package com.elravik.service;

import com.elravik.dto.DriverDownloadTelemetry;

public interface DriverDownloadTaskProgressListener {
    void onStage(String stageCode, String stageMessage, boolean indeterminate, Long currentBytes, Long totalBytes);

    boolean isCancellationRequested();

    default void onWarning(String stageMessage) {
    }

    default void onTelemetry(DriverDownloadTelemetry telemetry) {
    }
}
