/*
 * Lombok @Data bean for one SQL history entry with its data source, database, SQL text, time, row
 * count, integer status and error message.
 */
package com.elravik.vo;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * SQL执行历史VO
 */
@Data
public class SqlHistoryVO {
    private Long id;
    private Long dataSourceId;
    private String dataSourceName;
    private String databaseName;
    private String sqlContent;
    private Integer executionTime;
    private Integer rowCount;
    private Integer status;
    private String errorMessage;
    private LocalDateTime createTime;
}
