/*
 * Holds SQL for an AI risk check with optional database type, model provider, safety risk level
 * and schema context.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI SQL风险检查 DTO
 *
 * @description: AI SQL风险检查
 */
@Data
public class AiRiskCheckSqlDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    private String dbType;

    private String modelProvider;

    private String safetyRiskLevel;

    private String schemaContext;
}
