/*
 * Progress snapshot of a data compare: its status, current table and rows processed.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 数据比对进度
 */
@Data
public class CompareProgressVO {
    private String taskId;
    /** RUNNING / COMPLETED / FAILED */
    private String status;
    private String currentTable;
    private long processedRows;
}
