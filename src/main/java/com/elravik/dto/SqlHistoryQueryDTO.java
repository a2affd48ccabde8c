package com.elravik.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * SQL历史查询条件
 */
@Data
public class SqlHistoryQueryDTO {
    private Long dataSourceId;
    private String databaseName;
    private String keyword;
    private Integer status;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer page;
    private Integer pageSize;
}
