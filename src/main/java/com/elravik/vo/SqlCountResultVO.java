/*
 * Lombok @Data bean for a row-count run: total rows, their state, status, message and time.
 */
package com.elravik.vo;

import lombok.Data;

/**
 * 查询总行数统计结果
 */
@Data
public class SqlCountResultVO {
    private String executionId;
    private Boolean success;
    private Long totalRows;
    private String totalState;
    private String status;
    private String message;
    private Long executionTime;
}
