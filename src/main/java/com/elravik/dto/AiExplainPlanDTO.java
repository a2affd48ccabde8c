package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * EXPLAIN 执行计划分析 DTO
 *
 * <p>前端传入 SQL + EXPLAIN 文本 + 可选 schemaContext。</p>
 */
@Data
public class AiExplainPlanDTO {

    @NotBlank(message = "SQL不能为空")
    private String sql;

    /** EXPLAIN 输出文本 */
    private String explainPlan;

    private String dbType;

    /** Schema 上下文 SQL，可选 */
    private String schemaContext;

    /** 动态模型提供商 key */
    private String modelProvider;
}
