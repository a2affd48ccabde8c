/*
 * Holds SQL to rewrite plus optional prompt, database and model settings.
 */
package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI智能改写DTO
 *
 * @description: AI智能改写
 */
@Data
public class AiRewriteSqlDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    /**
     * Required like sql: null, empty or whitespace-only values fail Jakarta validation.
     */
    @NotBlank(message = "改写方向不能为空")
    private String rewriteType;

    private String customPrompt;

    private String dbType;

    private String modelProvider;

    private String schemaContext;
}
