package com.elravik.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Schema对比请求DTO
 */
@Data
public class SchemaCompareDTO {

    /**
     * 源数据源ID
     */
    @NotNull(message = "源数据源ID不能为空")
    private Long sourceDataSourceId;

    /**
     * 源数据库名
     */
    private String sourceDatabaseName;

    /**
     * 源Schema名
     */
    private String sourceSchemaName;

    /**
     * 目标数据源ID
     */
    @NotNull(message = "目标数据源ID不能为空")
    private Long targetDataSourceId;

    /**
     * 目标数据库名
     */
    private String targetDatabaseName;

    /**
     * 目标Schema名
     */
    private String targetSchemaName;
}
