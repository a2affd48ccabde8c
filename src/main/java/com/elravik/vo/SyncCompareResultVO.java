/*
 * Holds the result of comparing two database schemas: the source and target database types,
 * per-table differences with nested column and index differences, summary counts, a partial flag
 * and warnings. Lombok's @Data generates getters, setters, equals, hashCode and toString for the
 * outer class and for each nested class.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class SyncCompareResultVO {

    private String sourceDbType;
    private String targetDbType;
    /** 表级差异列表 */
    private List<TableDiff> tableDiffs;
    /** 差异摘要 */
    private SyncSummary summary;
    /** 截断标记 — 部分表未对比 */
    private boolean partial;
    /** 警告信息列表 */
    private List<String> warnings;

    @Data
    public static class TableDiff {
        /** 差异类型 */
        private String diffType;
        private String tableName;
        private String sourceComment;
        private String targetComment;
        private List<ColumnDiff> columnDiffs;
        private List<IndexDiff> indexDiffs;
    }

    @Data
    public static class ColumnDiff {
        /** 差异类型 */
        private String diffType;
        private String columnName;
        private String sourceType;
        private String targetType;
        /**
         * Boxed Booleans can be left null on either side, unlike the primitive int counters in
         * SyncSummary.
         */
        private Boolean sourceNullable;
        private Boolean targetNullable;
        private String sourceDefault;
        private String targetDefault;
    }

    @Data
    public static class IndexDiff {
        /** 差异类型 */
        private String diffType;
        private String indexName;
        private Boolean sourceUnique;
        private Boolean targetUnique;
        /**
         * Each side keeps its own column list, so the two can be compared.
         */
        private List<String> sourceColumns;
        private List<String> targetColumns;
    }

    /**
     * The counters are primitive ints, so any count never set reads as 0 rather than null.
     */
    @Data
    public static class SyncSummary {
        /** 需创建的表数 */
        private int tablesToAdd;
        /** 需删除的表数 */
        private int tablesToDrop;
        /** 需修改的表数 */
        private int tablesToModify;
        /** 字段变更总数 */
        private int totalColumnChanges;
        /** 索引变更总数 */
        private int totalIndexChanges;
    }
}
