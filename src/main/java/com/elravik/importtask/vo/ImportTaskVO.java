/*
 * Response shape of one import task, built through the Lombok builder. It carries the task fields
 * of ImportTaskEntity except the prelude SQL and the cancel-requested flag, plus the details of
 * failed batches.
 */
package com.elravik.importtask.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 导入任务返回值
 */
@Data
@Builder
public class ImportTaskVO {
    private String taskId;
    private String taskType;
    private String title;
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    private String tableName;
    private String fileName;
    private String importType;
    private String transactionMode;
    private String retryOfTaskId;
    private String status;
    private Integer progress;
    private String currentStep;
    private Integer completedUnits;
    private Integer totalUnits;
    private Integer successUnits;
    private Integer failedUnits;
    private Integer successRows;
    private Integer failedRows;
    private String errorMessage;
    private Boolean cancelable;
    private LocalDateTime createdAt;
    private LocalDateTime startedAt;
    private LocalDateTime finishedAt;
    private LocalDateTime updatedAt;
    /**
     * 失败批次明细（仅终态且有失败时返回）
     */
    private List<ImportTaskBatchVO> failedBatches;
}
