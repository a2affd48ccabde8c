package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 修复 SQL 请求 DTO
 *
 * <p>前端传入 SQL + 错误信息，AI 返回修复后的 SQL</p>
 */
@Data
public class AiFixSqlDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    @NotBlank(message = "错误信息不能为空")
    private String errorMessage;

    private String dbType;

    /** 动态模型选择 */
    private String modelProvider;

    /** Schema 上下文（可选） */
    private String schemaContext;
}
