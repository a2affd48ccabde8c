/*
 * Status view of a driver download task, built by builder or constructors. Alongside status,
 * progress, unit counts and timestamps, it records the target driver library and the install
 * identifiers involved. It also keeps every source attempt as a generic map, the source actually
 * used and the download speed. Checksums are held as expected and actual SHA-256 maps beside a
 * verification status. A failure code, the recoverable flag and retryOfTaskId cover the failure
 * and retry details.
 */
package com.elravik.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/** 驱动下载任务视图。 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DriverDownloadTaskVO {

    private String taskId;
    private String taskType;
    private String title;
    private String driverKey;
    private String driverName;
    private Long libraryId;
    private Integer libraryIndex;
    private String libraryName;
    private String status;
    private String currentStep;
    private Integer progress;
    private Long completedUnits;
    private Long totalUnits;
    private String message;
    private String errorMessage;
    private String resultReference;
    private Integer registryRevision;
    private String artifactSetId;
    private String installKey;
    private String artifactFingerprint;
    private String activeInstallKey;
    private List<Map<String, Object>> sourceAttemptHistory;
    private String actualSource;
    private String verificationStatus;
    private Map<String, String> expectedSha256;
    private Map<String, String> actualSha256;
    private String failureCode;
    private Long speedBytesPerSecond;
    private boolean recoverable;
    private String retryOfTaskId;
    private boolean cancelable;
    private LocalDateTime createTime;
    private LocalDateTime startTime;
    private LocalDateTime finishTime;
    private LocalDateTime updateTime;
}
