/*
 * Report of a pre-migration check between a source and a target database type. The top level holds
 * the overall status, the blocked and supported flags, totals and per-level counts, and general
 * issues. tables nests one entry per source table, with its target name, whether it exists in the
 * target, and per-column type mappings that each carry a status and message.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 数据迁移预检结果
 */
@Data
public class DataMigrationPrecheckVO {
    private String sourceDbType;
    private String targetDbType;
    /** OK / WARN / MANUAL / BLOCKED */
    private String status;
    private String summary;
    private boolean blocked;
    private boolean supported;
    private int totalTables;
    private int totalColumns;
    private int blockedCount;
    private int manualCount;
    private int warnCount;
    private int okCount;
    private List<PrecheckIssue> issues;
    private List<TablePrecheck> tables;

    @Data
    public static class PrecheckIssue {
        private String level;
        private String code;
        private String message;
    }

    @Data
    public static class TablePrecheck {
        private String sourceTableName;
        private String targetTableName;
        private boolean existsInTarget;
        private String status;
        private List<ColumnMappingPrecheck> columnMappings;
    }

    @Data
    public static class ColumnMappingPrecheck {
        private String sourceColumn;
        private String targetColumn;
        private String sourceType;
        private String targetType;
        private String status;
        private String message;
    }
}
