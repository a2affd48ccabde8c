/*
 * Carries the state of one data export task as a Lombok-built value object with generated
 * accessors, equals, hashCode and toString.
 */
package com.elravik.vo;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DataExportTaskVO {
    private String taskId;
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    private String sourceType;
    private String tableName;
    private String sqlPreview;
    private String format;
    private String channel;
    private String status;
    private String fileName;
    private String downloadUrl;
    /**
     * Row counts, file size and progress are primitives, so any the builder leaves unset read as
     * zero rather than null.
     */
    private long totalRows;
    private long exportedRows;
    private long fileSize;
    private int progress;
    private String message;
    private LocalDateTime createTime;
    private LocalDateTime finishTime;
    private LocalDateTime retainedUntil;
}
