package com.elravik.dto;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 结构变更（DDL）历史查询条件
 */
@Data
public class SchemaChangeDdlHistoryQueryDTO {
    private Long dataSourceId;
    private String databaseName;
    private String ddlType;
    private String keyword;
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer page;
    private Integer pageSize;
}
