/*
 * Carries a sync profile naming a source and a target datasource plus optional database, schema
 * and table names; Lombok @Data generates its accessors, equals, hashCode and toString.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.util.List;

/**
 * 同步配置DTO
 */
@Data
public class DataSyncProfileDTO {
    private Long id;

    /**
     * Bean Validation rejects null, empty or whitespace-only names.
     */
    @NotBlank(message = "配置名称不能为空")
    private String name;

    @NotNull(message = "源数据源ID不能为空")
    private Long sourceDatasourceId;
    private String sourceDatabase;
    private String sourceSchemaName;

    @NotNull(message = "目标数据源ID不能为空")
    private Long targetDatasourceId;
    private String targetDatabase;
    private String targetSchemaName;

    private List<String> tableNames;
    private String options;
}
