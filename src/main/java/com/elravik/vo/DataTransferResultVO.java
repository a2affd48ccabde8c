/*
 * Mutable summary of a transfer task: totals across tables plus a nested per-table record; Lombok
 * @Data gives both classes accessors and value equality.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class DataTransferResultVO {
    private String taskId;
    private int totalTables;
    private int successTables;
    private int failedTables;
    private long totalRowsTransferred;
    private long totalDurationMs;
    private List<TableTransferResult> tableResults;

    /**
     * Static, so instances exist without an enclosing result object.
     */
    @Data
    public static class TableTransferResult {
        private String tableName;
        private boolean structureCreated;
        private long rowsTransferred;
        private boolean success;
        private String error;
        private long durationMs;
    }
}
