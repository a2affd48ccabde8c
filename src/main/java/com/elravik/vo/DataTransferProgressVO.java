/*
 * Mutable snapshot of a transfer task's progress; its per-table list reuses the nested result type
 * from DataTransferResultVO.
 */
package com.elravik.vo;

import java.util.List;

import lombok.Data;

@Data
public class DataTransferProgressVO {
    private String taskId;
    private String currentTable;
    /**
     * These primitive counters start at zero, while the boxed totals below start as null until
     * set.
     */
    private int completedTables;
    private int totalTables;
    private long currentTableRowsTransferred;
    private String status;
    private String message;
    private Integer successTables;
    private Integer failedTables;
    private Long totalRowsTransferred;
    private Long totalDurationMs;
    private List<DataTransferResultVO.TableTransferResult> tableResults;
}
