/*
 * Preview of a data transfer before it runs. It has one entry per source table with its target
 * table, whether that target exists, column-to-column type mappings and table-level warnings. Each
 * column mapping can also carry its own warning.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * 数据传输预览
 */
@Data
public class DataTransferPreviewVO {
    private List<TableTransferPreview> tables;

    @Data
    public static class TableTransferPreview {
        private String sourceTableName;
        private String targetTableName;
        private boolean existsInTarget;
        private List<ColumnMappingPreview> columnMappings;
        private List<String> warnings;
    }

    @Data
    public static class ColumnMappingPreview {
        private String sourceColumn;
        private String targetColumn;
        private String sourceType;
        private String targetType;
        private String warning;
    }
}
