/*
 * Snapshot of a backup or restore task, built through its Lombok builder. It pairs lifecycle
 * status and four timestamps with progress details: a percentage-style progress value, completed
 * against total units, success and failure counts, the current step and an error message.
 */
package com.elravik.vo;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Data;

/**
 * 备份/恢复任务返回值
 */
@Data
@Builder
public class BackupTaskVO {
    private String taskId;
    private String taskType;
    private String title;
    private Long dataSourceId;
    private String databaseName;
    private Long backupId;
    private String status;
    private Integer progress;
    private String currentStep;
    private Long completedUnits;
    private Long totalUnits;
    private Long successUnits;
    private Long failedUnits;
    private String resultReference;
    private String errorMessage;
    private Boolean cancelable;
    private LocalDateTime createdAt;
    private LocalDateTime startedAt;
    private LocalDateTime finishedAt;
    private LocalDateTime updatedAt;
}
