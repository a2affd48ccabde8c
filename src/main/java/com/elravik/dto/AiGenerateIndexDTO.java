package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 生成索引建议请求体
 *
 * <p>前端传入 SQL 语句 + 可选 EXPLAIN 执行计划 + 可选 Schema 上下文。</p>
 */
@Data
public class AiGenerateIndexDTO {

    /** 待分析 SQL 语句 */
    @NotBlank(message = "SQL不能为空")
    private String sql;

    /** EXPLAIN 执行计划（可选） */
    private String explainPlan;

    /** 数据库类型 */
    private String dbType;

    /** Schema 上下文（CREATE TABLE + INDEX） */
    private String schemaContext;

    /** 动态模型提供商 key */
    private String modelProvider;
}
