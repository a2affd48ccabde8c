/*
 * Carries a request to compare tables between a source and a target connection; validation
 * requires both connection IDs and at least one table, while every other field may be null.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;

@Data
public class MigrationValidationDTO {
    /** 源连接ID */
    @NotNull(message = "sourceConnectionId 不能为空")
    private Long sourceConnectionId;
    /** 源数据库名（可为空） */
    private String sourceDatabase;
    /**
     * Has no constraint, so null passes validation, like the database name.
     */
    private String sourceSchema;
    /** 目标连接ID */
    @NotNull(message = "targetConnectionId 不能为空")
    private Long targetConnectionId;
    /** 目标数据库名（可为空） */
    private String targetDatabase;
    /**
     * Has no constraint either, so null is accepted.
     */
    private String targetSchema;
    /** 需要校验的表列表（至少一张） */
    @NotEmpty(message = "tables 不能为空")
    private List<String> tables;

    /** 可选的主键列 */
    private List<String> primaryKeyColumns;

    /** 是否忽略字段顺序差异 */
    private Boolean ignoreColumnOrder;

    /** 采样比例 */
    private Double samplingRate;
}
