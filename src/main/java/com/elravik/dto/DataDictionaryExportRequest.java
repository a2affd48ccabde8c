package com.elravik.dto;

import lombok.Data;

import java.util.List;

/**
 * 数据字典导出请求
 */
@Data
public class DataDictionaryExportRequest {
    private Long dataSourceId;
    private String databaseName;
    private String schemaName;
    private List<String> tableNames;
    /** html / markdown */
    private String format;
}
