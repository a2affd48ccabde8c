package com.elravik.vo;

import lombok.Data;

/**
 * SQL AI 自愈结果
 *
 * <p>{@code originalSql}：原 SQL；{@code fixedSql}：AI 返回。</p>
 */
@Data
public class AiFixResultVO {
    private String originalSql;
    private String fixedSql;
    private String reason;
    private String rawResponse;
    private TokenUsageVO tokenUsage;
}
