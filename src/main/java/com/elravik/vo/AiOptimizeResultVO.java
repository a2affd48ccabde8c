package com.elravik.vo;

import lombok.Data;

/**
 * AI 优化结果：原 SQL、优化后 SQL、索引建议、优化理由、Token 消耗
 */
@Data
public class AiOptimizeResultVO {
    private String originalSql;
    private String optimizedSql;
    private String indexSuggestions;
    private String explanation;
    /** AI 原始响应 */
    private String rawResponse;

    private TokenUsageVO tokenUsage;
}
