/*
 * AI-generated SQL with its explanation, raw response, safety check and token usage.
 */
package com.elravik.vo;

import lombok.Data;

@Data
public class AiSqlResultVO {

    private String sql;

    private String explanation;

    private String rawResponse;

    private SqlSafetyCheckVO safetyCheck;

    private TokenUsageVO tokenUsage;
}
