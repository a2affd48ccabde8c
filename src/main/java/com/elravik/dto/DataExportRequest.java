/*
 * Holds data export parameters; sourceType, format and channel keep their SQL, XLSX and STANDARD
 * defaults unless a setter replaces them.
 */
package com.elravik.dto;

import lombok.Data;

@Data
public class DataExportRequest {
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    private String sourceType = "SQL";
    private String tableName;
    private String sql;
    private String format = "XLSX";
    private String channel = "STANDARD";
    private String fileName;
    /**
     * These boxed options have no default, so each stays null until set.
     */
    private Integer splitRows; // 分片行数
    private Boolean compressed; // 是否压缩
    private Boolean includeHeader; // 是否包含表头
    private Long maxRows; // 最大行数限制
    private Integer fetchSize; // 查询 fetch 大小
}
