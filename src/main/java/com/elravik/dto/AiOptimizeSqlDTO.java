/*
 * Holds SQL to optimize with optional explain plan, schema context, database type and model
 * provider; Lombok generates accessors.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI SQL优化DTO
 *
 * @description: AI SQL优化
 */
@Data
public class AiOptimizeSqlDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    private String dbType;

    private String explainPlan;

    private String modelProvider;

    private String schemaContext;
}
