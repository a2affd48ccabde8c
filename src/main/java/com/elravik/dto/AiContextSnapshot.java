/*
 * Holds the structured context of an AI interaction: the question, data source, result statistics
 * and sample rows, executed or selected SQL, error text, explain plan and table columns, plus a
 * context mode.
 */
package com.elravik.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * AI 结构化上下文快照
 */
@Data
public class AiContextSnapshot {

    private String description;
    private String question;
    private Long dataSourceId;
    private String dbType;
    private String databaseName;
    private String schemaContext;
    private String modelProvider;
    private Long rowCount;
    private List<Map<String, Object>> sampleRows;
    private List<ColumnStats> columns;
    private String tableName;
    private String executedSql;
    private String errorMessage;
    private String selectedSql;
    private String explainPlan;
    private List<TableColumn> tableColumns;
    private ContextMode contextMode;

    /**
     * A separate type from AiAnalyzeResultDTO.ColumnStats even though the fields match, so values
     * must be copied between the two.
     */
    @Data
    public static class ColumnStats {
        private String name;
        private String dataType;
        private Object min;
        private Object max;
        private Object avg;
        private Long nullCount;
        private Long distinctCount;
        private Object topValues;
    }

    @Data
    public static class TableColumn {
        private String name;
        private String dataType;
        private String comment;
        private Boolean nullable;
    }

    /** 上下文模式 */
    public enum ContextMode {
        FULL,
        STRUCTURE_ONLY
    }
}
