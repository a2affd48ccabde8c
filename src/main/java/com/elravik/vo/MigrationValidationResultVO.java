/*
 * Describes the outcome of comparing tables across two databases: overall table counts plus one
 * entry per table, each built through Lombok builders with generated accessors.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Cross-database data consistency validation result.
 */
@Data
@Builder
public class MigrationValidationResultVO {
    private Integer totalTables;
    private Integer consistentTables;
    private Integer inconsistentTables;
    private List<TableValidationResult> tableResults;

    /**
     * One table's comparison entry; because the fields are boxed, any field left unset in the
     * builder stays null.
     */
    @Data
    @Builder
    public static class TableValidationResult {
        private String tableName;
        private Boolean consistent;
        private Long sourceRowCount;
        private Long targetRowCount;
        private Long rowCountDiff;
        private String diffSummary;
        private Long sampleInconsistentRows;
    }
}
