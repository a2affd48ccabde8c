package com.elravik.dto;

import lombok.Data;

import java.util.List;

/**
 * 数据迁移配置DTO
 */
@Data
public class DataTransferDTO {
    // 源数据源ID
    private Long sourceDataSourceId;

    // 源数据库名
    private String sourceDatabaseName;

    // 源Schema名
    private String sourceSchemaName;

    // 目标数据源ID
    private Long targetDataSourceId;

    // 目标数据库名
    private String targetDatabaseName;

    // 目标Schema名
    private String targetSchemaName;

    // 需要迁移的表列表
    private List<TableTransferConfig> tables;

    // 是否迁移表结构
    private Boolean transferStructure = true;

    // 是否迁移数据
    private Boolean transferData = true;

    // 批量大小
    private Integer batchSize = 1000;

    // 遇到错误时是否停止
    private Boolean stopOnError = true;
}
