/*
 * Status of a data generation task, built through its builder. It has the target row count,
 * inserted, failed and skipped counts, progress, messages with sample errors, and create, start
 * and finish times.
 */
package com.elravik.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 数据生成任务状态
 */
@Data
@Builder
public class DataGeneratorTaskVO {
    private String taskId;
    private String status;
    private String tableName;
    private long totalRows;
    private long insertedRows;
    private long failedRows;
    private long skippedRows;
    private int progress;
    private String message;
    private String errorMessage;
    private List<String> errorSamples;
    private LocalDateTime createTime;
    private LocalDateTime startTime;
    private LocalDateTime finishTime;
}
