/*
 * Holds the parameters of a data comparison between a source and a target table. Only the two data
 * source IDs are marked as required. Database, schema and table names, batch size, row limit, task
 * ID and the all-columns-as-key flag have no constraints.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString. Boxed fields stay null when
 * the request omits them.
 */
@Data
public class DataCompareDTO {

    /** 源数据源ID */
    @NotNull(message = "源数据源ID不能为空")
    private Long sourceDataSourceId;

    /** 源数据库名 */
    private String sourceDatabaseName;

    /** 源Schema名称 */
    private String sourceSchemaName;

    /** 目标数据源ID */
    @NotNull(message = "目标数据源ID不能为空")
    private Long targetDataSourceId;

    /** 目标数据库名 */
    private String targetDatabaseName;

    /** 目标Schema名称 */
    private String targetSchemaName;

    /** 单表比对：表名 */
    private String tableName;

    /** 批量比对：表名列表 */
    private List<String> tableNames;

    /** 每批行数 */
    private Integer batchSize;

    /** 比对行数上限（可选） */
    private Integer maxRows;

    /** 批量比对：客户端给定的任务ID，比对进行中可按它查询进度（可选） */
    private String taskId;

    /** 是否以全字段作为逻辑主键 */
    private Boolean useAllColumnsAsKey;
}
