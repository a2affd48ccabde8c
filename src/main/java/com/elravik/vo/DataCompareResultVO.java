/*
 * Holds the outcome of comparing one table's rows between a source and a target database: key and
 * column lists, row counts on each side, per-category totals and row-level differences, with
 * Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.elravik.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据差异比对结果
 */
@Data
public class DataCompareResultVO {
    private String sourceDbType;
    private String targetDbType;
    private String tableName;
    private boolean hasPrimaryKey;
    private List<String> primaryKeyColumns;
    private List<String> sourceColumns;
    private List<String> targetColumns;
    private long sourceRowCount;
    private long targetRowCount;
    private RowDiffSummary summary;
    private List<RowDiff> diffs;
    private boolean truncated;

    /**
     * Both nested types are static, so either can be created and filled without an enclosing
     * result instance.
     */
    @Data
    public static class RowDiffSummary {
        private int addedRows;
        private int deletedRows;
        private int modifiedRows;
        private int unchangedRows;
    }

    @Data
    public static class RowDiff {
        private String diffType;
        private Map<String, Object> pkValues;
        private Map<String, Object> rowData;
        private Map<String, Object> sourceValues;
        private Map<String, Object> targetValues;
        private List<String> diffColumns;
    }
}
