/*
 * Value object describing one table's structure: columns, indexes, foreign keys, check
 * constraints, triggers and storage options, each in a nested class. Lombok @Data generates the
 * accessors, equals, hashCode and toString, so no logic is hand-written.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class TableVO {

    private String tableName;
    private String tableComment;
    /**
     * None of the lists is initialized, so each stays null until set and must be null-checked
     * before iterating.
     */
    private List<ColumnVO> columns;
    private List<IndexVO> indices;
    private List<ForeignKeyVO> foreignKeys;
    private List<CheckConstraintVO> checkConstraints;
    private List<TriggerVO> triggers;
    private TableOptionsVO tableOptions;

    @Data
    public static class ColumnVO {
        private String columnName;
        private String dataType;
        private Integer columnSize;
        private Integer decimalDigits;
        /**
         * Wrapper types let null stand for an unknown value, distinct from false or zero.
         */
        private Boolean nullable;
        private String defaultValue;
        private String columnComment;
        private Boolean primaryKey;
        private Boolean autoIncrement;
    }

    @Data
    public static class IndexVO {
        private String indexName;
        /**
         * Since this is a Boolean wrapper, Lombok names the accessors getUnique and setUnique
         * rather than isUnique.
         */
        private Boolean unique;
        private Boolean primaryKey;
        private List<String> columnNames;
        private String rawDefinition;
        private String expression;
        private String predicate;
    }

    @Data
    public static class ForeignKeyVO {
        private String constraintName;
        private String columnName;
        private String referencedSchemaName;
        private String referencedTableName;
        private String referencedColumnName;
        /**
         * Both rules are kept as integer codes, not names, and are null when unset.
         */
        private Integer updateRule;
        private Integer deleteRule;
    }

    @Data
    public static class CheckConstraintVO {
        private String constraintName;
        private String checkClause;
        private Boolean enforced;
    }

    @Data
    public static class TriggerVO {
        private String triggerName;
        private String timing;
        private String event;
        private String body;
        private String status;
    }

    @Data
    public static class TableOptionsVO {
        private String engine;
        private String charset;
        private String collation;
        private String tablespace;
        private String fillfactor;
    }
}
