/*
 * Describes a comparison of individually selected records between a source and a target table.
 * Each map in keys holds the values of the keyColumns fields that locate one record.
 * compareColumns names the fields to compare and has no constraint, so it may be null.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class DataCompareRowsDTO {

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

    /**
     * Blank or whitespace-only names fail validation. The keyColumns and keys lists must also
     * contain at least one element each.
     */
    @NotBlank(message = "请指定表名")
    private String tableName;

    /** 用于定位选中记录的字段 */
    @NotEmpty(message = "请指定用于定位记录的字段")
    private List<String> keyColumns;

    /** 选中记录的定位字段值 */
    @NotEmpty(message = "请选择要比对的记录")
    private List<Map<String, Object>> keys;

    /** 要比较的字段 */
    private List<String> compareColumns;
}
