/*
 * Result of the table-design assistant: the raw model response, token usage and parsed output.
 * Both the top level and each nested Table carry a ddl string and a Column list, so one or several
 * tables can be described.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

/**
 * AI 建表助手结果
 */
@Data
public class AiDesignTableResultVO {
    private String rawResponse;
    private TokenUsageVO tokenUsage;
    private String ddl;
    private String explanation;
    private String tableName;
    private List<Column> columns;
    private List<Table> tables;

    @Data
    public static class Table {
        private String tableName;
        private String ddl;
        private List<Column> columns;
    }

    @Data
    public static class Column {
        private String name;
        private String type;
        private Boolean nullable;
        private Boolean primaryKey;
        private String defaultValue;
        private String comment;
    }
}
