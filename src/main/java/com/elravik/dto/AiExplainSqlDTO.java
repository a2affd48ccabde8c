package com.elravik.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * AI 分析 SQL 请求体
 *
 * @Data Lombok 注解，自动生成 getter/setter/toString/equals/hashCode
 */
@Data
public class AiExplainSqlDTO {

    /**
     * 待分析的 SQL 语句
     * <p>@NotBlank 校验：不能为 null、""、纯空白字符</p>
     */
    @NotBlank(message = "SQL不能为空")
    private String sql;

    /**
     * 动态模型选择（可选）
     */
    private String modelProvider;

    /**
     * Schema 上下文（可选，由前端传入）
     */
    private String schemaContext;
}
