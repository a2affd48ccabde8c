/*
 * Lombok @Data bean reusing SyncCompareResultVO's TableDiff and SyncSummary types for a schema
 * comparison, plus warnings.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * Schema 对比结果（表、字段、索引差异）
 */
@Data
public class SchemaCompareResultVO {
    private String sourceDbType;
    private String targetDbType;
    private List<SyncCompareResultVO.TableDiff> tableDiffs;
    private SyncCompareResultVO.SyncSummary summary;
    private List<String> warnings;
}
