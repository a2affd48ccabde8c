/*
 * Holds a natural-language description and target data source for AI SQL generation, plus optional
 * database, schema, model and temperature.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * AI SQL生成DTO
 *
 * @description: AI SQL生成
 */
@Data
public class AiSqlGenerateDTO {

    /**
     * NotNull, unlike NotBlank, only rejects a missing ID.
     */
    @NotNull(message = "数据源ID不能为空")
    private Long dataSourceId;

    private String databaseName;

    @NotBlank(message = "自然语言描述不能为空")
    private String description;

    private String schemaContext;

    private String dbType;

    private String modelProvider;

    private Double temperature;
}
