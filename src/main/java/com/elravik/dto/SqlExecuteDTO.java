package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * SQL执行请求DTO
 */
@Data
public class SqlExecuteDTO {

    /**
     * 数据源ID
     */
    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    /**
     * 数据库名
     */
    private String databaseName;

    /**
     * Schema名
     */
    private String schemaName;

    /**
     * SQL语句
     */
    @NotBlank(message = "SQL不能为空")
    private String sql;

    /**
     * 最大返回行数
     */
    private Integer maxRows;

    /**
     * 分页偏移（行数）
     */
    private Integer offset;

    /**
     * 分页限制（行数）
     */
    private Integer limit;

    /**
     * 仅统计总数
     */
    private Boolean countOnly;

    /**
     * 是否返回分页总数
     */
    private Boolean includeTotal;

    /**
     * 多语句遇错即停
     */
    private Boolean stopOnError;

    /**
     * 多语句是否包在显式事务中
     */
    private Boolean transactional;

    /**
     * 执行标识
     */
    private String executionId;

    /**
     * 超时时间（秒）
     */
    private Integer timeoutSecs;

    /**
     * 取数游标拉取大小（行数）
     */
    private Integer fetchSize;
}
